/*
 * Covers starred tracks in two places. First, the head unit stars a track it has looked up, lists
 * the starred tracks and fetches one track's details. Second, the music screen is given rows
 * inserted straight into the cache, switches between its lists with the floating button, and
 * deletes an entry after confirmation. Rows are keyed by the artist followed by the title,
 * upper-cased, and both KEY and the track helper follow that rule.
 */
package com.solrinex.tucsy.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.solrinex.tucsy.MusicActivity;
import com.solrinex.tucsy.R;
import com.solrinex.tucsy.TestSupport;
import com.solrinex.tucsy.data.MediaInfoDB;
import com.solrinex.tucsy.data.MediaTrack;
import com.solrinex.tucsy.data.TripDao2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StarredTracksTest {
    /**
     * Artist and title are joined with no separator and upper-cased, the same way track() builds
     * keys.
     */
    private static final String KEY = "MIRA SOL & THE TIDESHARBOUR SONG";
    private MusicRig rig;

    @After
    public void tearDown() throws Exception {
        if (rig != null) rig.close();
    }

    @Test
    public void headUnitStarsATrackAndGetsTheStarredOnes() throws Exception {
        rig = new MusicRig().headUnit();
        TripDao2 cache = MediaInfoDB.getInstance(rig.app).getMusicInfoDao();
        rig.send("command=get_album_art;artist=Mira Sol & The Tides;title=Harbour Song;full_info=Harbour Song;");
        // Waiting for the album art leaves a cached row under KEY, which starring then updates.
        rig.await("album_art");

        rig.send("command=set_media_starred;type=media;artist=Mira Sol & The Tides;title=Harbour Song;starred=TRUE;");
        rig.waitFor(() -> cache.findByKey(KEY).starred == 1, "the track to be starred");
        rig.send("command=get_starred_media;");
        Map<String, String> list = rig.await("starred_media");
        assertEquals("1", list.get("count"));
        // Fields in starred_media are prefixed with a three-digit index, such as 000_title.
        assertEquals("Harbour Song", list.get("000_title"));
        assertEquals(KEY, list.get("000_key"));

        rig.send("command=get_starred_media_info;key=" + KEY + ";");
        Map<String, String> info = rig.await("starred_media_info");
        assertEquals("TRUE", info.get("starred"));
        assertTrue(info.get("lyric").contains("harbour song"));
        // The art sent with the info is the same string that is stored in the cache row.
        assertEquals(cache.findByKey(KEY).albumArt, info.get("main"));
    }

    /**
     * insertTimestamp sets the order of the screen's lists, and starred set to 1 or 0 decides
     * which list a row appears in.
     */
    private static MediaTrack track(String artist, String title, long time, int starred) {
        MediaTrack track = new MediaTrack();
        track.keyName = (artist + title).toUpperCase();
        track.artist = artist;
        track.title = title;
        track.insertTimestamp = time;
        track.starred = starred;
        return track;
    }

    @Test
    public void musicScreenSwitchesListsAndDeletesAfterConfirming() throws Exception {
        rig = new MusicRig();
        // The assertions after each click are made without waiting, and they rely on this call.
        TestSupport.runTasksInline();
        TripDao2 cache = MediaInfoDB.getInstance(rig.app).getMusicInfoDao();
        cache.insert(track("The Night Drivers", "Northern Lights", 2000, 1));
        cache.insert(track("Mira Sol & The Tides", "Harbour Song", 1000, 1));
        cache.insert(track("Kite Club", "City Rain", 3000, 0));

        MusicActivity activity = Robolectric.buildActivity(MusicActivity.class, new Intent(rig.app, MusicActivity.class)).setup().get();
        View fab = activity.findViewById(R.id.fab);
        // The first list shows starred rows oldest first, so 1000 comes before 2000, and the
        // unstarred row is left out.
        assertEquals(List.of("Harbour Song", "Northern Lights"), MusicRig.titles(activity));
        fab.performClick();
        // The second click shows the same starred rows, newest first.
        assertEquals(List.of("Northern Lights", "Harbour Song"), MusicRig.titles(activity));
        fab.performClick();
        // The third click shows only the unstarred row.
        assertEquals(List.of("City Rain"), MusicRig.titles(activity));

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the deletion and the list refresh have run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(cache.findByKey("KITE CLUBCITY RAIN"));
        assertEquals(List.of(), MusicRig.titles(activity));
        // Clicking again after the third list brings back the first ordering, so the button cycles
        // through three lists.
        fab.performClick();
        assertEquals(List.of("Harbour Song", "Northern Lights"), MusicRig.titles(activity));
    }
}
