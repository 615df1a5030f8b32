package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the car's head unit, the other end of NetworkCommunicationsService. It waits for
 * the phone's discovery datagram ("conn9001" on UDP 9122) and connects to the sender's TCP 9001,
 * or connects straight to the host and port given with --connect. Then it sends a keep-alive
 * "ping" every 10 s, sends each command given on its command line, and prints every message the
 * phone sends: its type byte and its text, or the byte count of a binary frame (type 2).
 *
 * Frames to the phone: 4-byte big-endian length, then the UTF-8 text ("command=...;key=value;...").
 * Frames from the phone: 1 type byte, 4-byte big-endian length, then the payload.
 *
 * mvn -q -o exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.HeadUnit
 *     -Dexec.args="[--connect HOST:PORT] [--seconds N] 'command=get_reminders;' ..."
 *
 * It ends when the phone closes the connection, or after N seconds when --seconds is given.
 */
public class HeadUnit {
    public static final int DISCOVERY_PORT = 9122;
    public static final int PHONE_PORT = 9001;

    public static void main(String[] args) throws Exception {
        String connect = null;
        long seconds = 0;
        List<String> commands = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--connect")) {
                connect = args[++i];
            } else if (args[i].equals("--seconds")) {
                seconds = Long.parseLong(args[++i]);
            } else {
                commands.add(args[i]);
            }
        }
        InetSocketAddress phone = connect != null ? parse(connect) : discover();
        System.out.println("connecting to " + phone);
        try (Socket socket = new Socket()) {
            socket.connect(phone, 10000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            Thread reader = new Thread(() -> printMessages(socket));
            reader.start();
            for (String command : commands) {
                send(out, command);
                Thread.sleep(300);
            }
            long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
            long nextPing = 0;
            while (reader.isAlive() && System.currentTimeMillis() < end) {
                if (System.currentTimeMillis() >= nextPing) {
                    send(out, "ping");
                    nextPing = System.currentTimeMillis() + 10000;
                }
                reader.join(Math.max(1, Math.min(nextPing, end) - System.currentTimeMillis()));
            }
        }
        System.out.println("head unit done");
    }

    static InetSocketAddress parse(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        if (colon < 0) {
            return new InetSocketAddress(hostPort, PHONE_PORT);
        }
        return new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
    }

    /** Waits for the phone's "conn9001" datagram; the phone is its sender. */
    static InetSocketAddress discover() throws IOException {
        try (DatagramSocket udp = new DatagramSocket(DISCOVERY_PORT)) {
            System.out.println("waiting for discovery on UDP " + DISCOVERY_PORT);
            byte[] buffer = new byte[512];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                System.out.println("discovery \"" + text + "\" from " + packet.getAddress().getHostAddress());
                if (text.equals("conn9001")) {
                    return new InetSocketAddress(packet.getAddress(), PHONE_PORT);
                }
            }
        }
    }

    static void send(DataOutputStream out, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }
        System.out.println("> " + text);
    }

    static void printMessages(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int type = in.readUnsignedByte();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (type == 2) {
                    System.out.println("< type 2: " + data.length + " bytes");
                } else {
                    System.out.println("< type " + type + ": " + new String(data, StandardCharsets.UTF_8));
                }
            }
        } catch (EOFException | SocketException e) {
            System.out.println("connection closed");
        } catch (IOException e) {
            System.out.println("connection error: " + e);
        }
    }
}
