/*
 * Runs the app under Robolectric's main looper and plays the phone's surroundings. The constructor
 * prepares the local web server, settings, permissions, GPS and battery; moveTo pushes GPS fixes;
 * and connectHeadUnit opens a real TCP connection to NetworkCommunicationsService, with a reader
 * thread filling received. Every wait (await, awaitFrame, awaitMessage) goes through idle, which
 * advances the looper clock in small steps and then creates, starts and destroys the services the
 * app asked for, so the app's service starts take effect only while the rig idles. close stops
 * everything and resets the static fields the services leave behind.
 */
package com.solrinex.tucsy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;
import java.util.function.Supplier;

import standin.LocalSettings;
import standin.WebStandIn;

/**
 * What the map tests share: the web stand-in with the settings pointing at it, the phone's location
 * (LocationManager's shadow), the app's own services created from the intents the app sends (as
 * Android does), and the head unit as a socket client of NetworkCommunicationsService.
 */
final class MapTestRig implements AutoCloseable {
    final Application app = RuntimeEnvironment.getApplication();
    private final HttpServer web;
    /**
     * Only these service classes are created from the app's start intents; starts of other classes
     * are dropped.
     */
    private final List<Class<? extends Service>> run;
    /**
     * One controller per created service class, kept until the service stops itself, is stopped,
     * or the rig closes.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Filled by the reader thread and drained by awaitFrame, so frames not matched while waiting
     * are lost.
     */
    final LinkedBlockingQueue<TestHeadUnit.Frame> received = new LinkedBlockingQueue<>();
    private Socket socket;
    private DataOutputStream out;

    /** The services in run are created when the app starts them; other starts are dropped. */
    @SafeVarargs
    MapTestRig(Class<? extends Service>... run) throws IOException {
        this.run = List.of(run);
        // WebStandIn listens on a free port and serves files from stubs/data; webBase must be set
        // before apply so that the preferences point at it.
        web = WebStandIn.start(0, new File("stubs/data"));
        LocalSettings.webBase = WebStandIn.baseUrl(web);
        LocalSettings.apply(PreferenceManager.getDefaultSharedPreferences(app));
        // Location permissions and an enabled GPS provider let LocationService request updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The battery intent is sticky, so a receiver registered later still gets level 80 of
        // scale 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
    }

    /**
     * The phone's GPS reports this place, heading north-east at 50 km/h, 10 s after the last one
     * (LocationService asks for no more than one fix in 10 s).
     */
    void moveTo(double latitude, double longitude) {
        // The looper clock moves 10 s before each fix, so consecutive fixes are 10 s apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        // 13.9 m/s times 3.6 is about 50 km/h.
        location.setSpeed(13.9f);
        location.setBearing(45);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
        // A short idle lets the location listeners run and any services they start be created.
        idle(Duration.ofMillis(50));
    }

