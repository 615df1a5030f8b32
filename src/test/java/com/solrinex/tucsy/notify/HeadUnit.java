package com.solrinex.tucsy.notify;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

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
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The head unit of these tests: the connection service started by its intent (debug, no hotspot),
 * the notification listener bound as Android binds it, and a TCP client on port 9001 that speaks the
 * service's framing. While it waits for a message it runs the app's main looper.
 */
final class HeadUnit implements AutoCloseable {
    final Context context = RuntimeEnvironment.getApplication();
    final ServiceController<NetworkCommunicationsService> service;
    final ServiceController<NotificationsListener> listenerController;
    final NotificationsListener listener;
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private long lastSent = System.currentTimeMillis();

    private HeadUnit() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("auto_enable_wifi_hotspot", false).commit();
        listenerController = Robolectric.buildService(NotificationsListener.class).create();
        listenerController.bind();
        listener = listenerController.get();
        Intent start = new Intent(context, NetworkCommunicationsService.class).putExtra("debug", true);
        service = Robolectric.buildService(NetworkCommunicationsService.class, start).create().startCommand(0, 1);
        Socket connected = null;
        for (int i = 0; connected == null; i++) {
            try {
                connected = new Socket("127.0.0.1", 9001);
            } catch (IOException e) {
                if (i > 200) throw e;
                Thread.sleep(25);
            }
        }
        socket = connected;
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    /** Starts the service and the listener, and connects. */
    static HeadUnit connect() throws Exception {
        return new HeadUnit();
    }

    /** One frame as the head unit writes it: length, then the UTF-8 text. */
    void send(String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
        lastSent = System.currentTimeMillis();
    }

    /** The next text message whose command is the given one; earlier ones are skipped. */
    Map<String, String> await(String command) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            Map<String, String> message = poll();
            if (message != null && command.equals(message.get("command"))) return message;
        }
        throw new AssertionError("no " + command + " from the phone");
    }

    /** Every message of the given command that arrives within the given time. */
    List<Map<String, String>> collect(String command, long millis) throws Exception {
        List<Map<String, String>> found = new ArrayList<>();
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            Map<String, String> message = poll();
            if (message != null && command.equals(message.get("command"))) found.add(message);
        }
        return found;
    }

    /** Runs the main looper a little, then reads one text frame if one is there. */
    private Map<String, String> poll() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        if (System.currentTimeMillis() - lastSent > 5000) send("ping");
        socket.setSoTimeout(20);
        int type;
        try {
            type = in.read();
        } catch (SocketTimeoutException e) {
            return null;
        }
        if (type < 0) throw new IOException("closed by the phone");
        socket.setSoTimeout(5000);
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        if (type != 0) return null;
        Map<String, String> message = new HashMap<>();
        for (String pair : new String(payload, StandardCharsets.UTF_8).split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) message.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return message;
    }

    /** Stops what connect started and forgets the static state it left. */
    @Override
    public void close() throws Exception {
        socket.close();
        service.destroy();
        listener.onListenerDisconnected();
        listenerController.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        forget(NetworkCommunicationsService.class, "clients", null);
        forget(Class.forName("com.solrinex.tucsy.PhoneActionHandler"), "instance", null);
        forget(Class.forName("com.solrinex.tucsy.CalendarManager"), "instance", null);
        TestSupport.closeDatabases();
    }

    static void forget(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        if (name.equals("clients")) {
            ((List<?>) field.get(null)).clear();
        } else {
            field.set(null, value);
        }
    }
}
