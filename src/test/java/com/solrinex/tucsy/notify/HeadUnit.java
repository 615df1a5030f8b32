/*
 * Drives the phone app from the head unit's side in Robolectric tests. The constructor clears
 * static state left by earlier tests, waits until TCP port 9001 is free, writes preferences, binds
 * the notification listener and starts the connection service. open connects and pings until a
 * pong comes back. send writes length-prefixed UTF-8 frames, and poll reads typed frames, parsing
 * type-0 text into key=value maps queued for await. While a test waits, poll advances the main
 * looper in 20 ms steps and sends a ping after 5 s without sending. close tears all this down and
 * clears the static clients list and singletons, so the next test starts without them.
 */
package com.solrinex.tucsy.notify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import com.solrinex.tucsy.NetworkCommunicationsService;
import com.solrinex.tucsy.NotificationsListener;
import com.solrinex.tucsy.TestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.LocalSettings;

/**
 * The head unit of these tests: the connection service started by its intent (debug, no hotspot),
 * the notification listener bound as Android binds it, and a TCP client on port 9001 that speaks the
 * service's framing. While it waits for a message it runs the app's main looper.
 */
final class HeadUnit implements AutoCloseable {
    /**
     * The tests read started activities and services from this application's shadow, and
     * preferences from it.
     */
    final Application context = RuntimeEnvironment.getApplication();
    /**
     * Kept so close can destroy the service; it was created and started once with the debug
     * intent.
     */
    final ServiceController<NetworkCommunicationsService> service;
    final ServiceController<NotificationsListener> listenerController;
    /**
     * Tests extract this instance's shadow to add active notifications, and close calls
     * onListenerDisconnected on it.
     */
    final NotificationsListener listener;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    /**
     * Parsed text frames not yet claimed by await, in arrival order; await removes only the first
     * match.
     */
    private final List<Map<String, String>> received = new ArrayList<>();
    /**
     * Starts at construction and is reset by every send, so poll's keep-alive ping comes only
     * after 5 s with nothing written.
     */
    private long lastSent = System.currentTimeMillis();

