/*
 * Opens a connected session for link-service tests. connect starts the service, waits for its
 * listening socket, opens a client socket and retries pings until a pong proves the link works
 * both ways. The test then reads with next, next(command) or nextBinary, writes with send, and
 * close tears everything down. The two directions use different framings: the phone's frames start
 * with a type byte, the client's do not.
 */
package com.solrinex.tucsy;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import standin.LocalSettings;

/**
 * The head unit in the tests: starts the phone's link service by its intent ("debug" lets its
 * messages out without a hotspot) and talks to it as a TCP client on port 9001, in its framing,
 * with a keep-alive ping every 5 s as a head unit sends. While it waits for a message it runs the
 * app's main looper.
 */
final class TestHeadUnit implements Closeable {
    /**
     * The service built by connect; close destroys it.
     */
    final NetworkCommunicationsService service;
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    /**
     * Writes a ping every 5 s until it is interrupted or a write fails on the closed socket.
     */
    private final Thread keepAlive;

    /** A message from the phone: its type byte and payload. */
    static final class Frame {
        final int type;
        final byte[] data;

        Frame(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }

        /**
         * Decodes the payload as UTF-8 and parses it into a new CommandMessage on each call.
         */
        CommandMessage text() {
            CommandMessage message = new CommandMessage();
            message.parseSerialized(new String(data, StandardCharsets.UTF_8));
            return message;
        }
    }

    private TestHeadUnit(NetworkCommunicationsService service, Socket socket) throws IOException {
        this.service = service;
        this.socket = socket;
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        keepAlive = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(5000);
                    send("ping");
                }
            } catch (InterruptedException | IOException e) {
                // closed
            }
        });
        keepAlive.start();
    }

    static TestHeadUnit connect() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // LocalSettings.apply goes first, so the hotspot setting written after it is the value
        // left in the preferences.
        LocalSettings.apply(PreferenceManager.getDefaultSharedPreferences(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("auto_enable_wifi_hotspot", false).commit();
        Intent start = new Intent(context, NetworkCommunicationsService.class).putExtra("debug", true);
        NetworkCommunicationsService service = Robolectric.buildService(NetworkCommunicationsService.class, start)
                .create().startCommand(0, 1).get();
        // The server socket appears only after the service has started, so this loop waits up to
        // 100 × 50 ms = 5 s for it.
        for (int i = 0; i < 100 && NetworkCommunicationsService.serverSocket == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull("the link service's TCP 9001 is taken by another program", NetworkCommunicationsService.serverSocket);
        TestHeadUnit headUnit = new TestHeadUnit(service, new Socket(InetAddress.getLoopbackAddress(), 9001));
        // The link is up both ways once a raw ping is answered. A ping that comes before the phone
        // counts this client as connected goes unanswered, so it is repeated (as notify.HeadUnit does).
        for (int tries = 0; tries < 20; tries++) {
            headUnit.send("ping");
            // Frames other than a pong are skipped, and a second of silence ends this try and
            // sends another ping, so connect waits about 20 s at most.
            for (Frame frame; (frame = headUnit.next(1000)) != null; ) {
                if (frame.type == NetworkCommunicationsService.messageTypeText && frame.text().getString("command").equals("pong")) {
                    return headUnit;
                }
            }
        }
        // fail always throws, so the return after it only satisfies the compiler.
        fail("no pong from the phone");
        return headUnit;
    }

    /**
     * Synchronized because the keep-alive thread and the test thread both write. Each frame is a
     * 4-byte big-endian length followed by the UTF-8 bytes, flushed at once.
     */
    synchronized void send(String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    /** The next message of any type within the time, or null. */
    Frame next(long timeoutMs) throws Exception {
        // A zero or negative time returns null at once without reading.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Runs the main looper first, so work the service posted there, such as answering a
            // message, happens while this thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            // available only shows that the first byte is there; readInt and readFully then block
            // until the whole frame, type byte, 4-byte length and payload, has arrived.
            if (in.available() > 0) {
                int type = in.read();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                return new Frame(type, data);
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** The next text message with this command within the time; others are skipped. */
    CommandMessage next(String command, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        Frame frame;
        // The remaining time is recomputed before each read, so skipped frames use up the same
        // budget instead of restarting it.
        while ((frame = next(end - System.currentTimeMillis())) != null) {
            if (frame.type == NetworkCommunicationsService.messageTypeText && frame.text().getString("command").equals(command)) {
                return frame.text();
            }
        }
        fail("no " + command + " from the phone");
        return null;
    }

    /** The next binary message within the time, or null; text messages are skipped. */
    byte[] nextBinary(long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        Frame frame;
        while ((frame = next(end - System.currentTimeMillis())) != null) {
            if (frame.type == NetworkCommunicationsService.messageTypeBinary) {
                return frame.data;
            }
        }
        // Unlike next(command), running out of time returns null here and does not fail.
        return null;
    }

    /** Disconnects and stops the service, leaving its static state as a new process has it. */
    @Override
    public void close() throws IOException {
        // Interrupting first ends the keep-alive's sleep; a write it has already begun fails with
        // an IOException once the socket closes, which its loop also treats as the end.
        keepAlive.interrupt();
        socket.close();
        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The static client list is cleared by hand, and the last check shows the service no
        // longer reports itself running.
        NetworkCommunicationsService.clients.clear();
        assertTrue(!NetworkCommunicationsService.isRunning());
    }
}
