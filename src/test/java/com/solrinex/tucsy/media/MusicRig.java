/*
 * Test harness shared by the music tests. The constructor resets static state and starts a local
 * web server; headUnit then starts the app's socket service and connects a client; post feeds a
 * player's media notification through the app's notification listener. Messages from the app are
 * read only while step pumps the looper, so tests see progress only through await and waitFor.
 * close undoes everything in reverse order: listener, socket and service, web server, static
 * fields and databases.
 */
package com.solrinex.tucsy.media;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ParceledListSlice;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinex.tucsy.NetworkCommunicationsService;
import com.solrinex.tucsy.NotificationsListener;
import com.solrinex.tucsy.R;
import com.solrinex.tucsy.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.LocalSettings;
import standin.WebStandIn;

/**
 * What the music tests share: the web stand-in started on a free port with the app's settings
 * pointed at it, a head unit connected to the app's server as a socket client, a player app whose
 * media notification reaches the app's notification listener, and the app's static state reset.
 */
final class MusicRig {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Package-visible so a test can stop it partway through; close stops it again at the end.
     */
    HttpServer web;
    /**
     * Set only by headUnit; close treats a non-null socket as the sign that the service was
     * started.
     */
    private ServiceController<NetworkCommunicationsService> service;
    private Socket socket;
    /**
     * close sets in to null so that step stops reading once the socket is closed.
     */
    private DataInputStream in;
    private DataOutputStream out;
    /**
     * Built on the first post and reused; close disconnects it only if it was built.
     */
    private NotificationsListener listener;
    /** Every message the head unit got, in order. */
    final List<Map<String, String>> received = new ArrayList<>();

    MusicRig() throws IOException {
        // Clears any static state another test may have left, before anything here runs.
        reset();
        // Port 0 asks for a free port, which baseUrl then reports; files are served from
        // stubs/data.
        web = WebStandIn.start(0, new File("stubs/data"));
        // webBase is assigned before apply, so the preferences apply writes point at this run's
        // port.
        LocalSettings.webBase = WebStandIn.baseUrl(web);
        LocalSettings.apply(PreferenceManager.getDefaultSharedPreferences(app));
    }

