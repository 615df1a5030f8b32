/*
 * Builds the status screen and refreshes its rows from static state held by the listener,
 * accessibility, receiver, network and helper classes, plus the default shared preferences.
 * onCreateView inflates the layout and wires the buttons, which open settings, start or stop a
 * manual search after a yes/no dialog, or open the debug screen. onViewCreated draws the first
 * status through updateStatus, which can be called again at any time to redraw every row from
 * current state. The banner tap counter and debug flag are static fields on MainActivity, so their
 * state outlives this fragment.
 */
package com.solrinex.tucsy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.PowerManager;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

public class StatusFragment extends Fragment {
    public StatusFragment() { }
    /**
     * Reads current state each call and keeps nothing between calls, so repeated calls are
     * harmless; it only sets text and visibility on views already inflated.
     */
    public void updateStatus() {
        View rootView = getView();
        // There is no view before onCreateView returns or after it is destroyed, so a call then
        // does nothing.
        if (rootView == null) {
            return;
        }

        boolean notificationsServiceActive = NotificationsListener.isListenerBound();
        // All three checks must pass: the notification listener is bound, the accessibility
        // service is connected, and the named wearable package is installed.
        boolean allOk = notificationsServiceActive && TucsyAccessibilityService.isConnected() &&
                TucsyHelpers.isPackageInstalled(getActivity(), "com.google.android.wearable.app");
        // Battery optimization, write settings and overlay permission are checked only on API 23
        // and up, where those calls exist; below that only the first three checks count.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) getActivity().getSystemService(android.content.Context.POWER_SERVICE);
            allOk = allOk && powerManager.isIgnoringBatteryOptimizations(getActivity().getApplicationContext().getPackageName()) &&
                    Settings.System.canWrite(getActivity()) &&
                    Settings.canDrawOverlays(getActivity());
        }
        // Exactly one of these two buttons shows: settings when everything is granted, the
        // permissions shortcut otherwise.
        rootView.findViewById(R.id.open_settings).setVisibility(allOk ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.check_permissions).setVisibility(allOk ? View.GONE : View.VISIBLE);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A missing preference reads as an empty string, which the next check treats as no device
        // chosen.
        final String selectedMacAddress = prefs.getString("tucson_bt_mac", "");
        TextView bluetooth_status = rootView.findViewById(R.id.bluetooth_status);
        if (selectedMacAddress.isEmpty()) {
            bluetooth_status.setText(R.string.not_configured);
        } else {
            boolean isConnected = StatusReceiver.isTucsonConnected();
            bluetooth_status.setText(isConnected ? R.string.connected : R.string.not_connected);
        }
        // Recomputed here so the button reappears if the saved address is later cleared, undoing
        // the one-time hide done in onCreateView.
        rootView.findViewById(R.id.select_bluetooth_device).setVisibility(selectedMacAddress.isEmpty() ? View.VISIBLE : View.GONE);

        ((TextView)rootView.findViewById(R.id.tethering_status)).setText(TucsyHelpers.WifiHotspotController.isHotspotOn(getActivity()) ? R.string.active : R.string.inactive);
        ((TextView)rootView.findViewById(R.id.tethering_status_label)).setText(prefs.getBoolean("use_external_ap", false) ? R.string.wifi_connection : R.string.tethtering_connection);

        ((TextView)rootView.findViewById(R.id.connection_status)).setText(NetworkCommunicationsService.isRunning() ?
            (NetworkCommunicationsService.isConnected() ? R.string.connected : R.string.not_connected) : R.string.inactive_f);

        // Show or hide "Start manual search" based on bluetooth/hotspot state and network service state.
        boolean activateButton = (StatusReceiver.isTucsonConnected() || TucsyHelpers.WifiHotspotController.isHotspotOn(getActivity())) &&
                !NetworkCommunicationsService.isRunning();
        // A positive uptime means a manual search is under way; zero or less means none.
        long serverUptime = NetworkCommunicationsService.getServerUptime();
        Button start_net_service = rootView.findViewById(R.id.start_net_service);
        start_net_service.setEnabled(serverUptime <= 0);
        // The label counts down in whole seconds, treating uptime as milliseconds: at 15000 it
        // shows the searching text followed by " 45".
        start_net_service.setText(serverUptime <= 0 ? getResources().getString(R.string.start_manual_connection) :
                getResources().getString(R.string.searching) +
                        String.format(" %d", 60L - (serverUptime / 1000)));
        // During a search the button stays visible, showing the countdown, even once the service
        // is running.
        start_net_service.setVisibility(activateButton || serverUptime > 0 ? View.VISIBLE : View.GONE);

        // Show "Stop" only while the network service runs and no search is in progress.
        rootView.findViewById(R.id.stop_net_service).setVisibility(
                NetworkCommunicationsService.isRunning() && serverUptime <= 0 ? View.VISIBLE : View.GONE);

