/*
 * Drives album art and lyrics end to end. A player's media notification, or a head unit command,
 * goes in through MusicRig, and the test awaits the album_art message the head unit receives. It
 * then decodes that message's base64 images to check their sizes and that the background is
 * dimmed. The steps run in order: a cover from the session, a cover fetched by address, cover and
 * lyrics looked up for a head unit request, and finally the same request answered from the cache
 * with the web server stopped. Native graphics mode makes bitmaps really decode so their pixels
 * can be read.
 */
package com.solrinex.tucsy.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.util.Base64;

import com.solrinex.tucsy.data.MediaInfoDB;
import com.solrinex.tucsy.data.MediaTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import standin.LocalSettings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumArtTest {
    private MusicRig rig;

    @After
    public void tearDown() throws Exception {
        // rig stays null if new MusicRig() threw before the assignment.
        if (rig != null) rig.close();
    }

    /**
     * Decodes a base64 message field back into a Bitmap. BitmapFactory returns null for bytes it
     * cannot decode, and the caller then fails on that null.
     */
    private static Bitmap image(String base64) {
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** The icon, main and background images at their sizes; the background darkened. */
    private static void assertThreeSizes(Map<String, String> art) {
        assertEquals(76, image(art.get("icon")).getWidth());
        Bitmap main = image(art.get("main"));
        assertEquals(260, main.getWidth());
        Bitmap background = image(art.get("background"));
        assertEquals(800, background.getHeight());
        // The first cover is filled with red 240, so the main image's red is about 240 and the
        // background pixel's red must stay below 120.
        assertTrue(Color.red(background.getPixel(100, 100)) < Color.red(main.getPixel(32, 32)) / 2);
    }

    @Test
    public void coverAndLyricsAreFoundCachedAndSent() throws Exception {
        rig = new MusicRig().headUnit();

        // A new track whose session carries its cover: the bitmap is sent with the lyrics.
        MusicRig.Player player = new MusicRig.Player("com.example.player", null);
        MediaController controller = rig.post(player, new Notification.Builder(rig.app, "media"));
        Bitmap cover = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.rgb(240, 200, 40));
        shadowOf(controller).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "The Night Drivers")
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Northern Lights")
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, cover).build());
        // Setting the state alone notifies no one. executeOnPlaybackStateChanged delivers it to
        // the callbacks registered on the controller.
        PlaybackState playing = new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 1000, 1f).build();
        shadowOf(controller).setPlaybackState(playing);
        shadowOf(controller).executeOnPlaybackStateChanged(playing);
        // The first album_art message after the state change; messages received earlier are never
        // considered.
        Map<String, String> art = rig.await("album_art");
        assertEquals("Northern Lights", art.get("title"));
        assertTrue(art.get("lyric").startsWith("Green above the frozen lake\n"));
        assertThreeSizes(art);

        // The next track's cover is at an address: it is downloaded and cached.
        shadowOf(controller).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Kite Club")
                .putString(MediaMetadata.METADATA_KEY_TITLE, "City Rain")
                .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, LocalSettings.webBase + "/spotify-api/image/city-rain.jpg").build());
        // Filtered by title, because a message for the previous track could also arrive after this
        // call.
        art = rig.await("album_art", m -> "City Rain".equals(m.get("title")));
        assertThreeSizes(art);
        // The cache key is artist and title upper-cased and joined with no separator, and the
        // stored albumArt equals the main image that was sent.
        assertEquals(art.get("main"), MediaInfoDB.getInstance(rig.app).getMusicInfoDao().findByKey("KITE CLUBCITY RAIN").albumArt);

        // The head unit asks for a track: MusicBrainz finds it, the Cover Art Archive its cover,
        // Vagalume its lyrics; the result is cached.
        rig.send("command=get_album_art;artist=Mira Sol & The Tides;title=Harbour Song;full_info=Mira Sol & The Tides - Harbour Song;");
        art = rig.await("album_art", m -> "Harbour Song".equals(m.get("title")));
        assertEquals("Mira Sol & The Tides", art.get("artist"));
        assertEquals("MIRA SOL & THE TIDESHARBOUR SONG", art.get("key"));
        // A track first seen through this request is not starred.
        assertEquals("FALSE", art.get("starred"));
        assertTrue(art.get("lyric").contains("Sing the harbour song with me"));
        assertThreeSizes(art);
        MediaTrack cached = MediaInfoDB.getInstance(rig.app).getMusicInfoDao().findByKey("MIRA SOL & THE TIDESHARBOUR SONG");
        assertEquals(art.get("main"), cached.albumArt);

        // Asked again with the web out of reach, the cache answers.
        rig.web.stop(0);
        rig.send("command=get_album_art;artist=Mira Sol & The Tides;title=Harbour Song;full_info=Mira Sol & The Tides - Harbour Song;");
        Map<String, String> again = rig.await("album_art", m -> "Harbour Song".equals(m.get("title")));
        assertEquals(art.get("main"), again.get("main"));
        assertEquals(art.get("lyric"), again.get("lyric"));
    }
}
