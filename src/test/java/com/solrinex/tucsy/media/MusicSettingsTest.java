/*
 * Drives the music settings screen by opening SettingsActivity on MusicFragment and clicking its
 * preferences. It then checks the saved preferences, the Spotify sign-in state and the track
 * cache. The first test starts signed in, with two installed apps and one starred cached track.
 * The second starts signed out and walks the Spotify auth library's sign-in activity from launch
 * to result, ending with a playlist load from the local web server. Neither test connects a head
 * unit.
 */
package com.solrinex.tucsy.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import com.solrinex.tucsy.MusicFragment;
import com.solrinex.tucsy.SettingsActivity;
import com.solrinex.tucsy.data.MediaInfoDB;
import com.solrinex.tucsy.data.MediaTrack;
import com.solrinex.tucsy.data.TripDao2;
import com.spotify.sdk.android.auth.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Set;

import standin.PageLoadingWebView;

@RunWith(RobolectricTestRunner.class)
public class MusicSettingsTest {
    private MusicRig rig;

    @After
    public void tearDown() throws Exception {
        if (rig != null) rig.close();
    }

    @Test
    public void musicSettingsWork() throws Exception {
        rig = new MusicRig();
        rig.install("com.spotify.music", "Spotify");
        rig.install("com.example.radio", "radio");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(rig.app);
        // All three Spotify values are stored, which the login checkbox shows as signed in.
        prefs.edit().putString("spotify_access_code", "code").putString("spotify_access_token", "token")
                .putString("spotify_refresh_token", "refresh").apply();
        TripDao2 cache = MediaInfoDB.getInstance(rig.app).getMusicInfoDao();
        MediaTrack track = new MediaTrack();
        track.keyName = "KITE CLUBCITY RAIN";
        // The track is starred, and clearing the cache below must still remove it.
        track.starred = 1;
        cache.insert(track);

        Intent intent = new Intent(rig.app, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, MusicFragment.class.getName());
        // EXTRA_SHOW_FRAGMENT makes the activity show MusicFragment, and the loop picks it out of
        // whatever fragments are shown.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        MusicFragment fragment = null;
        for (Fragment shown : activity.getFragmentManager().getFragments()) {
            if (shown instanceof MusicFragment) fragment = (MusicFragment) shown;
        }
        PreferenceCategory apps = (PreferenceCategory) fragment.findPreference("direct_music_apps");
        // The app list is filled asynchronously, so the test pumps the looper until it has
        // entries.
        rig.waitFor(() -> apps.getPreferenceCount() > 0, "the installed apps");

        // The apps, by name; the default direct music apps ticked. Ticking and unticking saves the set.
        int radio = -1, spotify = -1;
        for (int ix = 0; ix < apps.getPreferenceCount(); ix++) {
            String title = apps.getPreference(ix).getTitle().toString();
            if (title.equals("radio")) radio = ix;
            if (title.equals("Spotify")) spotify = ix;
        }
        // radio must come before Spotify; plain case-sensitive ordering by label would put Spotify
        // first.
        assertTrue(radio >= 0 && radio < spotify);
        assertTrue(((CheckBoxPreference) apps.getPreference(spotify)).isChecked());
        // One click flips each box, so radio becomes ticked and Spotify unticked, and the saved
        // set reflects both changes.
        apps.getPreference(radio).performClick(fragment.getPreferenceScreen());
        apps.getPreference(spotify).performClick(fragment.getPreferenceScreen());
        Set<String> direct = MusicFragment.getDirectMusicApps(prefs);
        assertTrue(direct.contains("com.example.radio"));
        assertFalse(direct.contains("com.spotify.music"));

        // Signed in (the three values stored): unticking signs out.
        CheckBoxPreference login = (CheckBoxPreference) fragment.findPreference("spotify_login");
        assertTrue(login.isChecked());
        login.performClick(fragment.getPreferenceScreen());
        // Signing out stores an empty refresh token rather than removing the key.
        assertFalse(SpotifyService.isLoggedIn(rig.app));
        assertEquals("", prefs.getString("spotify_refresh_token", null));
        // download_cover_art starts unticked, so one click stores true.
        fragment.findPreference("download_cover_art").performClick(fragment.getPreferenceScreen());
        assertTrue(prefs.getBoolean("download_cover_art", false));

        fragment.findPreference("clear_music_cache").performClick(fragment.getPreferenceScreen());
        // Clearing finishes asynchronously, so the test waits for the row to disappear.
        rig.waitFor(() -> cache.findByKey("KITE CLUBCITY RAIN") == null, "the cache to be cleared");
    }

    @Test
    @Config(shadows = PageLoadingWebView.class)
    public void spotifyLoginSignsInThroughSpotifysSignInPage() throws Exception {
        rig = new MusicRig();
        Intent intent = new Intent(rig.app, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, MusicFragment.class.getName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Takes the first shown fragment as MusicFragment, unlike the search in the first test.
        MusicFragment fragment = (MusicFragment) settings.getFragmentManager().getFragments().get(0);
        // No Spotify values are stored here, so clicking the login box starts the auth library's
        // activity for a result.
        fragment.findPreference("spotify_login").performClick(fragment.getPreferenceScreen());

        // Spotify's auth library opens its sign-in page; the user signs in, and the library hands the result back.
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // The intent the fragment launched is run in a real LoginActivity, whose calling activity
        // is set so its result can go back to settings.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent);
        shadowOf(login.get()).setCallingActivity(settings.getComponentName());
        login.setup();
        // With the PageLoadingWebView shadow configured, setup alone completes the sign-in, so the
        // activity is already finishing.
        assertTrue(login.get().isFinishing());
        // receiveResult hands the login activity's result code and data to settings, as the system
        // would on return.
        shadowOf(settings).receiveResult(started.intent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());

        // Sign-in completes after the result is handled, so the test pumps the looper until
        // isLoggedIn is true.
        rig.waitFor(() -> SpotifyService.isLoggedIn(rig.app), "the sign-in");
        // Loaded after sign-in; the first playlist name, Road Trip, comes from the web server's
        // data.
        SpotifyService.loadPlaylists(rig.app, true);
        assertEquals("Road Trip", MusicData.playlists.get(0).name);
    }
}