        // The OBD row is hidden when the query is turned off (it defaults to on) or no OBD device
        // address is saved.
        TableRow obdRow = rootView.findViewById(R.id.obd_connection_status_row);
        if (!prefs.getBoolean("enable_obd2_query", true) ||
                prefs.getString("obd2_bt_mac", "").isEmpty()) {
            obdRow.setVisibility(View.GONE);
        } else {
            TextView obd2StatusView = rootView.findViewById(R.id.obd_connection_status);
            int statusId;
            // Only the three listed status strings get their own label; any other value shows the
            // inactive text.
            switch (TucsyHelpers.ObdServiceController.getStatus()) {
                case "connecting": statusId = R.string.searching; break;
                case "connected":  statusId = R.string.connected; break;
                case "stopped":    statusId = R.string.not_connected; break;
                default:           statusId = R.string.inactive_f; break;
            }
            String statusText = getResources().getString(statusId);
            final int connectionState = TucsyHelpers.ObdServiceController.getConnectionState();
            // A nonzero connection state is appended as two digits, e.g. 3 gives "(03)" after the
            // status; zero adds nothing.
            if (connectionState != 0) {
                statusText += String.format(" (%02d)", connectionState);
            }
            obd2StatusView.setText(statusText);

            // Even when configured, the row shows only while the service runs and no search is in
            // progress.
            obdRow.setVisibility((NetworkCommunicationsService.isRunning() && serverUptime <= 0) ? View.VISIBLE : View.GONE);
        }

        ((TextView)rootView.findViewById(R.id.mirroring_status)).setText(MainActivity.isProjecting() ?
                R.string.active : R.string.inactive);
        // The mirroring row is shown only while the network service reports a connection.
        rootView.findViewById(R.id.mirroring_status_row).setVisibility(
                NetworkCommunicationsService.isConnected() ? View.VISIBLE : View.GONE);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is not kept across configuration changes, so a new instance and view are
        // built each time.
        setRetainInstance(false);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_status, container, false);

        Button select_bluetooth_button = rootView.findViewById(R.id.select_bluetooth_device);
        select_bluetooth_button.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.GeneralPreferenceFragment.class.getName());
            // All three settings launches use the same request code, 7, so a result cannot tell
            // which button started it.
            startActivityForResult(intent, 7);
        });
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String selectedMacAddress = prefs.getString("tucson_bt_mac", "");
        // Hides the button at creation only; updateStatus recomputes this visibility on each
        // refresh.
        if (!selectedMacAddress.isEmpty()) {
            select_bluetooth_button.setVisibility(View.GONE);
        }

        Button check_permissions_button = rootView.findViewById(R.id.check_permissions);
        check_permissions_button.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.PermissionsPreferenceFragment.class.getName());
            startActivityForResult(intent, 7);
        });
        Button open_settings = rootView.findViewById(R.id.open_settings);
        open_settings.setOnClickListener(view -> startActivityForResult(new Intent(getActivity(), SettingsActivity.class), 7));

        Button start_net_service = rootView.findViewById(R.id.start_net_service);
        start_net_service.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.manual_search_title);
            builder.setMessage(R.string.manual_search_message);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            // Only the yes button sends the start command; no passes a null listener, so the
            // dialog just closes.
            builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                TucsyHelpers.WifiHotspotController.sendHotspotCommand(getActivity().getApplicationContext(),
                        "start", 60);
            });
            builder.setNegativeButton(android.R.string.no, null);
            builder.show();
        });

        Button stop_net_service = rootView.findViewById(R.id.stop_net_service);
        stop_net_service.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.manual_stop_title);
            builder.setMessage(R.string.manual_stop_warning);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                // The stop command takes no duration, unlike the start command.
                TucsyHelpers.WifiHotspotController.sendHotspotCommand(getActivity().getApplicationContext(), "stop");
            });
            builder.setNegativeButton(android.R.string.no, null);
            builder.show();
        });

        Button open_debug = rootView.findViewById(R.id.open_debug);
        open_debug.setOnClickListener(view -> startActivity(new Intent(getActivity(), DebugActivity.class)));
        // At creation the button shows only when debugUnlocked is set or a debugger is attached.
        open_debug.setVisibility(MainActivity.debugUnlocked || android.os.Debug.isDebuggerConnected() ?
                View.VISIBLE : View.GONE);

        // The banner is looked up in the activity's layout, not this fragment's view, so each new
        // view replaces the banner's listener with one bound to its own debug button.
        ImageView tucsyLogo = getActivity().findViewById(R.id.tucsy_banner);
        tucsyLogo.setOnClickListener(view -> {
            // Seven taps toggle debugUnlocked and the debug button. bannerTaps is static on
            // MainActivity and resets to 0 at each toggle, so taps made on earlier views count
            // toward the same seven.
            if (!MainActivity.debugUnlocked) {
                MainActivity.bannerTaps++;
                if (MainActivity.bannerTaps >= 7) {
                    open_debug.setVisibility(View.VISIBLE);
                    MainActivity.bannerTaps = 0;
                    MainActivity.debugUnlocked = true;
                }
            } else {
                MainActivity.bannerTaps++;
                if (MainActivity.bannerTaps >= 7) {
                    open_debug.setVisibility(View.GONE);
                    MainActivity.bannerTaps = 0;
                    MainActivity.debugUnlocked = false;
                }
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView() is set only once onCreateView has returned, so the first status is drawn here.
        updateStatus();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
