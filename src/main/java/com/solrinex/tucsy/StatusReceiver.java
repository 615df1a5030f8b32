/*
 * Reacts to Bluetooth, audio and telephony broadcasts in two ways: it tracks whether the devices
 * saved as tucson_bt_mac and obd2_bt_mac are linked, and it follows a phone call through ringing,
 * pick-up and hang-up. onReceive maps each broadcast action to a local code and dispatches on it.
 * Device links go through handleBluetoothDevice, which starts or stops the Wi-Fi hotspot for the
 * Tucson address. Call-state broadcasts go through onPhoneStateChanged, which sends one phone_call
 * message per transition via sendPhoneCall. All state lives in static fields, so it carries over
 * from one broadcast to the next.
 */
package com.solrinex.tucsy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.Date;

public class StatusReceiver extends BroadcastReceiver {
    /**
     * Set only by handleBluetoothDevice and handleBluetoothDisconnected, and read through
     * isTucsonConnected.
     */
    private static boolean tucsonConnected;
    private static boolean obd2Connected;

    /**
     * Holds the last status sent by sendPhoneCall ("ringing", "outgoing", "incoming", "missed" or
     * "end"), and "idle" before any call.
     */
    static String callStatus = "idle";
    /**
     * Set at ringing and at pick-up and never cleared, so an "end" message carries the start of
     * the call that just ended and a "missed" one carries the ring time.
     */
    static private Date callStart = null;
    /**
     * Filled by the outgoing-call broadcast, by an offhook broadcast that carries a number, and by
     * ringing; every phone_call message sends it as "number".
     */
    static private String callNumber = null;
    static private boolean incoming = false;
    /**
     * Holds the state of the last handled transition; onPhoneStateChanged compares against it and
     * updates it last.
     */
    static private int lastCallState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Looked up from callNumber at ringing or pick-up; while it is null, messages carry no id,
     * name or picture.
     */
    static private PhoneActionHandler.ContactEntry contact;

    public static boolean isTucsonConnected() {
        return tucsonConnected;
    }

    public static boolean isObd2Connected() {
        return obd2Connected;
    }