    /** Starts the app's server as the Status screen does (debug: no hotspot) and connects to it. */
    MusicRig headUnit() throws Exception {
        // A phone always has the battery's sticky broadcast, which every message reads
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Intent start = new Intent(app, NetworkCommunicationsService.class).putExtra("debug", true);
        // startCommand(0, 1) delivers one start request with no flags and start id 1.
        service = Robolectric.buildService(NetworkCommunicationsService.class, start).create().startCommand(0, 1);
        // The service opens its server socket on port 9001 in its own time, so connecting is
        // retried up to 100 times with 50 ms pauses, about five seconds in all.
        for (int i = 0; i < 100 && socket == null; i++) {
            try {
                socket = new Socket("127.0.0.1", 9001);
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        // A 5 second read timeout keeps step from blocking forever on a frame that arrives only in
        // part.
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        // A connected socket is not enough: the test pumps the looper until the service itself
        // reports the head unit as connected.
        waitFor(NetworkCommunicationsService::isConnected, "the head unit to be connected");
        return this;
    }

    NetworkCommunicationsService service() {
        return service.get();
    }

    /** Sends a command as the head unit frames it: 4-byte length, then the text. */
    void send(String command) throws IOException {
        // Worked framing: "command=x;" is 10 UTF-8 bytes, so the head unit writes 00 00 00 0A and
        // then the text. writeInt is big-endian.
        byte[] data = command.getBytes(StandardCharsets.UTF_8);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    /** Waits (running the main looper) for the next message of this command that passes the test. */
    Map<String, String> await(String command, Predicate<Map<String, String>> test) throws Exception {
        // Only messages that arrive after this call count. With 3 already in received, checking
        // starts at index 3, so an earlier match is never returned.
        int from = received.size();
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            for (int ix = from; ix < received.size(); ix++) {
                Map<String, String> message = received.get(ix);
                if (command.equals(message.get("command")) && test.test(message)) {
                    return message;
                }
            }
            // Messages already checked are skipped on the next pass, and step may append more.
            from = received.size();
            step();
        }
        // fail throws AssertionError, so the return below is never reached.
        fail("No " + command + " message came; got " + commands());
        return null;
    }

    Map<String, String> await(String command) throws Exception {
        return await(command, m -> true);
    }

    private List<String> commands() {
        List<String> names = new ArrayList<>();
        for (Map<String, String> message : received) {
            names.add(message.get("command"));
        }
        return names;
    }

    /** Runs the main looper for a moment and reads whatever the head unit got meanwhile. */
    void step() throws Exception {
        // idleFor advances the paused main looper's clock and runs tasks due within 50 ms. The
        // real sleep gives background threads time to write to the socket.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(50);
        // Each frame from the app is one leading byte, discarded here, then a 4-byte length, then
        // that many UTF-8 bytes. available only shows that at least one byte is waiting, so
        // readInt and readFully may block for the rest, up to the 5 second socket timeout.
        while (in != null && in.available() > 0) {
            in.readByte();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            Map<String, String> message = new HashMap<>();
            // The payload is split into pairs at semicolons and at the first '=' of each pair, so
            // values keep any later '='. A pair with no '=', or with an empty key, is dropped.
            for (String pair : new String(data, StandardCharsets.UTF_8).split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    message.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            received.add(message);
        }
    }

    void waitFor(BooleanSupplier condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before each step, so a condition that is already true returns
        // at once. The 15 second limit is checked only after a false result.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            step();
        }
    }

    /** A player app's session: it answers the controller's queries and records its commands. */
    static final class Player {
        final String packageName;
        /**
         * Synchronized so that calls can be added from whichever thread invokes the session.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * Not final: getQueue reads this field at call time, so a test can swap the queue after
         * the token is made.
         */
        List<MediaSession.QueueItem> queue;
        final MediaSession.Token token;

        Player(String packageName, List<MediaSession.QueueItem> queue) {
            this.packageName = packageName;
            this.queue = queue;
            Binder binder = new Binder();
            // A dynamic proxy implements the session controller interface that the MediaController
            // talks to, and answers identity and query methods itself.
            ISessionController session = (ISessionController) Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
                    new Class<?>[]{ISessionController.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "asBinder": return binder;
                            case "getPackageName": return packageName;
                            case "getTag": return "player";
                            // A null queue is answered with null rather than an empty list.
                            case "getQueue": return this.queue == null ? null : new ParceledListSlice<>(this.queue);
                            case "hashCode": return System.identityHashCode(proxy);
                            case "equals": return proxy == args[0];
                            case "toString": return "Player " + packageName;
                            // Callback registration is accepted silently and is not recorded in
                            // calls.
                            case "registerCallback":
                            case "unregisterCallback": return null;
                        }
                        // Every other call is recorded by its method name, with the second
                        // argument appended after a space when there is more than one argument.
                        calls.add(method.getName() + (args != null && args.length > 1 ? " " + args[1] : ""));
                        Class<?> type = method.getReturnType();
                        // A proxy that returns null for a primitive return type throws
                        // NullPointerException, so false and zeros of the right type are returned
                        // instead.
                        if (type == boolean.class) return Boolean.FALSE;
                        if (type == int.class) return 0;
                        if (type == long.class) return 0L;
                        return null;
                    });
            // The token pairs the proxy with this process's uid, and the notification's MediaStyle
            // carries this token.
            token = new MediaSession.Token(Process.myUid(), session);
        }
    }

    /** Installs an app with this label, as the phone has it. */
    void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is the label the package manager reports for the app; the settings
        // test expects its list titles to match it.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * The player posts its media notification; Android hands it to the app's bound notification
     * listener. Returns the controller the app made for the session.
     */
    MediaController post(Player player, Notification.Builder builder) throws Exception {
        if (listener == null) {
            // The listener service is created and connected once, before the first notification
            // reaches it.
            listener = Robolectric.buildService(NotificationsListener.class).create().get();
            listener.onListenerConnected();
        }
        Notification notification = builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setStyle(new Notification.MediaStyle().setMediaSession(player.token)).build();
        // Package, op package and user are the player's and this process's, so the listener sees a
        // notification posted by that player.
        StatusBarNotification posted = new StatusBarNotification(player.packageName, player.packageName, 1, null,
                Process.myUid(), 0, 0, notification, Process.myUserHandle(), System.currentTimeMillis());
        // The notification is added to the active list before onNotificationPosted, so code that
        // reads active notifications during the callback finds it.
        shadowOf(listener).addActiveNotification(posted);
        listener.onNotificationPosted(posted);
        // The controller is read from NowPlayingHelper's static field, so it is the one the app
        // built while handling the post.
        MediaController controller = (MediaController) field(NowPlayingHelper.class, "mediaController").get(null);
        // Robolectric's controller takes its package from the session's own (a token made here has none)
        shadowOf(controller).setPackageName(player.packageName);
        return controller;
    }

