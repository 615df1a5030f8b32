/*
 * Checks the music cache rules through NowPlayingHelper's static calls, with rows written straight
 * into the track table by cached(). No head unit is connected here; MusicRig only supplies the
 * app, its settings and the reset of static state.
 */
package com.solrinex.tucsy.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrinex.tucsy.TestSupport;
import com.solrinex.tucsy.data.MediaInfoDB;
import com.solrinex.tucsy.data.MediaTrack;
import com.solrinex.tucsy.data.TripDao2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The track cache's rules: what a lookup keeps, and how tracks are starred. */
@RunWith(RobolectricTestRunner.class)
public class MusicCacheTest {
    /**
     * One day in milliseconds, in the same clock as System.currentTimeMillis used for the ages.
     */
    private static final long DAY = 86_400_000L;
    private MusicRig rig;
    private TripDao2 cache;
    private long now;

    @Before
    public void setUp() throws Exception {
        rig = new MusicRig();
        TestSupport.runTasksInline();
        cache = MediaInfoDB.getInstance(rig.app).getMusicInfoDao();
        now = System.currentTimeMillis();
    }

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    /**
     * Writes a track row whose key has the app's form, artist plus title upper-cased and trimmed.
     * Its insertTimestamp is age milliseconds before now.
     */
    private void cached(String artist, String title, long age, int starred) {
        MediaTrack track = new MediaTrack();
        track.keyName = (artist + title).toUpperCase().trim();
        track.artist = artist;
        track.title = title;
        track.insertTimestamp = now - age;
        track.starred = starred;
        cache.insert(track);
    }

    @Test
    public void aLookupDropsUnstarredTracksUnusedForAWeek() {
        cached("Kite Club", "City Rain", 8 * DAY, 0);
        cached("Kite Club", "Long Road Home", 30 * DAY, 1);
        cached("The Night Drivers", "Northern Lights", 8 * DAY, 0);
        cached("Mira Sol & The Tides", "Harbour Song", 6 * DAY, 0);

        // The ages put the cut between 6 and 8 days. City Rain at 8 days goes, Harbour Song at 6
        // stays, and starred Long Road Home survives 30 days. Northern Lights, as old as City
        // Rain, stays because this lookup moves its timestamp to now or later.
        NowPlayingHelper.sendAlbumInfo(rig.app, "The Night Drivers", "Northern Lights", "Northern Lights");

        assertNull(cache.findByKey("KITE CLUBCITY RAIN"));
        assertNotNull(cache.findByKey("KITE CLUBLONG ROAD HOME"));
        assertTrue(cache.findByKey("THE NIGHT DRIVERSNORTHERN LIGHTS").insertTimestamp >= now);
        assertNotNull(cache.findByKey("MIRA SOL & THE TIDESHARBOUR SONG"));
    }

    @Test
    public void onlyCachedTracksAreStarredWhateverTheCase() {
        cached("Kite Club", "City Rain", DAY, 0);

        // Lower case and a trailing space still match: "kite club" + "City Rain " upper-cased and
        // trimmed is KITE CLUBCITY RAIN.
        NowPlayingHelper.setStarred(rig.app, "kite club", "City Rain ", true);
        assertEquals(1, cache.findByKey("KITE CLUBCITY RAIN").starred);
        NowPlayingHelper.setStarred(rig.app, "Kite Club", "City Rain", false);
        assertEquals(0, cache.findByKey("KITE CLUBCITY RAIN").starred);

        // Starring a track that is not cached creates no row and stars nothing, and sending its
        // info adds no row either.
        NowPlayingHelper.setStarred(rig.app, "Nobody", "Nothing", true);
        NowPlayingHelper.sendStarredInfo(rig.app, "NOBODYNOTHING");
        assertNull(cache.findByKey("NOBODYNOTHING"));
        assertEquals(0, cache.getStarred().length);
    }
}