    private HeadUnit() throws Exception {
        // Runs before anything is built, so the service and listener below never see an instance
        // made with an earlier test's application.
        forgetSingletons();
        // another program on this machine may hold the phone's fixed port for a while
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(200)) {
            // Binding and at once closing a ServerSocket shows the port is free; a failed bind is
            // retried every 200 ms and rethrown after 30 s.
            try (ServerSocket free = new ServerSocket(9001)) {
                // try-with-resources closes the probe before break leaves the loop, so the service
                // can bind the port itself.
                break;
            } catch (IOException busy) {
                if (System.currentTimeMillis() > end) throw busy;
            }
        }
        // Preferences are written before either component is created, so both find them already in
        // place.
        LocalSettings.apply(PreferenceManager.getDefaultSharedPreferences(context)); // discovery on this machine
        // commit writes synchronously, so the value is stored before the service starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("auto_enable_wifi_hotspot", false).commit();
        // The listener is created and bound before the service is started.
        listenerController = Robolectric.buildService(NotificationsListener.class).create();
        listenerController.bind();
        listener = listenerController.get();
        Intent start = new Intent(context, NetworkCommunicationsService.class).putExtra("debug", true);
        // create followed by startCommand with flags 0 and startId 1 delivers the start intent
        // once, as a system start would.
        service = Robolectric.buildService(NetworkCommunicationsService.class, start).create().startCommand(0, 1);
    }

    /** The service and the listener running, the head unit not yet connected. */
    static HeadUnit start() throws Exception {
        return new HeadUnit();
    }

    /**
     * Same as start, plus a connection that has already been answered with a pong.
     */
    static HeadUnit connect() throws Exception {
        HeadUnit headUnit = new HeadUnit();
        headUnit.open();
        return headUnit;
    }

    /**
     * Connects, and waits for the phone to answer a ping: until then the phone may not yet count
     * the head unit among its clients, or have its sender, and drops what it sends. The app's main
     * looper is not run meanwhile, so what the connection asked of the listener comes after.
     */
    void open() throws Exception {
        // Retries every 25 ms; after the attempt at i = 201 fails, about 5 s of sleeps in all, the
        // connect error is rethrown.
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket("127.0.0.1", 9001);
            } catch (IOException e) {
                if (i > 200) throw e;
                Thread.sleep(25);
            }
        }
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        // Up to 21 pings, each followed by a 1 s wait, before failing; messages read meanwhile
        // stay queued in received.
        for (int tries = 0; ; tries++) {
            send("ping");
            if (await("pong", 1000, false) != null) return;
            if (tries == 20) throw new AssertionError("no pong from the phone");
        }
    }

    /** One frame as the head unit writes it: length, then the UTF-8 text. */
    void send(String text) throws IOException {
        // The length is the byte count, not the char count: "ping" writes the int 4 and then 4
        // bytes. Frames written here have no type byte, while poll expects one before each
        // incoming frame.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
        lastSent = System.currentTimeMillis();
    }

    /** The first message received with the given command; the others stay for later. */
    Map<String, String> await(String command) throws Exception {
        // Waits up to 20 s and runs the app's looper meanwhile.
        Map<String, String> message = await(command, 20000, true);
        // null comes back only when the deadline passed.
        if (message == null) throw new AssertionError("no " + command + " from the phone");
        return message;
    }

    /**
     * Scans the queue before reading, so a reply that arrived while waiting for another command is
     * returned without another poll. The deadline is checked only between polls, so a wait can
     * overrun by one poll.
     */
    private Map<String, String> await(String command, long millis, boolean runApp) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            for (Map<String, String> message : received) {
                // A message with no command key never matches and stays queued.
                if (command.equals(message.get("command"))) {
                    // Returning right after the removal keeps the for-each from hitting a
                    // ConcurrentModificationException.
                    received.remove(message);
                    return message;
                }
            }
            // Checked after the scan, so a message already queued is returned even when millis is
            // 0.
            if (System.currentTimeMillis() > deadline) return null;
            poll(runApp);
        }
    }

    /** Runs the app until the condition holds. */
    void until(BooleanSupplier condition) throws Exception {
        // The condition is tested before each poll, so one that already holds returns without
        // running the looper.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("the phone never got there");
            // Runs the looper, so work posted to the main thread advances between checks; frames
            // read meanwhile queue up for a later await.
            poll(true);
        }
    }

    /** Runs the main looper a little, then reads one text frame if one is there. */
    private void poll(boolean runApp) throws Exception {
        // idleFor moves the paused main looper's clock 20 ms forward and runs what falls due.
        if (runApp) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        if (System.currentTimeMillis() - lastSent > 5000) send("ping");
        // The short timeout applies only to the first byte, so an idle socket costs about 20 ms
        // per poll instead of blocking.
        socket.setSoTimeout(20);
        int type;
        try {
            // A byte 0 to 255 is the frame type; -1 means end of stream.
            type = in.read();
        } catch (SocketTimeoutException e) {
            return;
        }
        if (type < 0) throw new IOException("closed by the phone");
        // Once a type byte has come, the rest of the frame is expected, so the wait is longer; a
        // timeout here is not caught and propagates out of poll.
        socket.setSoTimeout(5000);
        // DataInputStream reads the length as a 4-byte big-endian int, and readFully blocks until
        // the whole payload is in.
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        // Other frame types are still read in full, which keeps the stream aligned on frame
        // boundaries.
        if (type != 0) return;
        Map<String, String> message = new HashMap<>();
        // Splits at the first '=', so "data=a=b" gives data → "a=b". Pairs without '=' or with an
        // empty key are skipped, and a value can never hold ';'. For example, "command=pong;"
        // gives {command=pong}.
        for (String pair : new String(payload, StandardCharsets.UTF_8).split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) message.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        // When a key repeats in one frame, the later value has already replaced the earlier one.
        received.add(message);
    }

    /** Stops what connect started and forgets the static state it left. */
    @Override
    public void close() throws Exception {
        // The socket is null when start was used without open.
        if (socket != null) socket.close();
        service.destroy();
        listener.onListenerDisconnected();
        listenerController.destroy();
        // Runs what the destroy calls posted to the main looper before the static state is
        // cleared.
        shadowOf(Looper.getMainLooper()).idle();
        ((List<?>) field(NetworkCommunicationsService.class, "clients").get(null)).clear();
        // Cleared again here, so singletons this test made do not reach the next one.
        forgetSingletons();
        TestSupport.closeDatabases();
    }

    /** The app's singletons that other tests' services may have left with their own application. */
    private static void forgetSingletons() throws ReflectiveOperationException {
        // Each entry is "Class.field" in com.solrinex.tucsy: "CalendarManager.instance" sets
        // CalendarManager's static instance to null. Passing null as the target works only for
        // static fields.
        for (String singleton : new String[] {"PhoneActionHandler.instance", "CalendarManager.instance",
                "LocationService.lastLocation", "VoiceCommandHandler.patterns"}) {
            // The dot is escaped because split takes a regular expression.
            String[] owner = singleton.split("\\.");
            field(Class.forName("com.solrinex.tucsy." + owner[0]), owner[1]).set(null, null);
        }
        // SmsManager keeps its instances: one made under another test's shadows would keep them
        ((Map<?, ?>) field(SmsManager.class, "sSubInstances").get(null)).clear();
    }

    /** A static field of the app, made writable. */
    static Field field(Class<?> owner, String name) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared by the owner itself, not inherited ones;
        // setAccessible opens private fields for get and set.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
