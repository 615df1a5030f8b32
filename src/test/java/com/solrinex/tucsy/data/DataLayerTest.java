/*
 * Exercises the app's database layer under Robolectric. Each test writes through a DAO taken from
 * a database singleton, checks that DAO's queries, then reads the same table through a view model
 * whose LiveData is unwrapped by value. Several entity classes hold data other than what their
 * field names say, so the tests set fields by what they carry, as the inline notes show. setUp and
 * tearDown bracket every test.
 */
package com.solrinex.tucsy.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.solrinex.tucsy.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Called before any view model is built, because each assertion reads a view model's
        // result right after the call that changed it.
        TestSupport.runTasksInline();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after every test, whether it passed or failed.
        TestSupport.closeDatabases();
    }

    /** Trip2 keeps the start time in tripId, the km in startTimestamp/endTimestamp, the end time in startKm. */
    private static Trip2 trip(long startTime, long endTime, long startKm, long endKm, String from, String to) {
        Trip2 trip = new Trip2();
        trip.tripId = startTime;
        trip.startKm = endTime;
        trip.startTimestamp = startKm;
        trip.endTimestamp = endKm;
        trip.endPlace = from;
        trip.label = to;
        // A fixed speed that no assertion in this class reads.
        trip.averageSpeed = 15f;
        return trip;
    }

    /**
     * Unwraps a LiveData by registering a forever observer and returning whatever it stored during
     * the observeForever call. If no value was delivered then, the result is null.
     */
    private static <T> T value(LiveData<T> live) {
        Object[] box = new Object[1];
        live.observeForever(v -> box[0] = v);
        @SuppressWarnings("unchecked") T result = (T) box[0];
        return result;
    }

    @Test
    public void tripsAreStoredAndSummarised() {
        TripDao3 dao = TripDB.getInstance(app).tripDao();
        dao.insert(trip(1_000_000L, 2_800_000L, 100, 130, "Roma", "Milano"));
        dao.insert(trip(5_000_000L, 5_600_000L, 200, 250, "Milano", "Roma"));
        dao.insert(trip(5_000_000L, 5_900_000L, 200, 260, "Milano", "Roma")); // same start: replaces

        // The third insert replaced the second, so the latest trip and the odometer come from it:
        // end km 260, not 250.
        assertEquals(5_000_000L, dao.getLatestTrip().tripId);
        assertEquals(260, dao.getCurrentCarKm());
        // Worked totals over the two remaining trips: distance (130-100)+(260-200)=90, duration
        // (2,800,000-1,000,000)+(5,900,000-5,000,000)=2,700,000, average trip length 90/2=45.
        // startTime is the earlier of the two starts.
        TripDao3.TripStats stats = dao.getTripStats(0);
        assertEquals(1_000_000L, stats.startTime);
        assertEquals(90, stats.distance);
        assertEquals(2_700_000L, stats.duration);
        assertEquals(45f, stats.avgTripLength, 0.01f);
        List<TripDao3.TripSummary> top = dao.getTopPlaces(3, 0);
        // Roma and Milano each occur in both remaining trips, once as origin and once as
        // destination, so the top entry has count 2.
        assertEquals(2, top.get(0).count);

        TripViewModel model = new TripViewModel(app);
        assertEquals(2, value(model.getTrips()).size());
        // Trips are deleted by their start time, which the helper stores as tripId.
        model.deleteTrip(1_000_000L);
        assertEquals(1, value(model.getTrips()).size());
        model.deleteAllTrips();
        assertEquals(0, value(model.getTrips()).size());
    }

    @Test
    public void fuelRecordsKeepTheirFields() {
        TripDao fuel = FuelDB.getInstance(app).getFuelDao();
        Trip first = new Trip();
        first.startTimestamp = 1000L;
        first.endTimestamp = 12000L;        // km
        first.avgSpeed = 40.5f;             // litres
        first.encodedLocationHistory = "Eni";
        fuel.insert(first);
        Trip second = new Trip();
        second.startTimestamp = 2000L;
        second.endTimestamp = 12600L;
        second.idleTime = 600L;             // km since the last refuel
        fuel.insert(second);

        // The larger km of the two records; the earlier record's 12000 is not returned.
        assertEquals(12600L, fuel.getMaxKm());
        // getLastFuels(1) returns the second record, which has both the later timestamp and the
        // higher km, as its idleTime of 600 shows.
        Trip[] last = fuel.getLastFuels(1);
        assertEquals(1, last.length);
        assertEquals(600L, last[0].idleTime);

        FuelViewModel model = new FuelViewModel(app);
        List<Trip> all = value(model.getFuels());
        // Index 1 holds the first record, so the view model lists the later record first.
        assertEquals("Eni", all.get(1).encodedLocationHistory);
        assertEquals(40.5f, all.get(1).avgSpeed, 0f);
        model.deleteFuel(second);
        assertEquals(1, value(model.getFuels()).size());
        Trip everything = new Trip();
        model.deleteFuel(everything);       // timestamp -1 clears the table
        assertEquals(0, value(model.getFuels()).size());
    }

    @Test
    public void remindersAreAddedMarkedDoneAndDeleted() {
        ReminderDao dao = ReminderDB.getInstance(app).getReminderDao();
        Reminder reminder = new Reminder();
        reminder.insertTimestamp = 1000L;
        reminder.expireKm = 15000L;
        reminder.text = "Oil";
        dao.insert(reminder);
        Reminder stored = dao.getAll()[0];
        // reminderId was left unset, so a positive value shows that the store assigned one on
        // insert.
        assertTrue(stored.reminderId > 0);

        ReminderViewModel model = new ReminderViewModel(app);
        // Marking the reminder done negates expireKm: 15000 becomes -15000.
        model.toggleReminderDone(stored);
        assertEquals(-15000L, dao.getReminder(stored.reminderId).expireKm);
        // Toggling a reminder whose expireKm is already -15000 leaves it there, so a second toggle
        // does not flip it back.
        model.toggleReminderDone(dao.getReminder(stored.reminderId));
        assertEquals(-15000L, dao.getReminder(stored.reminderId).expireKm);

        model.deleteReminder(stored);
        assertEquals(0, value(model.getReminders()).size());
    }

    @Test
    public void musicCacheKeepsStarredTracks() {
        TripDao2 dao = MediaInfoDB.getInstance(app).getMusicInfoDao();
        MediaTrack old = new MediaTrack();
        old.keyName = "ARTISTSONG";
        old.insertTimestamp = 100L;
        dao.insert(old);
        MediaTrack starred = new MediaTrack();
        starred.keyName = "ARTISTHIT";
        starred.insertTimestamp = 100L;
        dao.insert(starred);
        dao.setStarred("ARTISTHIT", 1);
        // A last access of 50 is below the cutoff of 80 used next, while the other track keeps its
        // insert time of 100.
        dao.updateLastAccess("ARTISTSONG", 50L);

        // Only the track whose timestamp is under 80 is removed; the starred track's 100 would
        // pass the cutoff on its own.
        dao.deleteOlderThan(80L);
        assertNull(dao.findByKey("ARTISTSONG"));
        assertEquals(1, dao.findByKey("ARTISTHIT").starred);
        assertEquals("ARTISTHIT", dao.getStarred()[0].keyName);

        MusicViewModel model = new MusicViewModel(app);
        assertEquals(1, value(model.getStarredLive()).size());
        // The only unstarred track was removed by deleteOlderThan above.
        assertEquals(0, value(model.getUnstarredLive()).size());
        model.deleteMusic(new MediaTrack());   // an empty key clears the cache
        assertEquals(0, dao.getStarred().length);
    }

    @Test
    public void savedNewsAreListedAndDeleted() {
        MediaInfoStore news = MediaInfoDB.getInstance(app).getNewsInfoDao();
        MediaInfo item = new MediaInfo();
        // The news store keeps the article address as keyName and its title in artist.
        item.keyName = "http://localhost/news/1";
        item.insertTimestamp = 10L;
        item.artist = "Title";
        news.insert(item);

        NewsViewModel model = new NewsViewModel(app);
        List<MediaInfo> saved = value(model.getNewsList());
        assertEquals("Title", saved.get(0).artist);
        model.deleteNews(saved.get(0));
        assertEquals(0, value(model.getNewsList()).size());
    }

    @Test
    public void databaseFilesAreBackedUpAndRestored() {
        TripDB.getInstance(app).tripDao().insert(trip(1_000L, 2_000L, 10, 20, "A", "B"));
        FuelDB.getInstance(app).getFuelDao().insert(new Trip());
        // Each database is backed up only after it holds data, so the restore below has something
        // to bring back.
        assertTrue(TripDB.backupDatabase(app));
        assertTrue(FuelDB.backupDatabase(app));

        TripDB.getInstance(app).tripDao().deleteAll();
        FuelDB.getInstance(app).getFuelDao().deleteAll();
        // The restore follows deleteAll, so the trip's end km of 20 and the single fuel record can
        // only come from the backup.
        assertTrue(TripDB.restoreDatabase(app));
        assertTrue(FuelDB.restoreDatabase(app));

        assertEquals(20, TripDB.getInstance(app).tripDao().getCurrentCarKm());
        assertEquals(1, FuelDB.getInstance(app).getFuelDao().getLastFuels(10).length);
    }
}
