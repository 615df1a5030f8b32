/*
 * Checks how the app follows the active media session and reports it to the head unit as
 * "media_info" messages, and how head-unit commands reach players. Each session is posted through
 * the rig with a Player whose calls list records what the app asked of it, while the shadowed
 * controller supplies metadata and playback state. The first test covers one player, a takeover by
 * a second, and the fallback to media key events once no session is left. The second test checks
 * that playlists fetched for one session are not reported once another session has taken over.
 */
package com.solrinex.tucsy.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import standin.LocalSettings;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
    private MusicRig rig;

    @After
    public void tearDown() throws Exception {
        if (rig != null) rig.close();
    }

    /**
     * Uses the title as the album as well, and sets a fixed duration of 215,000 ms, which the head
     * unit receives as "215".
     */
    private static MediaMetadata track(String artist, String title) {
        return new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_TITLE, title).putString(MediaMetadata.METADATA_KEY_ALBUM, title)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 215_000).build();
    }

    /**
     * The media id is "m" plus the queue id, so 7 gives "m7". The queue id alone is what the head
     * unit receives as qNN.id.
     */
    private static MediaSession.QueueItem item(String title, String artist, long id) {
        return new MediaSession.QueueItem(new MediaDescription.Builder().setMediaId("m" + id).setTitle(title).setSubtitle(artist).build(), id);
    }

    @Test
    public void mediaSessionIsFollowedAndControlledFromTheHeadUnit() throws Exception {
        rig = new MusicRig().headUnit();
        rig.install("com.example.player", "Car Player");
        MusicRig.Player player = new MusicRig.Player("com.example.player",
                Arrays.asList(item("Harbour Song", "Mira Sol & The Tides", 7), item("City Rain", "Kite Club", 8)));
        MediaController controller = rig.post(player, new Notification.Builder(rig.app, "media"));

        shadowOf(controller).setMetadata(track("The Night Drivers", "Northern Lights"));
        PlaybackState playing = new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 65_999, 1f).build();
        shadowOf(controller).setPlaybackState(playing);
        // Setting the state on the shadow does not notify anyone. Firing the callback is what
        // makes the app report the change.
        shadowOf(controller).executeOnPlaybackStateChanged(playing);
        Map<String, String> info = rig.await("media_info");
        assertEquals("TRUE", info.get("playing"));
        // 65,999 ms is reported as "65", so the position is truncated to whole seconds, not
        // rounded.
        assertEquals("65", info.get("position"));
        assertEquals("215", info.get("duration"));
        assertEquals("The Night Drivers", info.get("artist"));
        assertEquals("Northern Lights", info.get("title"));
        // origin carries the label given at install, not the package name.
        assertEquals("Car Player", info.get("origin"));
        assertEquals("2", info.get("queue_size"));
        assertEquals("Harbour Song", info.get("q00.title"));
        assertEquals("Mira Sol & The Tides", info.get("q00.artist"));
        assertEquals("8", info.get("q01.id"));

        // The player moves on; the next poll tells the head unit.
        shadowOf(controller).setMetadata(track("Mira Sol - The Tides", "Harbour Song"));
        // Metadata changes fire no callback here, so the test waits for a later report that
        // carries the new title.
        info = rig.await("media_info", m -> "Harbour Song".equals(m.get("title")));
        // " - " is sent as a bullet (checked without it: the text's bytes follow the JVM's charset)
        assertTrue(info.get("artist").matches("Mira Sol . The Tides"));

        rig.send("command=media_command;set_media_status=pause;");
        rig.send("command=media_command;set_media_status=playlist_goto;id=8;");
        // Both commands are sent before the wait. The skip is recorded with id 8, which shows the
        // id from the command reaches the player.
        rig.waitFor(() -> player.calls.containsAll(Arrays.asList("pause", "skipToQueueItem 8")), "pause and skip to reach the player");

        // Another player takes over; the first one's session ending leaves it followed.
        MusicRig.Player radio = new MusicRig.Player("com.example.radio", null);
        MediaController second = rig.post(radio, new Notification.Builder(rig.app, "media"));
        // The first session is destroyed after the second one is posted, and the second stays
        // followed. Idling the main looper lets the app handle that callback before the next
        // command is sent.
        shadowOf(controller).executeOnSessionDestroyed();
        shadowOf(Looper.getMainLooper()).idle();
        rig.send("command=media_command;set_media_status=play;");
        rig.waitFor(() -> radio.calls.contains("play"), "play to reach the second player");

        // Without a session the commands go out as media keys.
        shadowOf(second).executeOnSessionDestroyed();
        // Once both sessions are destroyed, nothing is left to control, so the next command has to
        // go out as a media key.
        shadowOf(Looper.getMainLooper()).idle();
        rig.send("command=media_command;set_media_status=next;");
        AudioManager audio = (AudioManager) rig.service().getSystemService(Context.AUDIO_SERVICE);
        // One command dispatches two events, a key down and a key up, which is why the test waits
        // for two.
        rig.waitFor(() -> shadowOf(audio).getDispatchedMediaKeyEvents().size() == 2, "the media key");
        List<KeyEvent> keys = shadowOf(audio).getDispatchedMediaKeyEvents();
        assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, keys.get(1).getKeyCode());
        // Both players' logs are unchanged, so the key fallback never reached a session that had
        // ended.
        assertEquals(Arrays.asList("pause", "skipToQueueItem 8"), player.calls);
        assertEquals(Arrays.asList("play"), radio.calls);
    }

    @Test
    public void playlistsLoadedForTheLastSessionAreNotSentForTheNext() throws Exception {
        rig = new MusicRig().headUnit();
        // Signed in to Spotify, whose playlists come only when the test lets them
        CountDownLatch answer = new CountDownLatch(1);
        // The handler blocks until the latch is released, then answers with one playlist.
        rig.web.createContext("/held-api/", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException ignored) {
            }
            byte[] body = "{\"items\":[{\"id\":\"p1\",\"name\":\"Road Trip\"}]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Points the app's Spotify API address at the held endpoint and stores tokens for a
        // signed-in user.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("spotify_api_url", LocalSettings.webBase + "/held-api")
                .putString("spotify_access_token", "token").putString("spotify_access_code", "code")
                .putString("spotify_refresh_token", "refresh").commit();
        PlaybackState playing = new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 1_000, 1f).build();
        MediaController spotify = rig.post(new MusicRig.Player("com.spotify.music", null), new Notification.Builder(rig.app, "media"));
        shadowOf(spotify).setPlaybackState(playing);
        // A playlists_count of "0" is the report sent while the fetch is still pending.
        rig.await("media_info", m -> "0".equals(m.get("playlists_count"))); // loading

        // The radio takes over before Spotify's playlists come
        MediaController radio = rig.post(new MusicRig.Player("com.example.radio", null), new Notification.Builder(rig.app, "media"));
        shadowOf(radio).setMetadata(track("Kite Club", "City Rain"));
        shadowOf(radio).setPlaybackState(playing);
        answer.countDown();
        // Waits for a report about the radio that is not a pending-load report. The radio's
        // reports must then have no playlists_count at all.
        Map<String, String> info = rig.await("media_info", m -> "City Rain".equals(m.get("title")) && !"0".equals(m.get("playlists_count")));
        // The value is null, not "1", so the playlist that arrived late for Spotify is not
        // attached to the radio.
        assertNull(info.get("playlists_count"));
    }
}
