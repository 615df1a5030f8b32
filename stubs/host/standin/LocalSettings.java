package standin;

import android.content.SharedPreferences;

/**
 * Points every outside address the app calls at this machine, through the settings whose
 * defaults are the code's own addresses, for the start command and the tests. Each job adds its
 * settings here.
 */
public final class LocalSettings {
    private LocalSettings() {
    }

    /** The web stand-in's base address, where the start command or a test started it. */
    public static String webBase = "http://127.0.0.1:" + WebStandIn.DEFAULT_PORT;

    public static void apply(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("osservaprezzi_base_url", webBase);
        editor.putString("discovery_address", "127.0.0.1"); // head-unit discovery (NetworkCommunicationsService)
        editor.putString("obd2_bt_mac", Elm327Emulator.ADDRESS); // the ELM327 stand-in (Elm327Emulator)
        editor.putString("musicbrainz_url", webBase + "/musicbrainz");
        editor.putString("coverartarchive_url", webBase + "/coverart");
        editor.putString("vagalume_url", webBase + "/vagalume");
        editor.putString("spotify_accounts_url", webBase + "/spotify-accounts");
        editor.putString("spotify_api_url", webBase + "/spotify-api");
        editor.putString("last_web_screenshot", webBase + PreviewPage.PATH);
        editor.apply();
    }
}
