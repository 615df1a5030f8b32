/*
 * Runs the OBD engine-data jobs end to end under Robolectric. An Elm327Emulator is attached at its
 * address, and NetworkCommunicationsService is built from the start intent the hotspot command
 * queues. Each OBD service is built from the start request the app queued for it. Readings are
 * observed in two ways: through TucsyHelpers.ConfirmDialogHelper's pending engine data, or over a
 * real TCP socket to the service, decoded as typed length-prefixed frames. Worker threads run on
 * wall-clock time, so the helpers advance the main looper in step with real sleeps. tearDown
 * undoes the socket, the car connection and the services in reverse order.
 */
package com.solrinex.tucsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrinex.tucsy.data.Trip2;
import com.solrinex.tucsy.data.TripDB;
import com.solrinex.tucsy.data.TripDao3;
import com.solrinex.tucsy.obd.io.ObdGatewayService;
import com.solrinex.tucsy.obd.io.ObdService2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import standin.Elm327Emulator;
import standin.LocalSettings;

/**
 * The engine-data jobs, each from its start: the OBD services started as the app starts them,
 * reading the ELM327 stand-in, publishing through the head-unit service.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineDataTest {
    private Application app;
    private SharedPreferences prefs;
    private Elm327Emulator adapter;
    /**
     * Every service built by the test, in start order, so tearDown can destroy them in reverse.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Set only by connectHeadUnit; non-null means tearDown must close it and wait for the service
     * to drop the client.
     */
    private Socket headUnit;
    /**
     * Set only when a test simulates the car's Bluetooth connection, so tearDown can send the
     * matching disconnect.
     */
    private BluetoothDevice car;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // LocalSettings.apply sets the shared preferences that each test then overrides.
        LocalSettings.apply(prefs);
        // These statics survive between tests, so they are cleared and any leftover pending engine
        // data is drained first.
        NetworkCommunicationsService.lastDpfNotifyKey = "";
        NetworkCommunicationsService.stopDetected = false;
        TucsyHelpers.ConfirmDialogHelper.takePendingEngineData();
    }

    @After
    public void tearDown() throws Exception {
        if (headUnit != null) {
            headUnit.close();
            // Waits up to 100 × 20 ms for the service's client list to empty, so the service is
            // not destroyed while it still handles the closed connection.
            for (int i = 0; i < 100 && !NetworkCommunicationsService.clients.isEmpty(); i++) runFor(20);
        }
        if (car != null) {
            // Sends the disconnect matching the connect delivered during the test, so
            // StatusReceiver's in-car state does not carry over.
            new StatusReceiver().onReceive(app, new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        }
        // Destroys in reverse so the OBD services go before the head-unit service they publish
        // through.
        for (int i = services.size() - 1; i >= 0; i--) {
            services.get(i).destroy();
        }
        if (adapter != null) adapter.close();
        TestSupport.closeDatabases();
    }

    @Test
    public void obdService2ReadsTheAdapterAndPublishesUntilStopped() throws Exception {
        // With the wait for a head-unit connection off, readings start at once; the 2.0 price is
        // what the cost check below multiplies.
        prefs.edit().putBoolean("services_wait_wince_connection", false).putString("fuel_price_euro_litre", "2.0").commit();
        adapter = Elm327Emulator.attach(Elm327Emulator.ADDRESS);
        startHeadUnitService(new Intent());
        ObdService2 obd = startNext(ObdService2.class);

        CommandMessage first = awaitStatus(m -> m.containsKey("VIN"), 10);
        assertEquals("connected", ObdService2.getState());
        // The emulated engine's rpm follows speed as 800 plus 25 per km/h, within 30 rpm; at 50
        // km/h that gives 2050, the figure the car status screen test expects.
        assertEquals(800 + 25 * first.getFloat("!Km/h"), first.getFloat("!rpm"), 30);
        assertEquals(8323, first.getFloat("!km"), 0.5);
        assertEquals("TMAJ3815AJJ438902", first.getString("VIN"));
        assertEquals("P2002 - Diesel particulate filter efficiency below threshold"
                + "&P0401 - Exhaust gas recirculation flow insufficient", first.getString("TROUBLE_CODES"));
        assertEquals(14.0, first.getDouble("CONTROL_MODULE_VOLTAGE"), 0);
        // the temperatures of the full pass come again ten seconds on
        CommandMessage later = awaitStatus(m -> m.containsKey("ENGINE_COOLANT_TEMP"), 12);
        assertTrue(later.getFloat("!TotalFuel-L") > 0);
        // The cost is price times litres, for example 2.0 × 0.01 L = 0.02.
        assertEquals(2.0 * later.getFloat("!TotalFuel-L"), later.getFloat("!FuelPrice-E"), 1e-6);

        TucsyHelpers.ObdServiceController.sendCommand(app, "stop");
        // sendCommand only queues a start request, so the test hands it to the running service
        // itself; start id 2 follows the initial 1.
        obd.onStartCommand(nextRequest(ObdService2.class), 0, 2);
        assertEquals("stopped", ObdService2.getState());
        // The first drain after 1.5 s removes any status published while stopping; none may appear
        // in the next second, proving the reading loop ended.
        runFor(1500);
        TucsyHelpers.ConfirmDialogHelper.takePendingEngineData();
        runFor(1000);
        assertNull(TucsyHelpers.ConfirmDialogHelper.takePendingEngineData());
    }

    @Test
    public void gatewayServiceRunsTheSameJobThroughItsQueue() throws Exception {
        // "standard" makes the app start ObdGatewayService instead of ObdService2.
        prefs.edit().putBoolean("services_wait_wince_connection", false).putString("obd_service_class", "standard").commit();
        adapter = Elm327Emulator.attach(Elm327Emulator.ADDRESS);
        startHeadUnitService(new Intent());
        ObdGatewayService obd = startNext(ObdGatewayService.class);
        assertEquals("connecting", ObdGatewayService.getConnectionState());
        // idleFor advances the main looper clock, which fires the delayed connect without a real 5
        // s wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // it connects 5 s after the start

        CommandMessage status = awaitStatus(m -> m.containsKey("!rpm") && m.containsKey("VIN"), 10);
        assertEquals("connected", ObdGatewayService.getConnectionState());
        assertEquals(8323, status.getFloat("!km"), 0.5);
        assertEquals("MIL is ON2 codes", status.getString("DTC_NUMBER"));
        assertEquals("TMAJ3815AJJ438902", status.getString("VIN"));
        // Any later status proves the queue keeps producing after a publish.
        awaitStatus(m -> true, 5); // the next batch, queued after the publish

        TucsyHelpers.ObdServiceController.sendCommand(app, "stop");
        obd.onStartCommand(nextRequest(ObdGatewayService.class), 0, 2);
        // The stop request must make the service stop itself and clear its running flag.
        assertTrue(shadowOf(obd).isStoppedBySelf());
        assertFalse(ObdGatewayService.isRunning());
    }

    @Test
    public void gatewayServiceRestartsAfterAnIoErrorButNotAfterAStop() throws Exception {
        // obd_error_restart turns on the restart-after-error path tested below.
        prefs.edit().putBoolean("services_wait_wince_connection", false).putString("obd_service_class", "standard")
                .putBoolean("obd_error_restart", true).commit();
        adapter = Elm327Emulator.attach(Elm327Emulator.ADDRESS);
        startHeadUnitService(new Intent());
        ObdGatewayService obd = startNext(ObdGatewayService.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitStatus(m -> m.containsKey("!rpm"), 10);

        // Unplugged: the service asks itself for a restart, keeps running and connects again
        adapter.close();
        // Closing the adapter breaks the service's reads, and the service must queue a request for
        // itself carrying a restart extra.
        Intent restart = nextRequest(ObdGatewayService.class);
        assertTrue(restart.hasExtra("restart"));
        obd.onStartCommand(restart, 0, 2);
        // Handed back, the restart request must not stop the service.
        assertFalse(shadowOf(obd).isStoppedBySelf());
        adapter = Elm327Emulator.attach(Elm327Emulator.ADDRESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Polls up to 100 × 100 ms until the service reconnects to the emulator reattached at the
        // same address.
        for (int i = 0; i < 100 && !ObdGatewayService.getConnectionState().equals("connected"); i++) runFor(100);
        assertEquals("connected", ObdGatewayService.getConnectionState());
        // Clears the queued starts so the next nextRequest sees only the stop and what follows it.
        shadowOf(app).clearStartedServices();

        // Stopped while a reply is awaited (the adapter answers under its own lock): the broken read asks for a stop
        synchronized (adapter) {
            // Holding the emulator's monitor blocks its "elm327" thread while it answers, so the
            // service is certainly mid-read; the loop waits up to 100 × 50 ms until that thread
            // shows BLOCKED.
            for (int i = 0; i < 100 && Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().equals("elm327") && t.getState() == Thread.State.BLOCKED); i++) {
                runFor(50);
            }
            TucsyHelpers.ObdServiceController.sendCommand(app, "stop");
            obd.onStartCommand(nextRequest(ObdGatewayService.class), 0, 3);
        }
        // Once the lock is released the broken read follows the stop, and the request it queues
        // must carry a stop extra, not a restart.
        assertTrue(nextRequest(ObdGatewayService.class).hasExtra("stop"));
    }

    @Test
    public void obdService2InDebugModeCountsAnUnpluggedAdapterAsConnected() throws Exception {
        // With the fallback off and the adapter closed, no adapter can be reached, so the
        // connected state asserted below has to come from debug mode.
        prefs.edit().putBoolean("obd_bluetooth_connect_fallback", false).commit();
        adapter = Elm327Emulator.attach(Elm327Emulator.ADDRESS);
        adapter.close();
        startHeadUnitService(new Intent());
        // The debug command is queued before the service is built, so the service picks it up as
        // it starts.
        TucsyHelpers.ObdServiceController.sendCommand(app, "debug");
        startNext(ObdService2.class);

        CommandMessage status = awaitStatus(m -> true, 10);
        assertEquals("connected", ObdService2.getState());
        assertTrue(ObdService2.isDebugMode());
        float simulated = status.getFloat("!Km/L"); // no readings: a simulated consumption
        assertTrue(simulated >= 7 && simulated <= 36);
    }

    @Test
    public void gatewayServiceInDebugModePublishesItsSampleWithoutBluetooth() throws Exception {
        prefs.edit().putString("obd_service_class", "standard").commit();
        adapter = Elm327Emulator.attach(Elm327Emulator.ADDRESS);
        adapter.close();
        // Bluetooth is switched off, so the sample must be published without any adapter
        // connection.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        startHeadUnitService(new Intent());
        TucsyHelpers.ObdServiceController.sendCommand(app, "debug");
        startNext(ObdGatewayService.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        CommandMessage status = awaitStatus(m -> m.containsKey("!rpm"), 10);
        assertEquals(1088, status.getInt("!rpm"));
        assertEquals("TMAJ3815AJJ438902", status.getString("VIN"));
        // An empty speed history shows that a simulated pass writes nothing to the stored trip.
        assertEquals("", prefs.getString("lastTripSpeedHistory", "")); // a simulation is not kept
    }

    @Test
    public void regenerationIsDetectedNotifiedAndMeasured() throws Exception {
        prefs.edit().putBoolean("services_wait_wince_connection", false).commit();
        adapter = Elm327Emulator.attach(Elm327Emulator.ADDRESS);
        // holdSpeed fixes the emulator's speed at 60 km/h, so readings stay steady while the
        // filter state changes.
        adapter.engine.holdSpeed = 60.0;
        BlockingQueue<CommandMessage> received = connectHeadUnit(startHeadUnitService(new Intent().putExtra("debug", true)));
        startNext(ObdService2.class);
        assertEquals("ok", awaitStatus(m -> m.containsKey("!dpf_status"), 10).getString("!dpf_status"));

        adapter.engine.soot = 1; // the filter is full: the car starts a regeneration
        CommandMessage regenerating = awaitStatus(m -> m.getString("!dpf_status").equals("regenerating"), 5);
        assertTrue(prefs.getBoolean("isRegenerating", false));
        // The start odometer stored in preferences must equal the km of the first status that
        // reported regenerating.
        assertEquals(regenerating.getFloat("!km"), prefs.getFloat("lastRegenerationStartKM", 0), 0.01);
        assertEquals("DPF - " + app.getString(R.string.regenerating), notificationTitle());
        // The head unit must also get a notify message over its socket, keyed DPF:REGENERATING.
        CommandMessage notify = awaitMessage(received, m -> m.getString("command").equals("notify"), 5);
        assertEquals("DPF:REGENERATING", notify.getString("key"));
        assertEquals("regenerating", notify.getString("media_status"));

        // The real 1.5 s pause gives the regeneration a measurable length, which the stored
        // lengthTime must at least equal.
        Thread.sleep(1500);
        adapter.engine.soot = 0; // burnt off: the regeneration ends
        awaitStatus(m -> m.getString("!dpf_status").equals("ok"), 5);
        assertFalse(prefs.getBoolean("isRegenerating", true));
        assertTrue(prefs.getLong("lastRegenerationLengthTime", 0) >= 1500);
        // At 60 km/h a few seconds add only about 0.05 km (60 × 3 / 3600), inside the 0.5
        // tolerance around 8323.
        assertEquals(8323, prefs.getFloat("lastRegenerationEndKM", 0), 0.5);
        assertEquals("DPF - " + app.getString(R.string.regeneration_finished), notificationTitle());
    }

    @Test
    public void engineStatusIsSavedAsTheCurrentTripWhileInTheCar() throws Exception {
        // The stored MAC is what makes the connected device count as the car.
        prefs.edit().putBoolean("services_wait_wince_connection", false).putString("tucson_bt_mac", "00:11:22:33:44:55").commit();
        adapter = Elm327Emulator.attach(Elm327Emulator.ADDRESS);
        car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The ACL connect is delivered straight to StatusReceiver, and both services are then
        // built from the requests it caused.
        new StatusReceiver().onReceive(app, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        startNext(NetworkCommunicationsService.class);
        startNext(ObdService2.class);

        // A status with fuel used above zero shows the trip has started accumulating before it is
        // read back.
        CommandMessage status = awaitStatus(m -> m.getFloat("!TotalFuel-L") > 0, 10);
        TripDao3 trips = TripDB.getInstance(app).tripDao();
        Trip2 trip = trips.getTrip(trips.getLastTripId());
        assertNotNull(trip);
        assertEquals(8323, trip.startTimestamp); // the odometer where the trip began
        assertTrue(trip.overallScore >= status.getFloat("!TotalFuel-L")); // the fuel used so far
    }

    @Test
    public void headUnitGetsEngineStatusWithTheObdStatusAndTheStatusScreenShowsIt() throws Exception {
        adapter = Elm327Emulator.attach(Elm327Emulator.ADDRESS);
        // launchApp builds whatever activity the launcher intent names, so the test follows the
        // manifest.
        AppCompatActivity activity = launchApp();
        BlockingQueue<CommandMessage> received = connectHeadUnit(startHeadUnitService(new Intent().putExtra("debug", true)));
        startNext(ObdService2.class); // asked for when the head unit connected

        // Here the status is taken from the socket frames the head unit receives, not from the
        // pending engine data.
        CommandMessage status = awaitMessage(received, m -> m.getString("command").equals("engine_status"), 10);
        assertTrue(status.getFloat("!rpm") >= 800);
        assertEquals("TMAJ3815AJJ438902", status.getString("VIN"));
        assertTrue(status.getBoolean("obd_connected"));
        assertEquals("connected", status.getString("obd_status"));
        // Gives the status screen 1.2 s of looper time to apply the update.
        runFor(1200);
        TextView obdStatus = activity.findViewById(R.id.obd_connection_status);
        assertEquals(app.getString(R.string.connected), obdStatus.getText().toString());
    }

    @Test
    public void carStatusScreenShowsTheLastEngineStatusOrNoObd() throws Exception {
        AppCompatActivity activity = launchApp();
        activity.findViewById(R.id.nav_car_status).performClick();
        runFor(1200);
        // Before any OBD data the screen must show the no-connection view and hide the engine
        // card.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_obd_connection).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.engine_card).getVisibility());

        prefs.edit().putBoolean("services_wait_wince_connection", false).commit();
        adapter = Elm327Emulator.attach(Elm327Emulator.ADDRESS);
        adapter.engine.holdSpeed = 50.0;
        startHeadUnitService(new Intent());
        startNext(ObdService2.class);
        // Polls up to 50 × 200 ms for the engine card to appear once data arrives.
        for (int i = 0; i < 50 && activity.findViewById(R.id.engine_card).getVisibility() != View.VISIBLE; i++) {
            runFor(200);
        }
        runFor(1200);
        assertEquals(View.GONE, activity.findViewById(R.id.no_obd_connection).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dpf_card).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trip_costs).getVisibility());
        // 800 + 25 × 50 km/h = 2050.
        assertEquals("2050", text(activity, R.id.engine_rpm));
        assertEquals("50 Km/h", text(activity, R.id.engine_speed));
        assertEquals("ok", text(activity, R.id.trip_dpf_status));
        assertEquals("25.1%", text(activity, R.id.trip_egr));
        assertEquals("14.0V", text(activity, R.id.module_voltage));
        assertTrue(text(activity, R.id.engine_coolant_temp).endsWith("C"));
        assertTrue(text(activity, R.id.fuel_cost).endsWith(" €"));
    }

    // --- the app's own starts, and the head unit ---

    /** Starts the head-unit service as the app does (its intent), and returns the started one. */
    private NetworkCommunicationsService startHeadUnitService(Intent extras) throws InterruptedException {
        // The hotspot start queues the head-unit service's start intent, which is taken off the
        // queue and merged with the test's extras.
        TucsyHelpers.WifiHotspotController.sendHotspotCommand(app, "start");
        Intent start = shadowOf(app).getNextStartedService();
        start.putExtras(extras);
        // Clearing the queue means later nextRequest calls see only requests made after this
        // start.
        shadowOf(app).clearStartedServices();
        ServiceController<NetworkCommunicationsService> controller =
                Robolectric.buildService(NetworkCommunicationsService.class, start).create().startCommand(0, 1);
        services.add(controller);
        // the startup data (regeneration figures) are loaded before readings come, as on a phone
        while (NetworkCommunicationsService.dataLoaderThread != null) Thread.sleep(10);
        return controller.get();
    }

    /** Creates and starts the service of the next start request the app made for it. */
    private <T extends Service> T startNext(Class<T> type) throws InterruptedException {
        // Start id 1; later hand-delivered requests use 2 and 3.
        ServiceController<T> controller = Robolectric.buildService(type, nextRequest(type)).create().startCommand(0, 1);
        services.add(controller);
        return controller.get();
    }

    /** The next intent the app sent to this service. */
    private Intent nextRequest(Class<? extends Service> type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Intent intent;
            // Requests for other services met while searching are dropped from the queue.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (type.getName().equals(intent.getComponent().getClassName())) return intent;
            }
            // Runs the looper 100 ms between rounds, for about 10 s in all, before failing.
            runFor(100);
        }
        throw new AssertionError(type.getSimpleName() + " was not asked for");
    }

    private BlockingQueue<CommandMessage> connectHeadUnit(NetworkCommunicationsService service) throws Exception {
        // Retries every 100 ms while the service opens its listening socket; the failure at i =
        // 51, the 52nd attempt, is rethrown.
        for (int i = 0; headUnit == null; i++) {
            try {
                headUnit = new Socket("127.0.0.1", 9001);
            } catch (IOException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
        BlockingQueue<CommandMessage> received = new LinkedBlockingQueue<>();
        DataInputStream in = new DataInputStream(headUnit.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    // Each frame is a type byte, a four-byte length and that many bytes. Non-text
                    // frames are read and dropped so the stream stays aligned.
                    byte type = in.readByte();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    if (type == NetworkCommunicationsService.messageTypeText) {
                        CommandMessage message = new CommandMessage();
                        message.parseSerialized(new String(data, StandardCharsets.UTF_8));
                        received.add(message);
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a read still blocked after the test does not keep the JVM alive; the loop
        // ends with an IOException when tearDown closes the socket.
        reader.setDaemon(true);
        reader.start();
        return received;
    }

    private AppCompatActivity launchApp() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends AppCompatActivity> launched =
                (Class<? extends AppCompatActivity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(launched, launch).setup().get();
    }

    // --- waiting, as the app runs on: the main looper in step with the clock ---

    private static void runFor(long millis) throws InterruptedException {
        // Sleeps and advances the main looper 20 ms at a time, so worker threads on wall-clock
        // time and main-looper handlers move forward together.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The next engine status handed to the screens that matches. */
    private static CommandMessage awaitStatus(Predicate<CommandMessage> matches, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Taking a status removes it, so a non-matching status is discarded and only newer
            // ones are tested.
            CommandMessage status = TucsyHelpers.ConfirmDialogHelper.takePendingEngineData();
            if (status != null && matches.test(status)) return status;
            runFor(50);
        }
        throw new AssertionError("no such engine status in " + seconds + " s");
    }

    private static CommandMessage awaitMessage(BlockingQueue<CommandMessage> received, Predicate<CommandMessage> matches, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            CommandMessage message = received.poll(50, TimeUnit.MILLISECONDS);
            if (message != null && matches.test(message)) return message;
            // Idles the looper between 50 ms polls so that main-thread work feeding the socket can
            // run.
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("the head unit got no such message in " + seconds + " s");
    }

    private String notificationTitle() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The regeneration notifications are read from id 10101, and the test fails if none is
        // posted there.
        Notification notification = shadowOf(manager).getNotification(10101);
        assertNotNull(notification);
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private static String text(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
