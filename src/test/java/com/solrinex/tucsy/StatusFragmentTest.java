/*
 * Drives the main screen's status panel through one user's session. It covers the buttons shown on
 * first launch and the settings screens they open, the car's Bluetooth connecting, the link
 * service started and stopped through its confirm dialogs, and the hidden debug button. State
 * changes only through the paths the app itself uses: preferences, broadcasts to the app's own
 * package, and the service's static fields. AppScreens.idle runs the looper after each change so
 * the screen catches up. The service's statics outlive a test, so reset puts them back afterwards.
 */
package com.solrinex.tucsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class StatusFragmentTest {
    private static final String CAR_MAC = "00:11:22:33:44:55";

    /**
     * Runs after the test even when it fails, so the next test starts with no unlocked debug
     * button, no banner taps counted, no open listening socket and no service instance left in the
     * private static field.
     */
    @After
    public void reset() throws Exception {
        MainActivity.debugUnlocked = false;
        MainActivity.bannerTaps = 0;
        TucsyHelpers.ObdServiceController.serviceClass = "";
        // Closing the socket frees its port as well as clearing the field the status reads.
        if (NetworkCommunicationsService.serverSocket != null) {
            NetworkCommunicationsService.serverSocket.close();
            NetworkCommunicationsService.serverSocket = null;
        }
        // The field is private, so it is cleared by reflection; a null receiver is how a static
        // field is set.
        Field instance = NetworkCommunicationsService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Reads the text of a TextView by id; the cast fails if the view is of another type.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * True only for VISIBLE, so both INVISIBLE and GONE count as hidden.
     */
    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void checksButtonsHeadUnitServiceAndDebugSwitch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = AppScreens.launch();

        // A new user: nothing granted, no car chosen, nothing running
        assertTrue(shown(activity, R.id.check_permissions));
        assertFalse(shown(activity, R.id.open_settings));
        assertEquals("Not configured", text(activity, R.id.bluetooth_status));
        assertEquals("Inactive", text(activity, R.id.connection_status));
        assertFalse(shown(activity, R.id.start_net_service));
        assertFalse(shown(activity, R.id.stop_net_service));
        assertEquals("Inactive", text(activity, R.id.tethering_status));
        // Each click starts a settings activity, and getNextStartedActivity takes the oldest
        // started intent off the shadow's queue, so the two checks read the intents in click
        // order.
        activity.findViewById(R.id.check_permissions).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.PermissionsPreferenceFragment.class.getName(),
                settings.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        activity.findViewById(R.id.select_bluetooth_device).performClick();
        settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.GeneralPreferenceFragment.class.getName(),
                settings.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));

        // The car's Bluetooth connects: the status shows it and offers the manual search
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tucson_bt_mac", CAR_MAC).commit();
        BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CAR_MAC);
        // setPackage keeps the broadcast inside the app, so only its own receivers get it.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car)
                .setPackage(app.getPackageName()));
        AppScreens.idle();
        // The finally block sends the disconnect even if an assertion fails, so the car is not
        // left connected for the debug-button steps.
        try {
            assertEquals("Connected", text(activity, R.id.bluetooth_status));
            assertFalse(shown(activity, R.id.select_bluetooth_device));
            assertTrue(shown(activity, R.id.start_net_service));
            // Empties the queue of started services, so the next read gives the intent from the
            // button and not one started earlier.
            while (shadowOf(app).getNextStartedService() != null) { }
            activity.findViewById(R.id.start_net_service).performClick();
            AppScreens.idle();
            // Starting asks for confirmation first, and AppScreens.confirm answers it before the
            // started service is read.
            AppScreens.confirm();
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(NetworkCommunicationsService.class.getName(), start.getComponent().getClassName());
            // The start intent must carry a timeout of 60 and no stop extra; the default of -1
            // would show a missing extra.
            assertEquals(60, start.getIntExtra("timeout", -1));
            assertFalse(start.hasExtra("stop"));

            // The service is up and listening: the stop button shows; "yes" stops the service
            NetworkCommunicationsService service = Robolectric.buildService(NetworkCommunicationsService.class, start).create().get();
            Field instance = NetworkCommunicationsService.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, service);
            // A socket bound to a free port (0) on the loopback address fills the static field;
            // nothing ever connects to it, so a backlog of 1 is enough.
            NetworkCommunicationsService.serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            // An OBD adapter address makes the OBD row appear, and with no adapter connected that
            // row reads Not connected.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("obd2_bt_mac", "66:77:88:99:AA:BB").commit();
            AppScreens.idle();
            assertEquals("Not connected", text(activity, R.id.connection_status));
            assertTrue(shown(activity, R.id.obd_connection_status_row));
            assertEquals("Not connected", text(activity, R.id.obd_connection_status));
            assertFalse(shown(activity, R.id.start_net_service));
            activity.findViewById(R.id.stop_net_service).performClick();
            AppScreens.idle();
            AppScreens.confirm();
            Intent stop = shadowOf(app).getNextStartedService();
            assertTrue(stop.getBooleanExtra("stop", false));
            // The recorded stop intent is handed to the live service by hand, with start id 2, the
            // one after the start.
            service.onStartCommand(stop, 0, 2);
            AppScreens.idle();
            assertEquals("Inactive", text(activity, R.id.connection_status));
            assertFalse(shown(activity, R.id.stop_net_service));
        } finally {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car)
                    .setPackage(app.getPackageName()));
            AppScreens.idle();
        }

        // Seven taps on the banner show the debug button, which opens the debug screen
        for (int i = 0; i < 7; i++) {
            assertFalse(shown(activity, R.id.open_debug));
            activity.findViewById(R.id.tucsy_banner).performClick();
        }
        assertTrue(shown(activity, R.id.open_debug));
        activity.findViewById(R.id.open_debug).performClick();
        assertEquals(DebugActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
