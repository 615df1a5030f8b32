package com.solrinex.tucsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.solrinex.tucsy.data.Trip2;
import com.solrinex.tucsy.data.TripDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import standin.CarWifi;
import standin.LocalSettings;

/** The head-unit link: the connection service started by its intents, and a socket client in the test as the head unit. */
@RunWith(RobolectricTestRunner.class)
public class HeadUnitLinkTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Built on the first start and reused for later starts, as Android creates a running service
     * only once.
     */
    private ServiceController<NetworkCommunicationsService> service;
    /**
     * The test's side of the link, playing the head unit; tearDown closes it if a test opened it.
     */
    private Socket headUnit;
    private DataOutputStream out;
    private DataInputStream in;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        LocalSettings.apply(prefs);
        // Another program on this machine may hold the phone's fixed port for a while.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            try (ServerSocket free = new ServerSocket(9001)) {
                break;
            } catch (IOException busy) {
                Thread.sleep(200);
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        if (headUnit != null) headUnit.close();
        if (service != null) {
            // Delivers a stop start before destroying, so the service runs its own stop path and
            // frees the port for the next test.
            service.withIntent(new Intent(app, NetworkCommunicationsService.class).putExtra("stop", true)).startCommand(0, 1);
            service.destroy();
        }
        // Static fields keep their values between tests in the same JVM, so each is reset here.
        NetworkCommunicationsService.clients.clear();
        NetworkCommunicationsService.currentCarKm = -1;
        StatusReceiver.callStatus = "idle";
        TestSupport.closeDatabases();
    }

    @Test
    public void statusButtonStartsTheServerWhichDiscoversServesAndStops() throws Exception {
        CarWifi.join(app);
        // Bound on loopback before the service starts, so the discovery announcement cannot be
        // missed; the 5 s timeout makes receive throw instead of hanging.
        try (DatagramSocket discovery = new DatagramSocket(9122, InetAddress.getLoopbackAddress())) {
            discovery.setSoTimeout(5000);
            TucsyHelpers.WifiHotspotController.sendHotspotCommand(app, "start", 60);
            runStartedService();
            assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            discovery.receive(packet);
            // The announcement is the ASCII text "conn" followed by the port the head unit must
            // connect to.
            assertEquals("conn9001", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII));
            // Connects to the address the announcement came from, as a head unit would.
            connect(packet.getAddress().getHostAddress());
        }
        send("ping");
        assertEquals("pong", receive("pong").getString("command"));

        TucsyHelpers.WifiHotspotController.sendHotspotCommand(app, "stop");
        runStartedService();
        assertFalse(NetworkCommunicationsService.isRunning());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // End of stream (-1) shows the phone closed the socket when the server stopped.
        assertEquals(-1, in.read());
    }

    @Test
    public void carBluetoothStartsAndStopsTheService() throws Exception {
        // The stored MAC marks this device as the car; only its connection should start the
        // service.
        prefs.edit().putString("tucson_bt_mac", "00:11:22:33:44:55").apply();
        BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        shadowOf(Looper.getMainLooper()).idle();
        // A device with another MAC starts nothing.
        assertNull(nextServiceIntent());

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        runStartedService();
        assertTrue(StatusReceiver.isTucsonConnected());
        connect("127.0.0.1");

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        runStartedService();
        assertFalse(StatusReceiver.isTucsonConnected());
        assertFalse(NetworkCommunicationsService.isRunning());
    }

    @Test
    public void givesUpAfterItsTimeoutWithoutAHeadUnit() throws Exception {
        // The timeout given here is 1, short enough to expire inside the 5 s polling window below.
        TucsyHelpers.WifiHotspotController.sendHotspotCommand(app, "start", 1);
        runStartedService();
        long end = System.currentTimeMillis() + 5000;
        Intent stop;
        while ((stop = nextServiceIntent()) == null && System.currentTimeMillis() < end) Thread.sleep(50);
        assertNotNull("the server asks the service to stop", stop);
        assertTrue(stop.hasExtra("stop"));
        // Delivers the stop as Android would, with start id 2 because this is the service's second
        // start.
        service.withIntent(stop).startCommand(0, 2);
        assertFalse(NetworkCommunicationsService.isRunning());
    }

    @Test
    public void sendsNothingOffTheCarNetworkUnlessStartedForDebug() throws Exception {
        TucsyHelpers.WifiHotspotController.sendHotspotCommand(app, "start", 60);
        runStartedService();
        connect("127.0.0.1");
        send("ping");
        // The car Wi-Fi was never joined, so no reply should arrive. The 1.5 s timeout is expected
        // to throw, and any byte that does arrive fails the test, reporting its frame type.
        headUnit.setSoTimeout(1500);
        try {
            fail("sent type " + in.read());
        } catch (SocketTimeoutException expected) {
        }
        // A second start with the debug extra reaches the same service through the reused
        // controller.
        app.startService(new Intent(app, NetworkCommunicationsService.class).putExtra("debug", true));
        runStartedService();
        send("ping");
        assertEquals("TRUE", receive("pong").getString("debug"));
    }

    @Test
    public void phoneClosesTheConnectionThatTheHeadUnitEnds() throws Exception {
        startAndConnect();
        send("ping");
        receive("pong");
        // Half-closes the test's side; the phone must answer by closing its side, seen as -1.
        headUnit.shutdownOutput();
        assertEquals(-1, in.read());
    }

    @Test
    public void messagesCarryTheCommonFieldsAndThePreferencesEvery30Seconds() throws Exception {
        // Sticky, so the service reads it whenever it builds a message. Level 40 of 100 while
        // charging is reported as -40.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        prefs.edit().putString("car_brand", "kia").apply();
        startAndConnect();
        NetworkCommunicationsService.currentCarKm = 12345;
        send("ping");
        CommandMessage pong = receive("pong");
        // The minus sign marks charging; the discharging 80 below comes through as plain 80.
        assertEquals(-40, pong.getInt("battery"));
        assertEquals("en", pong.getString("language"));
        assertEquals("stopped", pong.getString("obd_status"));
        assertEquals(12345, pong.getLong("currentCarKM"));
        assertEquals("idle", pong.getString("phone_status"));
        assertEquals("unknown", pong.getString("dpf_status"));
        assertTrue(pong.containsKey("signal"));
        assertEquals("kia", pong.getString("car_brand"));

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        send("ping");
        pong = receive("pong");
        assertEquals(80, pong.getInt("battery"));
        // The preferences, here car_brand, go out at most every 30 s, and the first pong already
        // carried them.
        assertFalse(pong.containsKey("car_brand"));
        // Moving the last send 31 s back passes the 30 s limit, so the next pong carries the
        // preferences again.
        NetworkCommunicationsService.lastPreferencesSent -= 31000;
        send("ping");
        assertEquals("kia", receive("pong").getString("car_brand"));

        assertTrue(NetworkCommunicationsService.sendToClients(app, NetworkCommunicationsService.messageTypeBinary, new byte[] {1, 2, 3}, null));
        // A binary frame is type byte 2, a 4-byte length of 3, then the three payload bytes, which
        // are read to drain the stream.
        assertEquals(2, in.read());
        assertEquals(3, in.readInt());
        in.readFully(new byte[3]);
    }

    @Test
    public void otherJobsCommandsGoToTheNotificationsListener() throws Exception {
        startAndConnect();
        send("command=dismiss;key=0|com.example|1|null|10001;");
        // Waiting for the pong gives the phone time to handle the dismiss frame sent before it.
        send("ping");
        receive("pong");
        Intent routed = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Keeps the last matching broadcast, because other broadcasts were sent during the
            // test.
            if ("udpmessage".equals(sent.getStringExtra("command"))) routed = sent;
        }
        assertNotNull(routed);
        assertEquals("com.solrinex.NOTIFICATION_LISTENER_SERVICE", routed.getAction());
        assertEquals("command=dismiss;key=0|com.example|1|null|10001;", routed.getStringExtra("message"));
        assertEquals("127.0.0.1", routed.getStringExtra("sender"));
    }

    @Test
    public void remindersFromTheHeadUnit() throws Exception {
        startAndConnect();
        NetworkCommunicationsService.currentCarKm = 50000;
        send("command=add_reminder;text=Tagliando €;expire_km=1000;");
        CommandMessage list = receive("reminders_list");
        assertEquals(1, list.getInt("count"));
        assertEquals("Tagliando €", list.getString("reminder_00_text"));
        // The due km is relative to the current km: 50000 + 1000 = 51000.
        assertEquals(51000, list.getLong("reminder_00_expire_km"));
        assertEquals(50000, list.getLong("reminder_00_insert_km"));
        long id = list.getLong("reminder_00_id");

        send("command=add_reminder;text=Wash;");
        list = receive("reminders_list");
        assertEquals(2, list.getInt("count"));
        // A reminder sent without due km or due date stores -1 for each.
        assertEquals("no due km", -1, list.getLong("reminder_01_expire_km"));
        assertEquals("no due date", -1, list.getLong("reminder_01_expire_timestamp"));

        send("command=mark_reminder;id=" + id + ";");
        // Marking negates the due km: 51000 becomes -51000.
        assertEquals(-51000, receive("reminders_list").getLong("reminder_00_expire_km"));
        send("command=delete_reminder;id=" + id + ";");
        // After deleting the first reminder, the remaining one is renumbered to index 00.
        assertEquals(1, receive("reminders_list").getInt("count"));
        send("command=get_reminders;");
        assertEquals("Wash", receive("reminders_list").getString("reminder_00_text"));
    }

    @Test
    public void fuelAndTripsFromTheHeadUnit() throws Exception {
        Trip2 trip = new Trip2();
        trip.tripId = 1700000000000L;
        trip.startTimestamp = 1000;
        trip.endTimestamp = 1042;
        trip.startKm = 1700000600000L;
        trip.startPlace = "Home";
        TripDB.getInstance(app).tripDao().insert(trip);
        startAndConnect();

        send("command=save_refuel;timestamp=1700000000000;litres=40.5;expense=70;price_per_litre=1.73;km=1042;brand=Shell;address=Via Roma 1;tank_fill=1;self=0;");
        CommandMessage fuels;
        long end = System.currentTimeMillis() + 5000;
        do {
            send("command=get_fuel_history;");
            fuels = receive("fuels_list");
        } while (fuels.getInt("count") == 0 && System.currentTimeMillis() < end);
        assertEquals(1, fuels.getInt("count"));
        assertEquals(40.5f, fuels.getFloat("00_litres"), 0);
        assertEquals(1042, fuels.getLong("00_km"));
        assertEquals("Via Roma 1", fuels.getString("00_address"));
        // Saving a refuel also stores its price as the default price preference, as a string.
        assertEquals("1.73", prefs.getString("fuel_price_euro_litre", ""));

        send("command=get_trip_info;");
        CommandMessage info = receive("trip_info");
        assertEquals(1700000000000L, info.getLong("!startTimestamp"));
        // 1042 - 1000 = 42, the difference between the stored trip's two end values.
        assertEquals(42, info.getLong("!endKM") - info.getLong("!startKM"));
        assertEquals("Home", info.getString("!startAddress"));
        send("command=delete_trip_info;trip_timestamp=1700000000000;");
        // The delete has no reply to wait for; asking for that trip afterwards returns no start
        // fields.
        send("command=get_trip_info;trip_timestamp=1700000000000;");
        assertFalse(receive("trip_info").containsKey("!startTimestamp"));
    }

    @Test
    public void backgroundsShortcutsAndPackagesFromTheHeadUnit() throws Exception {
        // Five bytes written as the custom main background; the reply must carry them back
        // Base64-encoded.
        byte[] image = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        try (FileOutputStream file = new FileOutputStream(new File(app.getFilesDir(), "main_background.jpg"))) {
            file.write(image);
        }
        // The reply repeats this stored "abc" rather than a hash of the file.
        prefs.edit().putString("main_background", "custom").putString("main_background_md5", "abc")
                .putStringSet("direct_music_apps", Collections.singleton(app.getPackageName())).apply();
        // Gives the package an icon, so the reply's icon field has something to encode.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable(Color.RED));
        startAndConnect();

        send("command=sync_backgrounds;main=true;screensaver=true;");
        CommandMessage backgrounds = receive("backgrounds");
        assertEquals("abc", backgrounds.getString("main_background_md5"));
        // Trimmed because only the encoded bytes are compared.
        assertEquals(Base64.encodeToString(image, Base64.NO_WRAP), backgrounds.getString("main_background_data").trim());
        // With no screensaver preference the hash comes back empty.
        assertEquals("", backgrounds.getString("screensaver_background_md5"));

        send("command=get_shortcut_packages;");
        CommandMessage shortcuts = receive("shortcut_packages");
        assertEquals(1, shortcuts.getInt("media_players_count"));
        assertEquals(app.getPackageName(), shortcuts.getString("mediaplayer_00.package"));
        assertFalse(shortcuts.getString("mediaplayer_00.icon").isEmpty());

        send("command=start_package;package=" + app.getPackageName() + ";");
        long end = System.currentTimeMillis() + 5000;
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) Thread.sleep(50);
        assertNotNull(started);
        // Launching this app's own package resolves to its main activity.
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void callStateGoesToTheHeadUnit() throws Exception {
        startAndConnect();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+39021234567");
        CommandMessage call = receive("phone_call");
        assertEquals("ringing", call.getString("status"));
        assertEquals("+39021234567", call.getString("number"));
        assertEquals("ringing", call.getString("phone_status"));
        // receive ignores frames for other commands, so it returns the first phone_call frame
        // after the ringing one, and that frame must say incoming.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "+39021234567");
        assertEquals("incoming", receive("phone_call").getString("status"));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+39021234567");
        assertEquals("end", receive("phone_call").getString("status"));
        send("ping");
        // The last call state stays in the common fields of later messages.
        assertEquals("end", receive("pong").getString("phone_status"));
    }

    @Test
    public void unansweredAndOutgoingCalls() throws Exception {
        startAndConnect();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "555");
        assertEquals("ringing", receive("phone_call").getString("status"));
        // Idle straight after ringing, with no offhook between, is reported as missed.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals("missed", receive("phone_call").getString("status"));

        // The outgoing-call broadcast with its number, sent before offhook, is what marks the call
        // as outgoing.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "777"));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "777");
        CommandMessage call = receive("phone_call");
        assertEquals("outgoing", call.getString("status"));
        assertEquals("777", call.getString("number"));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals("end", receive("phone_call").getString("status"));
    }

    private void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        // Idling the main looper runs the receivers before the test reads their frames.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Status screen's start, on the car's Wi-Fi, and the head unit connected. */
    private void startAndConnect() throws Exception {
        CarWifi.join(app);
        TucsyHelpers.WifiHotspotController.sendHotspotCommand(app, "start", 60);
        runStartedService();
        connect("127.0.0.1");
    }

    /** The next start of the connection service that the app asked for; other services' starts are passed over. */
    private Intent nextServiceIntent() {
        // Idles first, so broadcasts still queued have asked for their service starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Starts of other services are consumed and dropped while searching.
            if (NetworkCommunicationsService.class.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        return null;
    }

    /** Delivers the next start to the service, as Android does: created once, then onStartCommand. */
    private void runStartedService() {
        Intent intent = nextServiceIntent();
        assertNotNull("the connection service was started", intent);
        // Created only on the first start; the start id is always 1 here.
        if (service == null) service = Robolectric.buildService(NetworkCommunicationsService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
    }

    private void connect(String host) throws Exception {
        // One 5 s deadline covers both waiting for the server and the connect retries below.
        long end = System.currentTimeMillis() + 5000;
        while (!NetworkCommunicationsService.isRunning() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue("the service's server listens on 9001", NetworkCommunicationsService.isRunning());
        while (true) {
            try {
                headUnit = new Socket(host, 9001);
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(50);
            }
        }
        // Each later read throws after 5 s rather than blocking the test.
        headUnit.setSoTimeout(5000);
        out = new DataOutputStream(headUnit.getOutputStream());
        in = new DataInputStream(headUnit.getInputStream());
        end = System.currentTimeMillis() + 5000;
        while (NetworkCommunicationsService.clients.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    /** One frame to the phone: 4-byte length, then the UTF-8 text. */
    private void send(String text) throws IOException {
        // The length counts bytes, not characters: "Tagliando €" is 11 characters but 13 bytes,
        // since "€" takes 3 bytes.
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    /** Reads the phone's frames (type byte, 4-byte length, text) up to the first message with this command. */
    private CommandMessage receive(String command) throws IOException {
        while (true) {
            // Idles before each frame, so work the service posts to the main thread gets to send
            // its messages.
            shadowOf(Looper.getMainLooper()).idle();
            // A binary frame here fails the test instead of being skipped.
            assertEquals("text frame", NetworkCommunicationsService.messageTypeText, in.readByte());
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            CommandMessage message = new CommandMessage();
            message.parseSerialized(new String(data, StandardCharsets.UTF_8));
            // Frames for other commands are dropped. If the awaited one never comes, the socket
            // timeout ends the wait with an exception.
            if (message.getString("command").equals(command)) return message;
        }
    }
}