    /**
     * Read from the sticky battery broadcast: charging or full counts as charging.
     */
    static boolean isCharging(Context context) {
        // A null receiver makes this call return the current sticky battery intent without
        // registering anything, and the result is null if no such broadcast exists yet.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            return false;
        }
        // A missing status extra reads as -1 and counts as not charging.
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every branch below reads extras, so a broadcast without any is logged and dropped here.
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            AppLogger.warning(context, "StatusReceiver", "Bundle is null. Doing nothing.");
            return;
        }

        final int ACTION_TEST=0;
        final int ACTION_BT_CONNECTED=1;
        final int ACTION_BT_DISCONNECTED=2;
        final int ACTION_BT_AUDIO=3;
        final int ACTION_BT_STATE_CHANGED=4;
        final int ACTION_NEW_OUTGOING_CALL=5;

        String action = intent.getAction();
        // Any action not listed keeps -1 and falls to the default branch, which treats the
        // broadcast as a phone state change.
        int actionType = -1;
        switch (action) {
            case "com.solrinex.tucsy.TEST_ACTION_RECEIVE":
                actionType = ACTION_TEST;
                break;
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                actionType = ACTION_BT_CONNECTED;
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                actionType = ACTION_BT_DISCONNECTED;
                break;
            case AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED:
                actionType = ACTION_BT_AUDIO;
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                actionType = ACTION_BT_STATE_CHANGED;
                break;
            case Intent.ACTION_NEW_OUTGOING_CALL:
                actionType = ACTION_NEW_OUTGOING_CALL;
                break;
        }

        switch (actionType) {
            case ACTION_NEW_OUTGOING_CALL:
                callNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
                AppLogger.info(context, "StatusReceiver", "New outgoing call - " + callNumber);
                break;
            case ACTION_BT_STATE_CHANGED:
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // Both the turning-off and the off state mark the Tucson link down, so one adapter
                // shutdown can run handleBluetoothDisconnected twice; the second run only repeats
                // the flag, the log and a hotspot stop.
                if (adapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) {
                    handleBluetoothDisconnected(context);
                } else if (adapter.getState() == BluetoothAdapter.STATE_OFF) {
                    handleBluetoothDisconnected(context);
                }
                break;
            case ACTION_BT_AUDIO:
                logScoState(bundle, context);
                break;
            case ACTION_BT_CONNECTED: {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                handleBluetoothDevice(context, true, device.getAddress());
                break;
            }
            case ACTION_BT_DISCONNECTED: {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                handleBluetoothDevice(context, false, device.getAddress());
                break;
            }
            case ACTION_TEST:
                // The test action goes through the Tucson branch under the address "debug_tuc",
                // which handleBluetoothDevice accepts next to the saved address; a status of
                // "connect" connects, and any other value disconnects.
                handleBluetoothDevice(context, intent.getStringExtra("status").equals("connect"), "debug_tuc");
                break;
            default:
                AppLogger.info(context, "StatusReceiver", "Action: " + action);
                // Idle stays the state when EXTRA_STATE matches none of the three values below.
                int state = TelephonyManager.CALL_STATE_IDLE;
                String extra_state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                if(extra_state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    AppLogger.info(context, "StatusReceiver", "Call state idle - Saved number:" + callNumber + " - number:" + number);
                    state = TelephonyManager.CALL_STATE_IDLE;
                } else if(extra_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    // An offhook without a number returns before onPhoneStateChanged, so
                    // lastCallState does not move and the later offhook that carries the number is
                    // the one handled.
                    if (number == null) {
                        AppLogger.info(context, "StatusReceiver", "Call state offhook - first notification with null number");
                        return;
                    }
                    // Storing the number first makes callNumber equal the argument in
                    // onPhoneStateChanged, so a second offhook while already offhook is dropped by
                    // its duplicate check.
                    callNumber = number;
                    AppLogger.info(context, "StatusReceiver", "Call state offhook - Saved number:" + callNumber + " - number:" + number);
                    state = TelephonyManager.CALL_STATE_OFFHOOK;
                } else if(extra_state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    AppLogger.info(context, "StatusReceiver", "Call state ringing - Saved number:" + callNumber + " - number:" + number);
                    state = TelephonyManager.CALL_STATE_RINGING;
                }
                onPhoneStateChanged(context, state, number);
        }
    }

    /**
     * Runs for a Tucson link drop and for the adapter turning off; the hotspot stop is sent only
     * while NetworkCommunicationsService reports that it is running.
     */
    private void handleBluetoothDisconnected(Context context) {
        tucsonConnected = false;
        AppLogger.info(context, "StatusReceiver", "Tucson disconnected!!!!");
        if (NetworkCommunicationsService.isRunning()) {
            TucsyHelpers.WifiHotspotController.sendHotspotCommand(context, "stop");
        }
    }

    /**
     * The address is compared with the saved MACs, and an unset preference reads as "", which a
     * device address does not equal. The Tucson check comes first, so if both preferences hold the
     * same address only that branch runs. Any other address is ignored.
     */
    private void handleBluetoothDevice(Context context, boolean connected, String address) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String tuc_mac = sharedPref.getString("tucson_bt_mac", "");
        String obd2_mac = sharedPref.getString("obd2_bt_mac", "");
        if(address.equals(tuc_mac) || address.equals("debug_tuc")) {
            if (connected) {
                tucsonConnected = true;
                AppLogger.info(context, "StatusReceiver", "Tucson connected!!!!");
                TucsyHelpers.WifiHotspotController.sendHotspotCommand(context, "start");
            } else {
                handleBluetoothDisconnected(context);
            }
        } else if(address.equals(obd2_mac)) {
            if (connected) {
                obd2Connected = true;
                AppLogger.info(context, "StatusReceiver", "OBD2 connected!!!!");
            } else {
                obd2Connected = false;
                AppLogger.info(context, "StatusReceiver", "OBD2 disconnected!");
            }
        }
    }

    /**
     * Only logs the transition; the SCO state is neither stored nor acted on here.
     */
    private void logScoState(Bundle bundle, Context context) {
        int previousState = bundle.getInt(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE);
        int currentState = bundle.getInt(AudioManager.EXTRA_SCO_AUDIO_STATE);

        AppLogger.info(context, "StatusReceiver", "SCO state = " + scoStateName(previousState) + " -> " + scoStateName(currentState));
    }

    /**
     * Each message carries command, status, number and start_time. start_time is 0 until a call
     * has started and otherwise holds callStart in epoch milliseconds. callStatus changes before
     * the broadcast goes out.
     */
    private void sendPhoneCall(Context context, String status) {
        CommandMessage cm = new CommandMessage();
        cm.putString("command", "phone_call");
        cm.putString("status", status);
        cm.putString("number", callNumber);
        if (callStart == null) {
            cm.putInt("start_time", 0);
        } else {
            cm.putLong("start_time", callStart.getTime());
        }
        if (contact != null) {
            cm.putString("id", contact.id);
            cm.putString("name", contact.name);
            cm.putString("picture", contact.photo);
        }
        callStatus = status;
        NetworkCommunicationsService.broadcastMessage(context, cm);
    }

    /**
     * Two nulls count as equal, and a null never equals a non-null.
     */
    boolean equalsNullSafe(String a, String b) {
        if (a != null && b != null) {
            return a.equals(b);
        }
        return a == null && b == null;
    }

    ///////////////////////////
    ////  CALL LISTENER   /////
    ///////////////////////////

    //Listener for calls...
    public void onPhoneStateChanged(Context context, final int state, final String incomingNumberArg) {

        // A repeated idle, or a repeated notification with the same state and number, is dropped,
        // so each transition is broadcast once.
        if (lastCallState == state && (state == TelephonyManager.CALL_STATE_IDLE || equalsNullSafe(callNumber, incomingNumberArg))) {
            return;
        }

        // Example: a ringing from "555" followed by a repeated ringing from "555" finds
        // lastCallState RINGING and callNumber equal to the argument, so the repeat is dropped
        // above. A ringing followed by idle reaches the IDLE case with lastCallState still RINGING
        // and sends "missed".
        switch (state) {

            case TelephonyManager.CALL_STATE_IDLE:
                // Idle right after ringing means the call was never picked up; any other way into
                // idle sends "end", whether the call was incoming or outgoing.
                if (lastCallState == TelephonyManager.CALL_STATE_RINGING) {
                    sendPhoneCall(context, "missed");
                } else if (incoming){
                    // End incoming call
                    sendPhoneCall(context, "end");
                } else {
                    // End outgoing call
                    sendPhoneCall(context, "end");
                }
                break;

            case TelephonyManager.CALL_STATE_RINGING:
                incoming = true;
                callStart = new Date();
                callNumber = incomingNumberArg;
                contact = PhoneActionHandler.findContactByNumber(callNumber);
                sendPhoneCall(context, "ringing");
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                //Transition of ringing->offhook is the pickup of an incoming call
                if (lastCallState != TelephonyManager.CALL_STATE_RINGING) {
                    //Outgoing call
                    incoming = false;
                    // An outgoing pick-up uses the number saved by the outgoing-call broadcast or
                    // the one onReceive took from the offhook extra.
                    callStart = new Date();
                    contact = PhoneActionHandler.findContactByNumber(callNumber);
                    sendPhoneCall(context, "outgoing");
                } else {
                    incoming = true;
                    // Accepted incoming call
                    callStart = new Date();
                    contact = PhoneActionHandler.findContactByNumber(callNumber);
                    sendPhoneCall(context, "incoming");
                }
                break;
        }

        // This update comes after the switch, so every check above compares against the previous
        // state.
        lastCallState = state;
    }

    /**
     * Turns an SCO audio state code into log text; any unlisted code gives the default text.
     */
    String scoStateName(int state) {
        switch (state) {
            case AudioManager.SCO_AUDIO_STATE_ERROR: return "error";
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED: return "disconnected";
            case AudioManager.SCO_AUDIO_STATE_CONNECTED: return "connected";
            case AudioManager.SCO_AUDIO_STATE_CONNECTING: return "connecting";
            default: return "unkwnown";
        }
    }
}
