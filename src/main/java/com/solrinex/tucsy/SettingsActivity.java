/*
 * Settings screens built from headers and preference fragments, with list and text values shown as
 * summaries through one shared listener. The general fragment fills the Bluetooth address lists
 * from paired devices, stores a picked background picture in app storage with its md5, and binds
 * summaries; the permissions fragment shows each grant state and opens the screen or prompt that
 * grants it. Sign-in results from the music settings come back through this activity's
 * onActivityResult. isValidFragment limits which fragments an intent can open.
 */
package com.solrinex.tucsy;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.provider.Settings;

import com.solrinex.tucsy.media.SpotifyService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings: a list of headers (R.xml.pref_headers), each opening one of the preference
 * fragments below or beside this class. A caller can open one fragment directly with
 * PreferenceActivity.EXTRA_SHOW_FRAGMENT.
 */
public class SettingsActivity extends PreferenceActivity {
    /**
     * Shows a preference's value as its summary: the entry's label for a list, the text otherwise.
     * A check box keeps its own summary, which already follows its state.
     */
    private static final Preference.OnPreferenceChangeListener summaryUpdater = (preference, value) -> {
        if (preference instanceof TwoStatePreference) {
            // Returning true accepts the change while leaving the check box's own summary alone.
            return true;
        }
        // A preference never stored has no value, which shows as an empty summary.
        String stringValue = value == null ? "" : value.toString();
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            // A stored value missing from the entries, such as an address of a device no longer
            // paired, is shown as the raw value.
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : stringValue);
        } else {
            preference.setSummary(stringValue);
        }
        return true;
    };

    /**
     * Keeps the preference's summary showing its value, starting with the stored one. Any kind of
     * preference is accepted: the stored value is read whatever its type (check boxes hold booleans).
     */
    public static void bindPreferenceSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryUpdater);
        // getAll avoids a typed getter, which would throw if the stored type differed from the one
        // asked for.
        Object value = PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                .getAll().get(preference.getKey());
        summaryUpdater.onPreferenceChange(preference, value);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /** The music settings' Spotify sign-in answers here. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Called for every result; handleLoginResult receives the request code and so can tell
        // whether the result is its own.
        SpotifyService.handleLoginResult(this, requestCode, resultCode, data);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Fragments opened by name through an intent must be on this list; any other name is
        // refused.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || PermissionsPreferenceFragment.class.getName().equals(fragmentName)
                || ApplicationFilterFragment.class.getName().equals(fragmentName)
                || CannedResponsesFragment.class.getName().equals(fragmentName)
                || MirroringFragment.class.getName().equals(fragmentName)
                || MusicFragment.class.getName().equals(fragmentName)
                || TucsyMapPrefsFragment.class.getName().equals(fragmentName);
    }

    /**
     * General settings (R.xml.pref_general), with the head unit's ("tucson_bt_mac") and the OBD-II
     * adapter's ("obd2_bt_mac") Bluetooth addresses picked among the paired devices.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        /**
         * The two request codes tell onActivityResult which background the picture is for.
         */
        private static final int REQUEST_MAIN_BACKGROUND = 1;
        private static final int REQUEST_SCREENSAVER_BACKGROUND = 2;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            // The lists are filled before bindSummaries so their summaries can find the device
            // label for the stored address.
            fillPairedDevices((ListPreference) findPreference("tucson_bt_mac"));
            fillPairedDevices((ListPreference) findPreference("obd2_bt_mac"));
            bindSummaries(getPreferenceScreen());
            // Runs after bindSummaries because a preference holds only one change listener; this
            // one replaces the summary listener and forwards to it so the summary still updates.
            pickPictureOnCustom("main_background", REQUEST_MAIN_BACKGROUND);
            pickPictureOnCustom("screensaver_background", REQUEST_SCREENSAVER_BACKGROUND);
        }

        /** "Custom picture" opens the system's image picker; the other modes leave the file as it is. */
        private void pickPictureOnCustom(String key, int requestCode) {
            findPreference(key).setOnPreferenceChangeListener((preference, value) -> {
                if ("custom".equals(value)) {
                    startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), requestCode);
                }
                // The change is accepted whatever the pick does; a cancelled pick leaves "custom"
                // selected with the existing file and md5.
                return summaryUpdater.onPreferenceChange(preference, value);
            });
        }

        /**
         * The picked picture becomes files/main_background.jpg (or screensaver_background.jpg),
         * and its md5 the setting main_background_md5 (or screensaver_background_md5), which the
         * head unit's background messages carry.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            String name = requestCode == REQUEST_MAIN_BACKGROUND ? "main_background"
                    : requestCode == REQUEST_SCREENSAVER_BACKGROUND ? "screensaver_background" : null;
            if (name == null || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                return;
            }
            Context context = getActivity();
            // The file is always named .jpg whatever type of image was picked; the bytes are
            // copied as they are.
            File file = new File(context.getFilesDir(), name + ".jpg");
            try (InputStream in = context.getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                AppLogger.error(context, "Settings", "Background picture not stored\n" + TucsyHelpers.describeThrowable(e));
                return;
            }
            // The md5 is written only after the copy succeeded, and apply stores it
            // asynchronously.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(name + "_md5", TucsyHelpers.fileMd5(file.getPath())).apply();
        }

        private void fillPairedDevices(ListPreference preference) {
            List<CharSequence> names = new ArrayList<>();
            List<CharSequence> addresses = new ArrayList<>();
            BluetoothAdapter adapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (adapter != null) {
                try {
                    for (BluetoothDevice device : adapter.getBondedDevices()) {
                        // Labels and values are added in the same order, so entry i and value i
                        // describe the same device.
                        names.add(device.getName() + " (" + device.getAddress() + ")");
                        addresses.add(device.getAddress());
                    }
                } catch (SecurityException e) {
                    // Bluetooth permission not granted yet (see the permissions screen): no devices
                    AppLogger.warning(getActivity(), "Settings", "Paired devices not readable: " + e.getMessage());
                }
            }
            // With no adapter or no permission both arrays are empty, and the list offers nothing
            // to pick.
            preference.setEntries(names.toArray(new CharSequence[0]));
            preference.setEntryValues(addresses.toArray(new CharSequence[0]));
        }

        private void bindSummaries(PreferenceGroup group) {
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                Preference preference = group.getPreference(i);
                // Categories and screens are walked recursively so nested preferences are bound
                // too.
                if (preference instanceof PreferenceGroup) {
                    bindSummaries((PreferenceGroup) preference);
                } else if (preference instanceof ListPreference || preference instanceof EditTextPreference) {
                    bindPreferenceSummary(preference);
                }
            }
        }
    }

    /**
     * What the app needs granted (R.xml.pref_permissions), each with its state as summary. A tap
     * opens the system screen that grants it, or asks for the app's runtime permissions. The states
     * are read again whenever the screen comes back to the front.
     */
    public static class PermissionsPreferenceFragment extends PreferenceFragment {
        private static final int REQUEST_PERMISSIONS = 1;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_permissions);
            Uri packageUri = Uri.parse("package:" + getActivity().getPackageName());
            // The intents are built once here, and each tap starts the same intent again.
            openOnClick("perm_notification_access", new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            openOnClick("perm_accessibility", new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            openOnClick("perm_wear_app", new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.google.android.wearable.app")));
            // Before API 23 these screens and the runtime prompt do not exist, so the matching
            // preferences get no click action and updateStates shows them as granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                openOnClick("perm_battery_optimization", new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri));
                openOnClick("perm_write_settings", new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, packageUri));
                openOnClick("perm_overlay", new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri));
                findPreference("perm_runtime").setOnPreferenceClickListener(preference -> {
                    requestPermissions(runtimePermissions(), REQUEST_PERMISSIONS);
                    return true;
                });
            }
        }

        private void openOnClick(String key, Intent intent) {
            findPreference(key).setOnPreferenceClickListener(preference -> {
                startActivity(intent);
                return true;
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            updateStates();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The grant results are ignored; every state is read again from the system instead.
            updateStates();
        }

        private void updateStates() {
            Context context = getActivity();
            // Services that are not connected count as not granted, whatever the system settings
            // say.
            showState("perm_notification_access", NotificationsListener.isListenerBound());
            showState("perm_accessibility", TucsyAccessibilityService.isConnected());
            showState("perm_wear_app", TucsyHelpers.isPackageInstalled(context, "com.google.android.wearable.app"));
            // The next ones exist from API 23; before that they are granted at install
            boolean api23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            showState("perm_battery_optimization", !api23 || powerManager.isIgnoringBatteryOptimizations(context.getPackageName()));
            showState("perm_write_settings", !api23 || Settings.System.canWrite(context));
            showState("perm_overlay", !api23 || Settings.canDrawOverlays(context));
            boolean runtimeGranted = true;
            if (api23) {
                for (String permission : runtimePermissions()) {
                    // All permissions must be granted for "granted"; one missing shows the whole
                    // entry as required.
                    runtimeGranted = runtimeGranted && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
                }
            }
            showState("perm_runtime", runtimeGranted);
        }

        private void showState(String key, boolean granted) {
            // Takes a string resource id, so the text follows the app's language.
            findPreference(key).setSummary(granted ? R.string.permission_granted : R.string.permission_required);
        }

        /**
         * The runtime permissions the services use: phone state, calls, call log and SMS,
         * contacts, calendar, location (position, hotspot and Wi-Fi name), microphone (voice
         * commands), and on newer versions answering calls, Bluetooth, notifications and the
         * local hotspot.
         */
        static String[] runtimePermissions() {
            // The same array is used both to request and to check, so the prompt and the shown
            // state always cover the same permissions.
            List<String> permissions = new ArrayList<>(Arrays.asList(
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.SEND_SMS,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.RECORD_AUDIO));
            // Each addition exists only from the given API level, so older devices are never asked
            // for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                permissions.add(Manifest.permission.ANSWER_PHONE_CALLS);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS);
                permissions.add(Manifest.permission.NEARBY_WIFI_DEVICES);
            }
            return permissions.toArray(new String[0]);
        }
    }
}