    /** The titles in the music or news screen's list, as laid out on a 1080x1920 screen. */
    static List<String> titles(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Measuring and laying out at a fixed 1080x1920 makes the list create its child views.
        // Only the children laid out on screen are returned, not every item.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        // A list that is not visible yields no titles.
        for (int ix = 0; list.getVisibility() == View.VISIBLE && ix < list.getChildCount(); ix++) {
            titles.add(((TextView) list.getChildAt(ix).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** A Web API call with the signed-in user's token, as another Spotify client would make it. */
    String spotify(String method, String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(LocalSettings.webBase + "/spotify-api" + path).openConnection();
        conn.setRequestMethod(method);
        // The token is read from preferences on every call; an empty one is sent if none is
        // stored.
        conn.setRequestProperty("Authorization", "Bearer "
                + PreferenceManager.getDefaultSharedPreferences(app).getString("spotify_access_token", ""));
        try {
            // A 204 reply has no body, so "" is returned. A status of 400 or more makes
            // getInputStream throw IOException.
            return conn.getResponseCode() == 204 ? "" : new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    void close() throws Exception {
        // Teardown runs in the reverse of setup: the listener first, then the head unit.
        if (listener != null) {
            listener.onListenerDisconnected();
        }
        if (socket != null) {
            // in is cleared right after closing, so step stops reading the closed stream while
            // waiting for the service to notice the client is gone.
            socket.close();
            in = null;
            waitFor(() -> !NetworkCommunicationsService.isConnected(), "the head unit to be gone");
            // The service is destroyed only after it reports the disconnect.
            service.destroy();
        }
        web.stop(0);
        // Static state and databases are reset last, after every component that uses them has
        // stopped.
        reset();
        TestSupport.closeDatabases();
    }

    /** The media helpers keep the session, the database and Spotify's state in static fields. */
    private void reset() {
        try {
            // stopUpdates runs while the helper still holds its current state, before the fields
            // below are cleared.
            NowPlayingHelper.stopUpdates(app);
            // Each entry gives the owner class, the field name and the value to set, and the value
            // must fit the field's type. A boxed int widens into a long field, but a Long into an
            // int field throws IllegalArgumentException, which is not caught below.
            Object[][] fields = {
                    {NowPlayingHelper.class, "mediaController", null}, {NowPlayingHelper.class, "sessionHash", 0},
                    {NowPlayingHelper.class, "controllerCallback", null},
                    {NowPlayingHelper.class, "database", null}, {NowPlayingHelper.class, "lastTitle", ""},
                    {NowPlayingHelper.class, "lastUpdateTime", 0L}, {NowPlayingHelper.class, "playlists", null},
                    {NowPlayingHelper.class, "lastPlaylistTime", 0L}, {NowPlayingHelper.class, "loadingPlaylists", false},
                    {NowPlayingHelper.class, "lastQueueKey", ""}, {NowPlayingHelper.class, "queueChanged", false},
                    {SpotifyService.class, "lastState", null}, {SpotifyService.class, "refreshing", false},
                    {MusicData.class, "playlists", null}};
            for (Object[] entry : fields) {
                field((Class<?>) entry[0], (String) entry[1]).set(null, entry[2]);
            }
        } catch (ReflectiveOperationException e) {
            // A renamed or removed field fails the test at once instead of leaving state behind.
            throw new AssertionError(e);
        }
    }

    static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on owner itself, not inherited ones;
        // setAccessible opens private ones.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
