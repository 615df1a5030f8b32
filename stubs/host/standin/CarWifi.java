package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Stand-in for the car's Wi-Fi network, on which the head unit reaches the phone: the phone
 * (under Robolectric) is connected to the access point {@link #SSID}, and the app's settings name
 * it as the head unit's network (use_external_ap, external_ap_ssid), so the connection service's
 * hotspot check passes as it does in the car.
 */
public final class CarWifi {
    public static final String SSID = "Tucson";

    private CarWifi() {
    }

    public static void join(Context context) {
        Context app = context.getApplicationContext();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("use_external_ap", true)
                .putString("external_ap_ssid", SSID)
                .apply();
    }
}