    /**
     * Starts the connection service as DebugActivity does and connects the head unit to it. The
     * service's port is fixed: while another test run on this machine holds it, this waits.
     */
    void connectHeadUnit() throws Exception {
        // Up to 300 rounds, each ending in a one-second sleep, so the rig waits about five minutes
        // before failing.
        for (int attempt = 0; socket == null; attempt++) {
            if (attempt == 300) {
                throw new AssertionError("Port 9001 stays taken");
            }
            // Binding the port succeeds only when it is free; it is closed at once so that the
            // service can bind it.
            try (java.net.ServerSocket probe = new java.net.ServerSocket(9001)) {
                probe.close();
                app.startService(new Intent(app, NetworkCommunicationsService.class).putExtra("debug", true));
                idle(Duration.ofMillis(20));
                // Waits up to 3 s of the looper clock while the service exists but is not yet
                // running, and stops waiting early if the service has been dropped.
                long end = SystemClock.uptimeMillis() + 3000;
                while (!NetworkCommunicationsService.isRunning() && service(NetworkCommunicationsService.class) != null
                        && SystemClock.uptimeMillis() < end) {
                    idle(Duration.ofMillis(20));
                }
                if (NetworkCommunicationsService.isRunning()) {
                    socket = new Socket("127.0.0.1", 9001);
                    break;
                }
            } catch (IOException busy) {
                // taken meanwhile
            }
            // After a failed round, the service is stopped so that the next round starts it fresh.
            if (service(NetworkCommunicationsService.class) != null) {
                app.startService(new Intent(app, NetworkCommunicationsService.class).putExtra("stop", true));
                idle(Duration.ofMillis(100));
            }
            Thread.sleep(1000);
        }
        out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // Reads frames of one unsigned type byte, a big-endian 4-byte length and the data, so a
        // text frame of 12 bytes arrives as type 0, then 12, then those bytes; the loop ends when
        // the socket closes.
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    int type = in.readUnsignedByte();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    received.add(new TestHeadUnit.Frame(type, data));
                }
            } catch (IOException e) {
                // closed
            }
        });
        // As a daemon, a reader left blocked on the socket does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Returns only once the service counts the head unit as connected.
        await(NetworkCommunicationsService::isConnected, 5000);
    }

    /** The head unit sends a command ("key=value;..."). */
    void send(String command) throws IOException {
        // Commands are framed as a byte length followed by UTF-8 bytes, with no type byte, so "é"
        // counts as 2 bytes.
        byte[] data = command.getBytes(StandardCharsets.UTF_8);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    /** The next text message with this command that the head unit gets. */
    CommandMessage awaitMessage(String command, long millis) {
        // Type 0 frames are text; other commands seen while waiting are consumed and lost.
        TestHeadUnit.Frame frame = awaitFrame(f -> f.type == 0 && command.equals(f.text().getString("command")), millis);
        return frame.text();
    }

    TestHeadUnit.Frame awaitFrame(Predicate<TestHeadUnit.Frame> wanted, long millis) {
        return await(() -> {
            TestHeadUnit.Frame frame;
            // Drains everything received so far on each try, returning the first match and
            // discarding the frames before it.
            while ((frame = received.poll()) != null) {
                if (wanted.test(frame)) {
                    return frame;
                }
            }
            return null;
        }, millis);
    }

    /** Runs the app (main looper with its clock, service starts) until the condition holds. */
    <T> T await(Supplier<T> condition, long millis) {
        // The deadline is on the wall clock, while idle advances the looper clock, so a 5000 ms
        // wait may cover more or less looper time.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            T value = condition.get();
            // null and Boolean.FALSE mean "not yet"; any other value, such as TRUE or an object,
            // ends the wait and is returned.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            idle(Duration.ofMillis(20));
        }
    }

    /** Runs the main looper for this long of its clock, starting and stopping services meanwhile. */
    void idle(Duration duration) {
        // The loop runs at least once even for a zero duration; idle of 20 ms takes two 10 ms
        // steps, each after 5 ms of real sleep.
        long end = SystemClock.uptimeMillis() + duration.toMillis();
        do {
            try {
                // The real sleep lets the socket server and reader threads, which run outside the
                // looper, make progress.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            startServices();
        } while (SystemClock.uptimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        // null when the class was never created or has already been destroyed.
        return controller == null ? null : (T) controller.get();
    }

    /**
     * A single counter for all services, raised on every delivered start.
     */
    private int startId;

    private void startServices() {
        Intent intent;
        // Drains the app's recorded service starts; the first start of a class creates its
        // controller, and every start is then delivered with the next startId.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = serviceClass(intent);
            if (type == null) {
                continue;
            }
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        // Iterates over a copy of the keys because services that stopped themselves are removed
        // inside the loop and destroyed.
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            ServiceController<? extends Service> controller = services.get(type);
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                services.remove(type);
                controller.destroy();
            }
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            // A stop for a class that was never created finds no controller and does nothing.
            ServiceController<? extends Service> controller = services.remove(serviceClass(intent));
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    private Class<? extends Service> serviceClass(Intent intent) {
        for (Class<? extends Service> type : run) {
            // Only intents that name a component are matched, by class name; implicit intents give
            // null.
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return type;
            }
        }
        return null;
    }

    /** Stops the services and the head unit, and clears the static state they leave behind. */
    @Override
    public void close() throws Exception {
        try {
            // The network service is first asked to stop as the app would ask it, before the
            // forced teardown below.
            if (services.containsKey(NetworkCommunicationsService.class)) {
                app.startService(new Intent(app, NetworkCommunicationsService.class).putExtra("stop", true));
                idle(Duration.ofMillis(100));
            }
        } finally {
            // whatever failed, the app's port is freed for the next test
            if (socket != null) {
                socket.close();
            }
            // The service's static server socket is closed and cleared so that port 9001 is free
            // for the next test's probe.
            java.net.ServerSocket server = NetworkCommunicationsService.serverSocket;
            NetworkCommunicationsService.serverSocket = null;
            if (server != null) {
                server.close();
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                // A destroy that fails is ignored so that the rest of the cleanup still runs.
                try {
                    controller.destroy();
                } catch (RuntimeException e) {
                    // already failing
                }
            }
            services.clear();
            web.stop(0);
            // These fields are static and outlive the test; resetting them means the next test
            // starts with no instance, unpaused, with no frame time and with no location or fuel
            // state.
            MapBoxHandlerService.instance = null;
            MapBoxHandlerService.paused = false;
            MapBoxHandlerService.lastFrameTime = 0;
            // LocationService's fields are private, so they are set through reflection, with a
            // null target for static fields.
            for (String name : new String[] {"instance", "lastLocation", "fuelStopLocation", "fuelStation"}) {
                Field field = LocationService.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            Field instance = NetworkCommunicationsService.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            // Clears the service's static client list and the databases so that no connection or
            // stored row reaches the next test.
            NetworkCommunicationsService.clients.clear();
            TestSupport.closeDatabases();
        }
    }
}
