/*
 * Tests SettingsActivity's preference screens: how they open, how picks in their dialogs reach
 * SharedPreferences, and how other parts of the app then read those values. open() builds the
 * activity from an intent and returns its first fragment. tap() clicks a preference through the
 * screen's list adapter, the way a touch does, and choose() follows that with a pick in the list
 * dialog it raises. Each test first sets up Robolectric shadows (paired Bluetooth devices, a
 * launcher app from another package, granted permissions), because the screens list what they find
 * there.
 */
package com.solrinex.tucsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestSupport.closeDatabases();
    }

    private PreferenceFragment open(Intent intent) {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // Runs the work setup() left queued on the main thread, so the fragment is attached before
        // it is taken from index 0.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) settings.get().getFragmentManager().getFragments().get(0);
    }

    /** A tap on the preference in its list, as the user makes it. */
    private static void tap(PreferenceFragment fragment, Preference preference) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListAdapter items = screen.getRootAdapter();
        // The preference is found by identity among the adapter's items, and its position is
        // clicked. A preference not on this screen is simply never clicked.
        for (int i = 0; i < items.getCount(); i++) if (items.getItem(i) == preference) screen.onItemClick(null, null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks entry number {@code index} of a list preference in its dialog. */
    private static void choose(PreferenceFragment fragment, String key, int index) {
        tap(fragment, fragment.findPreference(key));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Preference appEntry(PreferenceFragment fragment, String category, String label) {
        android.preference.PreferenceGroup apps = (android.preference.PreferenceGroup) fragment.findPreference(category);
        // Entries are matched on title text and the first match wins; a missing entry fails the
        // test with its label.
        for (int i = 0; i < apps.getPreferenceCount(); i++) if (apps.getPreference(i).getTitle().toString().equals(label)) return apps.getPreference(i);
        throw new AssertionError(label + " not listed");
    }

    @Test
    public void settingsOpenFromTheStatusScreenAndTheirValuesAreReadWhereUsed() throws Exception {
        // Inline tasks let the receiver and service starts below finish within their calls.
        TestSupport.runTasksInline();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Granted so the names of the paired devices can be read; the two bonded devices give both
        // Bluetooth pickers something to list.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Application.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice obd = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(car).setName("Tucson");
        shadowOf(obd).setName("OBDII");
        shadowOf(adapter).setBondedDevices(new HashSet<>(List.of(car, obd)));
        // An activity of another package with a launcher filter, so the app-list screens below
        // have an entry to show.
        ComponentName navApp = new ComponentName("com.example.nav", "com.example.nav.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(navApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(navApp,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Intent> opened = new ArrayList<>();
        // Each status-screen button starts an activity. The intents are kept in order: 0 opens
        // general, 1 permissions and 2 the headers.
        for (int button : new int[]{R.id.select_bluetooth_device, R.id.check_permissions, R.id.open_settings}) {
            main.findViewById(button).performClick();
            opened.add(shadowOf(main).getNextStartedActivity());
        }

        // General: the car and the OBD adapter among the paired devices, and the OBD service
        PreferenceFragment general = open(opened.get(0));
        assertTrue(general instanceof SettingsActivity.GeneralPreferenceFragment);
        // Entries 0 and 1 of the device lists are the car and the adapter, as the summaries below
        // confirm; entry 0 of the service class is Standard.
        choose(general, "tucson_bt_mac", 0);
        choose(general, "obd2_bt_mac", 1);
        choose(general, "obd_service_class", 0);
        assertEquals("Tucson (00:11:22:33:44:55)", general.findPreference("tucson_bt_mac").getSummary().toString());
        assertEquals("OBDII (66:77:88:99:AA:BB)", general.findPreference("obd2_bt_mac").getSummary().toString());
        assertEquals("Standard", general.findPreference("obd_service_class").getSummary().toString());
        // The car connecting starts the link service; the OBD start goes to the service chosen
        new StatusReceiver().onReceive(app, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        assertEquals(NetworkCommunicationsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        TucsyHelpers.ObdServiceController.sendCommand(app, "start");
        assertEquals(com.solrinex.tucsy.obd.io.ObdGatewayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Permissions: each shown with its state, read again when the screen comes back
        PreferenceFragment permissions = open(opened.get(1));
        // Before the grant the summary reads as required. The permissions granted next come from
        // runtimePermissions() itself, so the test follows whatever that list holds.
        assertEquals(app.getString(R.string.permission_required), permissions.findPreference("perm_runtime").getSummary().toString());
        shadowOf(app).grantPermissions(SettingsActivity.PermissionsPreferenceFragment.runtimePermissions());
        // onResume is called directly, as when the screen comes back, so the states are read
        // again.
        permissions.onResume();
        assertEquals(app.getString(R.string.permission_granted), permissions.findPreference("perm_runtime").getSummary().toString());

        // Every screen of the headers opens
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        Robolectric.buildActivity(SettingsActivity.class, opened.get(2)).setup().get().onBuildHeaders(headers);
        // Each of the seven headers is then opened through EXTRA_SHOW_FRAGMENT and must yield its
        // own fragment class.
        assertEquals(7, headers.size());
        for (PreferenceActivity.Header header : headers) {
            PreferenceFragment fragment = open(new Intent(app, SettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, header.fragment));
            assertEquals(header.fragment, fragment.getClass().getName());
            if (fragment instanceof MirroringFragment) {
                // With nothing stored, the quality summary reads 85.
                assertEquals("85", fragment.findPreference("mirror_image_quality").getSummary().toString());
                // A direct mirror app, in split screen with its audio
                tap(fragment, appEntry(fragment, "direct_mirror_apps", "com.example.nav"));
                // The tap raises an androidx dialog, not the platform one the list preferences
                // use, holding the per-app options.
                androidx.appcompat.app.AlertDialog options = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
                ((CheckBox) options.findViewById(R.id.split_screen)).setChecked(true);
                ((CheckBox) options.findViewById(R.id.audio)).setChecked(true);
                options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // The choice is read back from the stored preferences, keyed by package name.
                Map<String, MirroringFragment.MirrorApp> mirrorApps = MirroringFragment.loadMirrorApps(prefs);
                assertTrue(mirrorApps.get("com.example.nav").splitScreen && mirrorApps.get("com.example.nav").audio);
            } else if (fragment instanceof ApplicationFilterFragment) {
                // An app whose notifications go to the head unit
                tap(fragment, appEntry(fragment, "filterlist", "com.example.nav"));
                // A single tap enables the app, and loadEnabledPackages then finds it in the
                // stored set.
                assertTrue(ApplicationFilterFragment.loadEnabledPackages(prefs).contains("com.example.nav"));
            }
        }
    }

    @Test
    public void aCustomBackgroundPictureReachesTheHeadUnit() throws Exception {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.GeneralPreferenceFragment.class.getName())).setup();
        PreferenceFragment general = (PreferenceFragment) settings.get().getFragmentManager().getFragments().get(0);
        // Entry 1 of main_background is the custom mode, which asks the system for a picture with
        // ACTION_GET_CONTENT.
        choose(general, "main_background", 1);
        // The system's image picker answers with the user's picture
        Intent picker = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File picture = new File("stubs/data/images/road-trip.jpg").getAbsoluteFile();
        // receiveResult hands the activity the picker's answer, as if the user had chosen this
        // file.
        shadowOf(settings.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        byte[] bytes = Files.readAllBytes(picture.toPath());
        try (TestHeadUnit headUnit = TestHeadUnit.connect()) {
            headUnit.send("command=sync_backgrounds;main=true;");
            CommandMessage backgrounds = headUnit.next("backgrounds", 5000);
            assertEquals("custom", backgrounds.getString("main_background_mode"));
            // The file goes out as it is: the base64 text without line wraps and the uppercase hex
            // MD5 both match the bytes on disk.
            assertEquals(Base64.encodeToString(bytes, Base64.NO_WRAP), backgrounds.getString("main_background_data"));
            assertEquals(HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(bytes)),
                    backgrounds.getString("main_background_md5"));
        }
    }
}
