/*
 * Exercises the debug screen's backup and restore end to end. The same marker text is stored in
 * the trip, fuel, reminder and media databases, settings are written, and backup is tapped. Every
 * store is then cleared and refilled with other values before restore is tapped. The assertions
 * check the five backup files on external storage, the stop request sent to the network service,
 * and that restore brings back the original rows and settings while replacing the newer ones.
 */
package com.solrinex.tucsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.solrinex.tucsy.data.FuelDB;
import com.solrinex.tucsy.data.MediaInfoDB;
import com.solrinex.tucsy.data.MediaTrack;
import com.solrinex.tucsy.data.Reminder;
import com.solrinex.tucsy.data.ReminderDB;
import com.solrinex.tucsy.data.Trip;
import com.solrinex.tucsy.data.Trip2;
import com.solrinex.tucsy.data.TripDB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ConfigBackupTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Closes the database singletons used here after each test.
        TestSupport.closeDatabases();
    }

    private void store(String text) {
        Trip2 trip = new Trip2();
        // A fixed id, so the restored trip can be fetched back with getTrip(1000).
        trip.tripId = 1000;
        trip.name = text;
        TripDB.getInstance(app).tripDao().insert(trip);
        Trip fuel = new Trip();
        // Fuel entries are stored as Trip objects, and encodedLocationHistory carries the marker.
        fuel.startTimestamp = 1000;
        fuel.encodedLocationHistory = text;
        FuelDB.getInstance(app).getFuelDao().insert(fuel);
        Reminder reminder = new Reminder();
        reminder.text = text;
        ReminderDB.getInstance(app).getReminderDao().insert(reminder);
        MediaTrack track = new MediaTrack();
        track.keyName = text;
        MediaInfoDB.getInstance(app).getMusicInfoDao().insert(track);
    }

    private void clearAll() {
        TripDB.getInstance(app).tripDao().deleteAll();
        FuelDB.getInstance(app).getFuelDao().deleteAll();
        ReminderDB.getInstance(app).getReminderDao().deleteAll();
        MediaInfoDB.getInstance(app).getMusicInfoDao().deleteAll();
    }

    @Test
    public void debugScreenBacksUpAndRestoresDataAndSettings() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Three value types (string, boolean and string set), so restore has to bring back each
        // kind.
        prefs.edit().putString("tucson_bt_mac", "00:11:22:33:44:55").putBoolean("use_external_ap", true)
                .putStringSet("enabled_applist", Collections.singleton("com.whatsapp")).commit();
        store("kept");
        ActivityController<DebugActivity> controller = Robolectric.buildActivity(DebugActivity.class).setup();
        DebugActivity debug = controller.get();

        debug.findViewById(R.id.btnTestBackup).performClick();
        File folder = new File(Environment.getExternalStorageDirectory(), "Tucsy");
        for (String file : new String[]{"trips.backup", "fuel.backup", "reminders.backup", "mediainfo.backup", "config_backup.xml"})
            assertTrue(file, new File(folder, file).exists());
        // The services are stopped before the copies
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(NetworkCommunicationsService.class.getName(), stop.getComponent().getClassName());
        // The stop arrives as a service start carrying a true "stop" extra, not as a stopService
        // call.
        assertTrue(stop.getBooleanExtra("stop", false));

        clearAll();
        // Stored after clearing, so restore has to replace existing rows, not only fill empty
        // tables.
        store("changed");
        // The whole settings file is cleared and one key is given a different value, so restore
        // must both re-add and overwrite.
        prefs.edit().clear().putString("tucson_bt_mac", "AA:BB:CC:DD:EE:FF").commit();
        debug.findViewById(R.id.btnTestRestore).performClick();
        // Lets any main-thread work from the restore run before the stores are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("kept", TripDB.getInstance(app).tripDao().getTrip(1000).name);
        assertEquals("kept", FuelDB.getInstance(app).getFuelDao().getLastFuels(1)[0].encodedLocationHistory);
        assertEquals("kept", ReminderDB.getInstance(app).getReminderDao().getAll()[0].text);
        assertNotNull(MediaInfoDB.getInstance(app).getMusicInfoDao().findByKey("kept"));
        assertEquals("00:11:22:33:44:55", prefs.getString("tucson_bt_mac", ""));
        assertTrue(prefs.getBoolean("use_external_ap", false));
        assertEquals(Collections.singleton("com.whatsapp"), prefs.getStringSet("enabled_applist", null));
        controller.pause().stop().destroy();
    }
}
