/*
 * Exercises the Spotify path. It opens a track from the head unit before and after sign-in, then,
 * with Spotify playing, reads its playlists and queue, plays a playlist and stars a track into the
 * library. LocalSettings.webBase addresses a local web server. The test calls it directly for the
 * sign-in redirect, and through rig.spotify to read back the library state the app changed.
 * nextStarted waits until the app starts an activity and returns that activity's data URI.
 */
package com.solrinex.tucsy.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;

import com.solrinex.tucsy.data.MediaInfoDB;
import com.spotify.sdk.android.auth.AuthorizationResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import standin.LocalSettings;

@RunWith(RobolectricTestRunner.class)
public class SpotifyTest {
    private MusicRig rig;

    @After
    public void tearDown() throws Exception {
        if (rig != null) rig.close();
    }

    /**
     * The one-element array lets the lambda keep the intent it polled. getNextStartedActivity
     * hands out each intent only once, so the result from the successful call must be kept.
     */
    private Uri nextStarted() throws Exception {
        Intent[] started = new Intent[1];
        rig.waitFor(() -> (started[0] = shadowOf(rig.app).getNextStartedActivity()) != null, "Spotify to be opened");
        return started[0].getData();
    }

    @Test
    public void spotifyOpensTracksAndServesPlaylistsQueueAndStars() throws Exception {
        rig = new MusicRig().headUnit();
        // Signed out, Spotify's own search is opened.
        rig.send("command=spotify_this;artist=Kite Club;title=City Rain;");
        // While signed out, artist and title are joined by a space and percent-encoded into a
        // search URI.
        assertEquals("spotify:search:Kite%20Club%20City%20Rain", nextStarted().toString());

        // The sign-in's result, as Spotify's login activity hands it back, brings the code that Spotify's page issued.
        HttpURLConnection page = (HttpURLConnection) new URL(LocalSettings.webBase + "/spotify-accounts/authorize?redirect_uri=tucsy://callback").openConnection();
        // Redirects are not followed, so the Location header can be read; its redirect URI carries
        // the authorization code.
        page.setInstanceFollowRedirects(false);
        Bundle response = new Bundle();
        response.putParcelable("response", AuthorizationResponse.fromUri(Uri.parse(page.getHeaderField("Location"))));
        // Calls the login result handler directly with the extras layout the auth SDK returns, so
        // no login activity is needed.
        SpotifyService.handleLoginResult(rig.app, SpotifyService.LOGIN_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_AUTH_RESPONSE", response));
        // Sign-in completes asynchronously.
        rig.waitFor(() -> SpotifyService.isLoggedIn(rig.app), "the sign-in");
        rig.send("command=spotify_this;artist=Kite Club;title=City Rain;");
        // Once signed in, the track is opened by its id instead of by a search.
        assertEquals("spotify:track:4c1tyRa1nK1teClub00004", nextStarted().toString());

        // Spotify plays: its playlists and its queue come from the Web API.
        MediaController controller = rig.post(new MusicRig.Player("com.spotify.music", null), new Notification.Builder(rig.app, "media"));
        shadowOf(controller).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_ARTIST, "The Night Drivers")
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Northern Lights").build());
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 42_000, 1f).build());
        // Playlists and queue arrive in separate reports, so each await waits for its own field.
        Map<String, String> info = rig.await("media_info", m -> "2".equals(m.get("playlists_count")));
        assertEquals("Road Trip", info.get("p00.name"));
        // Only the end of the cover URL is checked, because its host is the local server.
        assertTrue(info.get("p00.cover_art").endsWith("/image/road-trip.jpg"));
        info = rig.await("media_info", m -> m.containsKey("queue_size"));
        assertEquals("2", info.get("queue_size"));
        assertEquals("Harbour Song", info.get("q00.title"));
        assertEquals("Mira Sol", info.get("q00.artist"));
        assertEquals("4c1tyRa1nK1teClub00004", info.get("q01.id"));

        rig.send("command=media_command;set_media_status=play_playlist;name=Evening;");
        // Whether the playlist plays is checked through the server's currently-playing state.
        rig.waitFor(() -> spotify("GET", "/v1/me/player/currently-playing").contains("Long Road Home"), "the playlist to play");

        // A track found through Spotify and starred is saved in the Spotify library.
        rig.send("command=get_album_art;artist=Kite Club;title=City Rain;full_info=City Rain;");
        // Fetching album art looks the track up through Spotify and caches its id under the
        // upper-cased artist-plus-title key, as the next assertion checks.
        Map<String, String> art = rig.await("album_art", m -> "City Rain".equals(m.get("title")));
        assertTrue(art.get("main").length() > 1000);
        assertEquals("4c1tyRa1nK1teClub00004", MediaInfoDB.getInstance(rig.app).getMusicInfoDao().findByKey("KITE CLUBCITY RAIN").spotifyId);
        rig.send("command=set_media_starred;type=media;artist=Kite Club;title=City Rain;starred=TRUE;");
        // Saving and removing are each waited for on the server's saved-tracks list, since the app
        // makes these calls asynchronously.
        rig.waitFor(() -> spotify("GET", "/v1/me/tracks").contains("4c1tyRa1nK1teClub00004"), "the track to be saved");
        rig.send("command=set_media_starred;type=media;artist=Kite Club;title=City Rain;starred=FALSE;");
        rig.waitFor(() -> !spotify("GET", "/v1/me/tracks").contains("4c1tyRa1nK1teClub00004"), "the track to be removed");
    }

    /**
     * Turns a failed request into an AssertionError, so callers need not declare IOException.
     */
    private String spotify(String method, String path) {
        try {
            return rig.spotify(method, path);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
