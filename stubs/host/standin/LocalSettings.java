package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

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
        // maps: Mapbox Directions and Geocoding, Foursquare, Google Places; the stand-in takes any token
        editor.putString("mapbox_base_url", webBase);
        editor.putString("mapbox_access_token", "pk.standin");
        editor.putString("foursquare_base_url", webBase);
        editor.putString("google_places_base_url", webBase);
        editor.apply();
    }

    /**
     * The phone's place for a run, from LocationManager's shadow: -Dstart.location=LAT,LON, by
     * default the origin the map's own code uses.
     */
    public static void locate(Application app) {
        String[] latLon = System.getProperty("start.location", "44.9408236,10.4817253").split(",");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(latLon[0].trim()));
        location.setLongitude(Double.parseDouble(latLon[1].trim()));
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }
}
