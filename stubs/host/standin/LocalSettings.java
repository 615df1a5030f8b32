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
        // maps: Mapbox Directions and Geocoding, Foursquare, Google Places; the stand-in takes any token
        editor.putString("mapbox_base_url", webBase);
        editor.putString("mapbox_access_token", "pk.standin");
        editor.putString("foursquare_base_url", webBase);
        editor.putString("google_places_base_url", webBase);
        editor.apply();
    }
}
