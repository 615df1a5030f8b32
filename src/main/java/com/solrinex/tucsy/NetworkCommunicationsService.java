/*
 * Runs a sticky foreground Android service that hosts a TCP server for one or more remote clients.
 * While no client is connected, it announces itself with UDP datagrams. Frames from each client
 * are parsed into CommandMessage objects and dispatched by handleCommand to trip, fuel, reminder,
 * media, phone and mirroring helpers; anything unhandled is re-broadcast as an intent. Every
 * outgoing message passes through broadcastMessage, which stamps device status and a throttled
 * block of preferences, then queues the text on each client's own looper thread.
 * handleEngineStatus turns engine readings into regeneration state kept in shared preferences and
 * feeds updateCurrentTrip, which keeps one Trip2 row current. Most state is static and shared by
 * the server thread, the per-client threads and outside callers; startServices sets instance and
 * shutdown clears it.
 */
package com.solrinex.tucsy;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.icu.text.DateFormatSymbols;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.solrinex.tucsy.data.FuelDB;
import com.solrinex.tucsy.data.Reminder;
import com.solrinex.tucsy.data.ReminderDB;
import com.solrinex.tucsy.data.Trip;
import com.solrinex.tucsy.data.Trip2;
import com.solrinex.tucsy.data.TripDB;
import com.solrinex.tucsy.data.TripDao;
import com.solrinex.tucsy.data.TripDao3;
import com.solrinex.tucsy.speech.ServiceHelper;
import com.solrinex.tucsy.media.NowPlayingHelper;
import com.solrinex.tucsy.media.SpotifyService;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Almost all state is static, so static helpers called from other components (broadcastMessage,
 * handleEngineStatus, sendToClients) reach the running service without a binding; onBind returns
 * null, so nothing binds.
 */
public class NetworkCommunicationsService extends Service {
    private static String logTag = "NetworkService";
    /**
     * Frame type bytes. writeMessage writes one of these as the first byte of every outgoing
     * frame; sendText always uses messageTypeText, and sendToClients callers pass their own.
     */
    public static byte messageTypeCommand = 1;
    public static byte messageTypeText = 0;

    public static byte messageTypeBinary = 2;
   /**
    * Odometer reading, -1 until handleEngineStatus receives a positive "!km" or updateCurrentTrip
    * loads it from the trip DAO. add_reminder adds it to a relative expire_km, and save_refuel
    * uses it when no "km" is sent.
    */
   public static long currentCarKm = -1;
   /**
    * Uptime in ms when an accept with a positive timeout began; reset to 0 before every accept, so
    * getServerUptime reports 0 when the server waits without a timeout.
    */
   static long acceptStartTime  = 0;
   /**
    * Reassigned from the "debug" extra on every non-null start intent. When true,
    * broadcastMessage, sendToClients and removeClient proceed even if the hotspot is off.
    */
   private static boolean debugMode = false;
   /**
    * Set by a client's "ping" command. While true, updateCurrentTrip never writes the trip to the
    * database.
    */
   private static boolean testClient = false;
   public static long lastNewsTimestamp = 0;
   /**
    * Set once from the first non-empty start place seen in location_info; after that,
    * currentLocation only changes to a label different from it.
    */
   public static String startLocation = "";
   public static String currentLocation = "";
   public static String estimatedDestination = "";
   /**
    * Reloaded from "same_trip_max_time_distance" whenever no trip is in memory. A stored trip
    * updated within this many minutes is resumed instead of starting a new one.
    */
   public static int sameTripMaxMinutes = 5;


    /**
     * Set by startServices and cleared by shutdown. Static entry points return early while it is
     * null, but the loader thread and several branches dereference it directly.
     */
    private static NetworkCommunicationsService instance = null;
   /**
    * Synchronized list of live client tasks. Iteration is not covered by the wrapper's own
    * locking, so every loop over it holds synchronized(clients) explicitly.
    */
   static final List<SocketClientTask> clients = Collections.synchronizedList(new ArrayList<SocketClientTask>());
   /**
    * Messages awaiting acknowledgment, keyed by uuid. Guarded by the class monitor through the
    * static synchronized methods below, not by the map itself.
    */
   static final Map<String, CommandMessage> pendingMessages = new HashMap<>();
   SignalStrengthListener phoneListener = null;
   TelephonyManager telephonyManager = null;
   /**
    * Cellular signal level on a 0..4 scale, written by SignalStrengthListener and sent with every
    * broadcast.
    */
   static int signalLevel = 0;
   /**
    * A non-null value is what isRunning tests. It is created on the server thread, and shutdown
    * nulls it before closing so loops that check it stop.
    */
   static ServerSocket serverSocket = null;
   static Thread serverThread = null;
   static Thread broadcastThread = null;
    static PowerManager.WakeLock wakeLock = null;
   /**
    * True forces the next broadcast to carry the full preference block. It starts true and is set
    * again by markPreferencesDirty and addClient.
    */
   static boolean preferencesDirty = true;
   static long lastPreferencesSent = 0;
   /**
    * lastDpfNotifyTime and lastDpfNotifyKey throttle the system notification in notifyDpf.
    * dpfStatus holds "unknown", "ok" or "regenerating" as set by handleEngineStatus.
    */
   static long lastDpfNotifyTime = 0;
   static String lastDpfNotifyKey = "";
   static String dpfStatus = "unknown";
   private ReminderDB reminderDb = null;
    private FuelDB fuelDb = null;
   private TripDB tripDb = null;
   /**
    * The trip being recorded. It is created or resumed on the first updateCurrentTrip call and
    * then mutated and re-inserted on every engine or location update.
    */
   private Trip2 currentTrip = null;
   /**
    * Fuel used since the last full-tank refuel, loaded once with the trip. handleEngineStatus adds
    * the current trip's total to it.
    */
   private float fuelUsedSinceRefuel = 0;
   /**
    * Up to ten recent trip ids joined with "+", e.g. "1700+1650+1600". It is rebuilt only when
    * updateCurrentTrip loads a trip.
    */
   private String tripIds = "";
   /**
    * Whether the previous engine update already reported a stop. Only a change between updates
    * triggers fuel-stop detection or notification.
    */
   static boolean stopDetected = false;
   /**
    * Set while loadStartupData's thread runs; the thread nulls it on exit. This keeps one loader
    * at a time and lets shutdown join it.
    */
   static Thread dataLoaderThread = null;
   /**
    * Regeneration figures filled by loadStartupData and copied into engine_status messages. The -1
    * defaults remain until the loader finishes. A positive kmBetweenRegenerations overrides the
    * preference value.
    */
   private TripDao3.TripTotals regenerationStats = null;
   private float kmBetweenRegenerations = -1;
   private int regenInterrupted = -1;
   private long firstTripTimestamp = -1;
   private int lastRegenStatus = 0;
   /**
    * Lets shutdown turn the hotspot off only when startServices turned it on, leaving a hotspot
    * enabled elsewhere untouched.
    */
   boolean hotspotStartedHere = false;
   // Pref "discovery_address": where discovery goes; empty means the Wi-Fi interface's broadcast address
   static String discoveryAddress = "";


   /**
    * Sends one UDP datagram with the given text to port 9122. The StrictMode change permits
    * network use on the calling thread, because broadcastMessage may call this from the main
    * thread. Every failure is logged and swallowed, and the socket is always closed in finally.
    */
   static void sendDiscovery(String data) {
       if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
           StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
           StrictMode.setThreadPolicy(policy);
       }
       DatagramSocket c = null;
       try {
           c = new DatagramSocket();
           c.setBroadcast(true);
           byte[] sendData = data.getBytes();
           // The default target is the broadcast address derived from the local Wi-Fi address;
           // setBroadcast(true) above is required for sending to it.
           DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, TucsyHelpers.WifiHotspotController.broadcastAddressOf(TucsyHelpers.WifiHotspotController.findLocalAddress()), 9122);
           // A non-empty discovery_address preference replaces that target with a single resolved
           // host.
           if (!discoveryAddress.isEmpty()) sendPacket.setAddress(InetAddress.getByName(discoveryAddress));
           c.send(sendPacket);
           Log.i(logTag, "Sent discovery packet");
       } catch (IOException e) {
           Log.e(logTag, "IOException: " + e.getMessage());
       } catch (Throwable e) {
           Log.e(logTag, "Exception sending broadcast : " + e.getMessage());
       } finally {
           if (c != null) c.close();
       }

   }

   @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Runs the same teardown as a "stop" intent, so a system-initiated destroy also closes
        // sockets and stops the helper services.
        shutdown();
     }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        int timeout = -1;
        if ( intent != null) {
            if (intent.hasExtra("timeout")) {
                timeout = intent.getIntExtra("timeout", -1);
            }
            if (intent.hasExtra("stop")) {
                shutdown();
                return Service.START_NOT_STICKY;
            }
            // Any non-null intent without "debug" turns debug mode off again.
            debugMode = intent.hasExtra("debug");
        }
        try {
            // Any failure while starting is logged only, and the service still reports
            // START_STICKY.
            startServices(timeout);
        } catch (Throwable ex) {
            AppLogger.error(this, logTag, TucsyHelpers.describeThrowable(ex));
        }
        return Service.START_STICKY;
    }

    /**
     * True only while the service instance exists and at least one client task is registered.
     */
    public static boolean isConnected() {
       if (instance == null) return false;
       return !clients.isEmpty();
    }
    /**
     * The server socket is created asynchronously on the server thread, so this can be false right
     * after startServices returns.
     */
    public static boolean isRunning() {
        if (instance == null) return false;
        return serverSocket != null;
    }
    public static void markPreferencesDirty() {
       preferencesDirty = true;
    }

    /**
     * Starts at most one discovery thread. It sends "conn9001" once per second for up to 300
     * tries, stopping early when a client connects, the server socket closes, or shutdown nulls
     * broadcastThread. The thread clears the field when it ends, so removeClient can start a new
     * one later.
     */
    static void startConnectionWatchdog() {
       if ( broadcastThread != null) {
           return;
       }
        broadcastThread = new Thread(() -> {
            int maxSecs = 300;
            while (clients.isEmpty() && broadcastThread != null && serverSocket != null && maxSecs > 0) {
                sendDiscovery("conn9001");
                try {
                    Thread.sleep(1000);
                } catch (Throwable ex) {
                    Log.i(logTag, "can't sleep\n");
                }
                maxSecs--;
            }
            broadcastThread = null;
        });
        broadcastThread.start();
    }

    /**
     * Non-zero only while both the server socket and the discovery thread exist and an accept with
     * a timeout is pending. The value is milliseconds since that accept began.
     */
    static long getServerUptime() {
       if ( serverSocket == null) {
           return 0;
       }
       if ( broadcastThread == null) {
           return 0;
       }
       if ( acceptStartTime <= 0) return 0;
       return SystemClock.uptimeMillis() - acceptStartTime;
    }

    /**
     * Sends up to 20 recent refuels as one "fuels_list" message with two-digit index prefixes, so
     * the third record's litres go under "02_litres". The Trip fields are read back in the same
     * mapping save_refuel writes: avgSpeed as litres, endTimestamp as km, hardBrakesCount as tank
     * fill.
     */
    void sendFuelHistory() {
       TripDao fuelTripDao = fuelDb.getFuelDao();
       Trip[] fuels = fuelTripDao.getLastFuels(20);
       CommandMessage message = new CommandMessage();
       message.putString("command", "fuels_list");
       message.putInt("count", fuels.length);
       int index = 0;
       for ( Trip fuel: fuels) {
           String prefix = String.format("%02d", index);
           message.putLong(prefix + "_timestamp", fuel.startTimestamp);
           message.putFloat(prefix + "_litres", fuel.avgSpeed);
           message.putFloat(prefix + "_expense", fuel.avgConsumption);
           message.putFloat(prefix + "_price_per_litre", fuel.totalFuelUsage);
           message.putInt(prefix + "_tank_fill", fuel.hardBrakesCount);
           message.putInt(prefix + "_self", fuel.hardAccelsCount);
           message.putLong(prefix + "_km", fuel.endTimestamp);
           message.putString(prefix + "_brand", fuel.encodedLocationHistory);
           message.putString(prefix + "_address", fuel.speedHistory);
           message.putLong(prefix + "_km_since_last", fuel.idleTime);
           index++;
       }
       NetworkCommunicationsService.broadcastMessage(this, message);
    }
    /**
     * Broadcasts a bare "pong"; broadcastMessage still adds the status fields.
     */
    void sendPong() {
       CommandMessage msg = new CommandMessage();
       msg.putString("command", "pong");
       NetworkCommunicationsService.broadcastMessage(NetworkCommunicationsService.this, msg);
    }

    /**
     * Sends every stored reminder under "reminder_NN_" keys, plus the canned reminder texts joined
     * with "§". ReminderSaveTask and the delete and mark commands call it so the client sees the
     * list after each change.
     */
    void sendReminders() {
        Reminder[] reminders = reminderDb.getReminderDao().getAll();
        CommandMessage message = new CommandMessage();
        message.putString("command", "reminders_list");
        message.putInt("count", reminders.length);
        int reminderIndex = 0;
        for ( Reminder r : reminders) {
            String prefix = String.format("reminder_%02d", reminderIndex);
            message.putLong(prefix + "_id", r.reminderId);
            message.putString(prefix + "_text", r.text);
            message.putLong(prefix + "_insert_timestamp", r.insertTimestamp);
            message.putLong(prefix + "_insert_km", r.insertKm);
            message.putLong(prefix + "_expire_timestamp", r.expireTimestamp);
            message.putLong(prefix + "_expire_km", r.expireKm);
            reminderIndex++;
        }
        String[] types = getResources().getStringArray(R.array.reminder_types);
        message.putString("canned_reminders", TextUtils.join("§", types));
       NetworkCommunicationsService.broadcastMessage(NetworkCommunicationsService.this, message);

    }

    /**
     * Describes the configured mirror apps and direct media players with labels and encoded icons.
     * Split-screen and plain mirror apps use separate counters, so each numbering stays
     * contiguous. Apps whose info cannot be loaded are skipped and not counted. Example: three
     * mirror apps where only the second is split give "mirror_00.", "split_00.", "mirror_01.",
     * with mirror_count 2 and split_mirror_count 1.
     */
    void sendShortcutPackages() {
       SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
       Map<String, MirroringFragment.MirrorApp> mirrorApps = MirroringFragment.loadMirrorApps(prefs);
       Set<String> mediaPlayers = MusicFragment.getDirectMusicApps(prefs);
       CommandMessage message = new CommandMessage();
       message.putString("command", "shortcut_packages");
       int playerIconBackground = Color.rgb(0x17, 0x20, 0x27);
       int mirrorAppIndex = 0;
       int splitMirrorAppIndex = 0;
       for (String packageName : mirrorApps.keySet()) {
           TucsyHelpers.AppInfo info = TucsyHelpers.loadAppInfo(this, packageName, 80, Color.BLACK);
           if (info == null) continue;
           MirroringFragment.MirrorApp mirrorApp = mirrorApps.get(packageName);
           String prefix = mirrorApp.splitScreen ? "split_" + String.format("%02d.", splitMirrorAppIndex++) : "mirror_" + String.format("%02d.", mirrorAppIndex++);
           message.putString(prefix + "name", info.label);
           message.putString(prefix + "icon", info.icon);
           message.putBoolean(prefix + "audio", mirrorApp.audio);
           message.putString(prefix + "package", packageName);
       }
       message.putInt("mirror_count", mirrorAppIndex);
       message.putInt("split_mirror_count", splitMirrorAppIndex);
       // Play app
       int playAppIndex = 0;
       for (String packageName : mediaPlayers) {
           // Player icons are loaded at a smaller size on the dark player background; mirror icons
           // above use size 80 on black.
           TucsyHelpers.AppInfo info = TucsyHelpers.loadAppInfo(this, packageName, 32, playerIconBackground);
           if (info == null) continue;
           String prefix = "mediaplayer_" + String.format("%02d.", playAppIndex++);
           message.putString(prefix + "name", info.label);
           message.putString(prefix + "icon", info.icon);
           message.putString(prefix + "package", packageName);
       }
       message.putInt("media_players_count", playAppIndex);
       NetworkCommunicationsService.broadcastMessage(NetworkCommunicationsService.this, message);
    }
   /**
    * Tears down in dependency order. The server socket is closed first so accept fails and the
    * server thread ends, then the caller waits for that thread and the data loader. Client sockets
    * are closed, which ends their reader loops. The discovery thread is then awaited; it exits
    * because serverSocket is already null. Helper services stop, the hotspot is disabled only if
    * started here, and the phone listener is unregistered before instance is cleared.
    */
   void shutdown() {
       stopForeground(true);
       if ( wakeLock != null) {
           wakeLock.release();
           wakeLock = null;
       }
       if (serverSocket != null) {
            try {
                ServerSocket temp = serverSocket;
                // Nulled before close so isRunning turns false at once and the discovery loop's
                // condition fails on its next check.
                serverSocket = null;
                temp.close();
            } catch (Throwable ex) {
                AppLogger.info(this, logTag, "Closing existing TCP server");
            }
        }
        if (serverThread != null) {
            Thread temp = serverThread;
            serverThread = null;
            // Polls every 10 ms until the server thread dies. The server thread itself must never
            // call shutdown, or this loop would wait on itself forever.
            while (temp.isAlive()) {
                try {
                    Thread.sleep(10);
                } catch (Throwable e) {
                }
            }
        }
        // Copied to a local because the loader thread nulls the field when it finishes.
        Thread loader = dataLoaderThread;
        if (loader != null) {
            try {
                loader.join();
            } catch (Throwable ex) {
                AppLogger.info(this, logTag, "Closing startup data loader");
            }
        }
        if (!clients.isEmpty()) {
            synchronized (clients) {
                for (SocketClientTask task : clients) {
                    // Closing only the socket is enough: the blocked read in doInBackground fails,
                    // and the task's onPostExecute then removes it from the list.
                    task.closeSocket();
                }
            }
        }
        if (broadcastThread != null) {
            Thread temp = broadcastThread;
            broadcastThread = null;
            while (temp.isAlive()) {
                try {
                    Thread.sleep(10);
                } catch (Throwable e) {
                }
            }
        }
        TucsyHelpers.ObdServiceController.sendCommand(this.getApplicationContext(), "stop");
        TucsyHelpers.LocationController.controlLocationService(this.getApplicationContext(), "stop");
        MapBoxHandlerService.sendCommand(this.getApplicationContext(), "stop");

        if ( hotspotStartedHere) {
            TucsyHelpers.WifiHotspotController.setHotspotEnabled(this.getApplicationContext(), false);
            hotspotStartedHere = false;
        }

        TTS.requestStop(this, false);
        ServiceHelper.stop();

       if ( this.telephonyManager != null) {
           this.telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
           this.telephonyManager = null;
           this.phoneListener = null;
       }
       NetworkCommunicationsService.instance = null;
       stopSelf();
   }

   @Override
    public void onTaskRemoved(Intent rootIntent) {

        Toast.makeText(getApplicationContext(),  "Service removed... Try auto-restart", Toast.LENGTH_LONG).show();
        Intent restartService = new Intent(getApplicationContext(), this.getClass());

        PendingIntent restartServicePI = PendingIntent.getService(
                this, 1, restartService,
                PendingIntent.FLAG_ONE_SHOT);

        //Restart the service once it has been killed android


        AlarmManager alarmService = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 5000,
                restartServicePI);
        super.onTaskRemoved(rootIntent);
    }
   /**
    * A message stored under an existing uuid replaces the earlier one.
    */
   static synchronized void storePending(String uuid, CommandMessage message) {
       NetworkCommunicationsService.pendingMessages.put(uuid, message);
    }

    /**
     * Returns a copy so callers can iterate without holding the class monitor, or null when
     * nothing is pending. broadcastMessage passes false, so entries remain until removePending
     * confirms a successful write.
     */
    static synchronized Map<String, CommandMessage> takePendingMessages(boolean clear) {
       if ( pendingMessages.isEmpty()) return null;
       Map<String, CommandMessage> messages = new HashMap<>();
       for( String uuid: pendingMessages.keySet()) {
           messages.put(uuid, pendingMessages.get(uuid));
       }
       if ( clear) {
           pendingMessages.clear();
       }
       return messages;
    }

    static synchronized void removePending(String uuid) {
       pendingMessages.remove(uuid);
    }

    /**
     * Starts the accept loop on its own thread, only once. The timeout is in seconds: -1 sets no
     * socket timeout, and a positive value makes the server stop if no client connects in time.
     * Each accepted client gets a SocketClientTask. When the loop ends for any reason, the service
     * is asked to stop.
     */
    private void startTcpServer(final int timeout) {
        // Listen on TCP port 9001
        if (serverThread != null) return;

        Runnable thread = () -> {
            int currentTimeout = timeout;
            try {
                serverSocket = new ServerSocket(9001);
                // Java treats a socket timeout of 0 as infinite, so a timeout of 0 behaves like -1
                // except that acceptStartTime is never recorded. Example: timeout 30 sets 30000
                // ms.
                if (currentTimeout > -1) serverSocket.setSoTimeout(currentTimeout * 1000);
                AppLogger.info(NetworkCommunicationsService.this, logTag, "TCP server started on port 9001");
                startConnectionWatchdog();
                while (true) {
                    Socket clientSocket;
                    try {
                        acceptStartTime = 0;
                        // Only a pending timed accept gets a start time, which is what
                        // getServerUptime measures.
                        if ( currentTimeout > 0) acceptStartTime = SystemClock.uptimeMillis();
                        clientSocket = serverSocket.accept();
                    } catch (SocketTimeoutException ex) {
                        // With a positive timeout still active, the first expired accept ends the
                        // server. After a client has connected, currentTimeout is -1, so later
                        // timeouts just retry the accept.
                        if ( currentTimeout > 0) break;
                        continue;
                    } catch (Throwable ex) {
                        AppLogger.info(NetworkCommunicationsService.this, logTag, "Server error or closed, exiting: " + TucsyHelpers.describeThrowable(ex));
                        break;
                    }
                    try {
                        AppLogger.info(NetworkCommunicationsService.this, logTag, "Client connection from: " + clientSocket.getInetAddress().getHostAddress());
                        // A client that sends nothing for 15 seconds trips the read timeout in its
                        // task and is dropped.
                        clientSocket.setSoTimeout(15000);
                        SocketClientTask task = new SocketClientTask();
                        // The thread-pool executor lets each client's blocking read loop run in
                        // parallel with the others and with this accept loop.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, clientSocket);
                        addClient(task);
                        // After the first client arrives, the server keeps accepting indefinitely.
                        currentTimeout = -1;
                    } catch (Throwable ex) {
                        AppLogger.info(NetworkCommunicationsService.this, logTag, "Server error, exiting: " + TucsyHelpers.describeThrowable(ex));
                        break;
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                AppLogger.error(NetworkCommunicationsService.this, logTag, ex.toString());
            }
            AppLogger.info(NetworkCommunicationsService.this, logTag, "TCP server stopped");
            // Ask the service to stop
            Intent shutDownIntent = new Intent(NetworkCommunicationsService.this.getApplicationContext(), NetworkCommunicationsService.class);
            shutDownIntent.putExtra("stop", true);
            NetworkCommunicationsService.this.getApplicationContext().startService(shutDownIntent);
            return;
        };
        serverThread = new Thread(thread);
        serverThread.start();
    }
    /**
     * Reads regeneration statistics and the first trip time from the trip database on a background
     * thread and stores them on instance, where handleEngineStatus picks them up. A call while a
     * load is running is ignored. handleEngineStatus calls it again when a regeneration ends, and
     * failures are only logged.
     */
    void loadStartupData() {
       if ( dataLoaderThread != null) return;
       dataLoaderThread = new Thread(() -> {
           try {
               TripDao3 tripDao = instance.tripDb.tripDao();
               instance.regenerationStats = tripDao.getRegenerationStats();
               instance.kmBetweenRegenerations = tripDao.getKmBetweenRegenerations();
               instance.regenInterrupted = tripDao.getInterruptedRegenerationsSince(0);
               instance.firstTripTimestamp = tripDao.getFirstTripTimestamp();
               instance.lastRegenStatus = tripDao.getLastRegenerationInterrupted();

           } catch (Throwable ex) {
               AppLogger.error(getApplicationContext(), logTag, TucsyHelpers.describeThrowable(ex));
           }
           dataLoaderThread = null;
       });
       dataLoaderThread.start();
    }

    /**
     * Builds a Reminder from a CommandMessage and inserts it off the main thread. Missing expiry
     * keys become -1 and missing text becomes "reminder". If the service is running, the refreshed
     * list is then sent to clients. The optional callback runs afterwards in onPostExecute on the
     * main thread.
     */
    public static class ReminderSaveTask extends AsyncTask<CommandMessage, Void, Void> {
        public interface OnFinishedListener {
            void run();
        }
        Context context;
        OnFinishedListener callback = null;

        ReminderSaveTask(Context context) {
            this.context = context;
        }
        ReminderSaveTask(Context context, OnFinishedListener callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(CommandMessage... params) {
            CommandMessage message = params[0];
            Reminder r = new Reminder();
            r.reminderId = message.getLong("id");
            r.expireKm = message.getLong("expire_km", -1);
            r.expireTimestamp = message.getLong("expire_timestamp", -1);
            r.insertKm = message.getLong("insert_km");
            r.insertTimestamp = message.getLong("insert_timestamp");
            r.text = message.getString("text", "reminder");
            ReminderDB.getInstance(context).getReminderDao().insert(r);
            // The context is dropped right after the insert, so the task holds no reference to it
            // once the work is done.
            context = null;
            if ( NetworkCommunicationsService.instance != null) {
                NetworkCommunicationsService.instance.sendReminders();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            if ( callback != null) callback.run();
        }
    }
    /**
     * Runs on every start intent, so the steps that must happen once are guarded: the databases
     * and wake lock are kept when already present, and startTcpServer and loadStartupData ignore
     * repeat calls. instance is assigned first because the loader thread and static callers
     * dereference it. OBD and location services start here only when
     * "services_wait_wince_connection" is false; otherwise each client connection starts them in
     * SocketClientTask.onPreExecute.
     */
    void startServices(final int timeout) {
       AppLogger.loadPreferences(this.getApplicationContext());
       NetworkCommunicationsService.instance = this;
       NotificationsListener.ensureListenerBound(this.getApplicationContext());
       TucsyAccessibilityService.ensureConnected(this.getApplicationContext());
       TTS.requestStop(this, true);
       ServiceHelper.start(this, getPackageName());
       PhoneActionHandler.init(getApplicationContext());
       CalendarManager.init(getApplicationContext());
       if ( instance.tripDb == null) instance.tripDb = TripDB.getInstance(this.getApplicationContext());
       if ( instance.reminderDb == null) instance.reminderDb = ReminderDB.getInstance(this.getApplicationContext());
       if ( instance.fuelDb == null) instance.fuelDb = FuelDB.getInstance(this.getApplicationContext());
       phoneListener = new SignalStrengthListener();
       telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
       telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
       SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
       discoveryAddress = prefs.getString("discovery_address", "");
       boolean enableWifiHotspot = prefs.getBoolean("auto_enable_wifi_hotspot", true);
       boolean useExternalAp = prefs.getBoolean("use_external_ap", false);
       // The hotspot is enabled only when the preference asks for it, no external access point is
       // configured and no debugger is attached.
       if ( enableWifiHotspot && !useExternalAp && !Debug.isDebuggerConnected()) {
           TucsyHelpers.WifiHotspotController.setHotspotEnabled(this.getApplicationContext(), true);
           hotspotStartedHere = true;
       }
       // Foreground notification id 7 is posted before the server starts, keeping the process in
       // the foreground while it listens.
       startForeground(7, TucsyHelpers.buildServicesNotification(this, "Connection service", getResources().getString(R.string.service_active)));
       startTcpServer(timeout);
       loadStartupData();
       if ( wakeLock == null) {
           PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
           // The partial wake lock keeps the CPU running for the socket threads while the screen
           // is off. It is held until shutdown releases it.
           wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TucsyAuto::NetWakeLock");
           wakeLock.acquire();
       }
        boolean waitConnection = prefs.getBoolean("services_wait_wince_connection", true );
        if ( !waitConnection ) {
            if ( !Debug.isDebuggerConnected()) {
                TucsyHelpers.ObdServiceController.sendCommand(this.getApplicationContext(), "start");
            }
            TucsyHelpers.LocationController.controlLocationService(this.getApplicationContext(), "start");
        }
   }
    /**
     * Reads an int preference that is normally stored as a string. If it was stored as an int, the
     * ClassCastException path rewrites it as a string for later reads. Values that cannot be
     * parsed return the default. Examples: stored "20" gives 20; stored int 20 becomes "20" and
     * gives 20; "abc" gives defValue.
     */
    static int getIntPreference(SharedPreferences prefs, String name, int defValue) {
       String defString = Integer.toString(defValue);
       String stringValue = defString;
       try {
           stringValue = prefs.getString(name, defString);
       } catch (ClassCastException ex) {
           stringValue = Integer.toString(prefs.getInt(name, defValue));
           SharedPreferences.Editor edit = prefs.edit();
           edit.remove(name);
           edit.putString(name, stringValue);
           edit.apply();
       }
       try {
           defValue = Integer.parseInt(stringValue);
       } catch (Throwable ex) {
       }
       return defValue;
    }
    /**
     * Always sends a "notify" message with key "DPF:REGENERATING" to clients, except that a
     * removable (finished) notice is skipped entirely while projecting. The color is green for
     * status "end"; otherwise it is orange for removable notices and red for ongoing ones. The
     * value doubles as the timestamp text, falling back to the current time. The system
     * notification is shown at most once per minute for the same title, and an "end" notice
     * repeating the previous title is never shown again.
     */
    static void notifyDpf(Context context, boolean removeNotification, String title, String ticker, String body, String status, String value) {
       if ( removeNotification ) {
           if ( MainActivity.isProjecting())
                return;
       }
       SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");
       String timestamp = value.isEmpty() ? fmt.format(new Date()) : value;
       int alertColor = context.getResources().getColor(removeNotification ? android.R.color.holo_orange_dark : android.R.color.holo_red_dark);
       int endColor = context.getResources().getColor(android.R.color.holo_green_dark);
       int color = status.equals("end") ? endColor : alertColor;
       Drawable draw = context.getResources().getDrawable(R.drawable.ic_dpf);
       String b64Icon = TucsyHelpers.encodeThumbnail(TucsyHelpers.drawableToBitmap(draw, android.R.color.black), android.R.color.black);
       CommandMessage msg = new CommandMessage();
       msg.putString("command", "notify");
       msg.putString("key", "DPF:REGENERATING");
       msg.putString("title", "DPF - " + title);
       msg.putString("ticker", ticker);
       msg.putString("body", body);
       msg.putString("timestamp", timestamp);
       msg.putInt("color", color);
       msg.putString("icon", b64Icon);
       msg.putString("origin", "com.solrinex.tucsy");
       msg.putString("is_ongoing", removeNotification ? "FALSE" : "TRUE");
       msg.putString("app_name", context.getString(R.string.app_name));
       msg.putString("category", "engine_status");
       msg.putString("media_status", status);
       NetworkCommunicationsService.broadcastMessage(context, msg);
       long currentTimestamp = System.currentTimeMillis();
       // Example: "regenerating" updates every few seconds reach clients each time, but the
       // status-bar notification refreshes at most once per 60000 ms.
       if ( title.equals(lastDpfNotifyKey) && (currentTimestamp - lastDpfNotifyTime <= 60000 || status.equals("end"))) return;
       TucsyHelpers.showEventNotification(context, 10101, "DPF - " + title, ticker + " - " + value, R.drawable.ic_dpf, color);
       lastDpfNotifyKey = title;
       lastDpfNotifyTime = currentTimestamp;
    }
    /**
     * Every message to clients passes through here and is mutated in place with status fields. The
     * message is dropped when the hotspot is off (unless in debug mode) or the server is not
     * running. With no clients it is not queued; a discovery datagram is sent instead. After the
     * message goes to every client, all pending messages are resent with acknowledgment tracking.
     */
    public static void broadcastMessage(final Context context, CommandMessage data) {
        if ( !TucsyHelpers.WifiHotspotController.isHotspotOn(context) && !debugMode) {
            return;
        }
        if ( !isRunning()) {
            return;
        }
        if ( clients.isEmpty() ) {
            sendDiscovery("conn9001");
            return;
        }
        // getBatteryPercent returns a negative value while charging, and -1 when the level is
        // unknown.
        data.putInt("battery", getBatteryPercent(context));
        data.putInt("signal", signalLevel);
        data.putString("network",  "H");
        data.putString("language", Locale.getDefault().getLanguage().toLowerCase());
        data.putBoolean("obd_connected", TucsyHelpers.ObdServiceController.getStatus().equals("connected") );
        data.putString("obd_status", TucsyHelpers.ObdServiceController.getStatus());
        data.putLong("currentCarKM", NetworkCommunicationsService.currentCarKm);
        data.putBoolean("routing", MapBoxHandlerService.isNavigating());
        data.putString("phone_status", StatusReceiver.callStatus);
        // The preference block goes out only when marked dirty or when more than 30 seconds have
        // passed since it was last sent, which keeps routine messages small.
        if ( preferencesDirty || System.currentTimeMillis() - lastPreferencesSent > 30000) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean packageOnNotifications = sharedPref.getBoolean("open_on_notifications", false);
            boolean hideNavbar = sharedPref.getBoolean("hide_software_navbar", true);
            boolean hideSplitNavbar = sharedPref.getBoolean("hide_split_navbar", true);
            boolean autoMinimize = sharedPref.getBoolean("auto_minimize", false);
            String engineType = sharedPref.getString("engine_type", "diesel");
            String carBrand = sharedPref.getString("car_brand", "hyundai");
            String theme = sharedPref.getString("theme", "dark");
            boolean enableOBD2 = sharedPref.getBoolean("enable_obd2_query", true);
            boolean startupConnectionAutoOpen = sharedPref.getBoolean("startup_connection_auto_open", false);
            boolean startupConnectionStartMirror = sharedPref.getBoolean("startup_connection_start_mirror", false);
            int speedCrossWarning = getIntPreference(sharedPref, "speed_limit_cross_warning", 15);
            data.putString("main_background_mode", sharedPref.getString("main_background", "standard"));
            data.putString("main_background_md5", sharedPref.getString("main_background_md5", ""));
            data.putString("screensaver_background_mode", sharedPref.getString("screensaver_background", "albumart"));
            data.putString("screensaver_background_md5", sharedPref.getString("screensaver_background_md5", ""));
            data.putBoolean("open_on_notifications", packageOnNotifications);
            data.putBoolean("auto_minimize", autoMinimize);
            data.putBoolean("hide_navbar", hideNavbar);
            data.putBoolean("hide_split_navbar", hideSplitNavbar);
            data.putString("engine_type", engineType);
            data.putString("car_brand", carBrand);
            data.putBoolean("obd_enabled", enableOBD2);
            data.putString("theme", theme);
            data.putBoolean("startup_connection_auto_open", startupConnectionAutoOpen);
            data.putBoolean("startup_connection_start_mirror", startupConnectionStartMirror);
            data.putInt("speed_limit_cross_warning", speedCrossWarning);
            Date datetime = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM");
            data.putString("date", dateFormat.format(datetime).toUpperCase());

            // getShortWeekdays leaves index 0 empty because the weekday constants start at 1, so
            // the joined string starts with a comma that the loop strips. Example: {"", "Sun",
            // "Mon", …} becomes "SUN,MON,…".
            if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                DateFormatSymbols syms = new DateFormatSymbols();
                String[] weekdays = syms.getShortWeekdays();
                String[] months = syms.getShortMonths();
                String weekdaysString = TextUtils.join(",", weekdays);
                while( weekdaysString.startsWith(",")) weekdaysString = weekdaysString.substring(1);
                String monthsString = TextUtils.join(",", months);
                while( monthsString.startsWith(",")) monthsString = monthsString.substring(1);
                data.putString("weekdays", weekdaysString.toUpperCase());
                data.putString("months", monthsString.toUpperCase());
            }
            else {
                data.putString("weekdays", "LUN,MAR,MER,GIO,VEN,SAB,DOM");
                data.putString("months", "GEN,FEB,MAR,APR,MAG,GIU,LUG,AGO,SET,OTT,NOV,DIC");
            }
            preferencesDirty = false;
            lastPreferencesSent = System.currentTimeMillis();
        }
        boolean loadedContacts = PhoneActionHandler.getInstance().isContactsLoaded();
        boolean permissionGranted = hasRequiredPermissions(context);
        data.putBoolean("address_book", loadedContacts);
        data.putBoolean("phone_enabled", permissionGranted);
        data.putString("dpf_status", dpfStatus);
        data.putBoolean("debug", debugMode || TucsyHelpers.ObdServiceController.isDebugMode());
        // location_info messages also carry the recent trip ids. This reads instance directly, so
        // it relies on the service still existing.
        if ( data.getString("command").equals("location_info")) {
            data.putString("!tripsHistory", instance.tripIds);
        }
        synchronized (clients) {
            for (SocketClientTask task : clients) {
                // sendText only posts the write to each client's looper thread; the actual write
                // happens later.
                task.sendText(data.serialize());
            }
        }
        Map<String, CommandMessage> pending = takePendingMessages(false);
        if ( pending != null ) {
            synchronized (clients) {
                for (SocketClientTask task : clients) {
                    for (String uuid : pending.keySet()) {
                        // Each pending message is written to every client, and its uuid is removed
                        // as soon as any one write succeeds.
                        task.sendAndAck(pending.get(uuid).serialize(), uuid);
                    }
                }
            }
        }
    }
    /**
     * Commands handleCommand does not recognize are re-sent as a broadcast intent carrying the
     * sender's IP address and the raw text.
     */
    private void forwardToNotificationsListener(String sender, String data) {
       Intent intent = new Intent("com.solrinex.NOTIFICATION_LISTENER_SERVICE");
       intent.putExtra("command", "udpmessage");
       intent.putExtra("sender", sender);
       intent.putExtra("message", data);
       sendBroadcast(intent);
    }
    /**
     * Returns true only when the data was queued to at least one client. If the server is not
     * running, it starts the service and returns false without keeping the data. If the server
     * runs with no clients, it sends discovery and returns false. The callback fires once per
     * client with that client's write result.
     */
    public static boolean sendToClients(Context context, byte type, byte[] data, ResultCallback callback) {
        if ( !TucsyHelpers.WifiHotspotController.isHotspotOn(context) && !debugMode) {
            return false;
        }
        if ( ! isRunning()) {
            context.startService(new Intent(context, NetworkCommunicationsService.class));
        } else {
            if ( clients.isEmpty()) {
                sendDiscovery("conn9001");
            } else {
                synchronized (clients) {
                    for (SocketClientTask task : clients) {
                        task.sendAsync(type, data, callback);
                    }
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Decodes a 4-byte big-endian length. The masks stop sign extension of each byte. Example:
     * {0,0,1,0} gives 256. A first byte of 0x80 or more yields a negative int, which the reader
     * rejects.
     */
    static int bytesToInt(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 24) +
                ((bytes[1] & 0xFF) << 16) +
                ((bytes[2] & 0xFF) << 8) +
                (bytes[3] & 0xFF);
    }
    /**
     * Returns true when the command was handled and false so the caller forwards it. A bare "ping"
     * string gets an immediate pong without parsing; everything else is parsed and switched on its
     * "command" key.
     */
    boolean handleCommand(Context context, String command) {
        if ( command.equals("ping") ) {
            sendPong();
            return true;
        }
        CommandMessage message = new CommandMessage();
        message.parseSerialized(command);
        switch( message.getString("command")) {
            case "ping" : {
                AppLogger.debug(getApplicationContext(), logTag, "PING");
                // A parsed ping only records client flags; it sends no reply, unlike the bare
                // "ping" text above.
                testClient = message.getBoolean("test_client");
                lastNewsTimestamp = message.getLong("last_news_timestamp");
                return true;
            }
            case "mirror_image_done" : {
                MainActivity.requestFrame(context);
                return true;
            }
            case "mirror_event" : {
                String type = message.getString("type");
                int x = message.getInt("x");
                int y = message.getInt("y");
                MainActivity.dispatchInput(type, x, y);
                return true;
            }
            // Starts or brings MainActivity to the front with the mirroring parameters.
            // Deactivating also sends a pong, so the client gets fresh status.
            case "set_mirror": {
                boolean active = message.getBoolean("active");
                Intent intent = new Intent(NetworkCommunicationsService.this.getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("active", active);
                if (active) {
                    intent.putExtra("screen_width", message.getInt("screen_width"));
                    intent.putExtra("screen_height", message.getInt("screen_height"));
                    intent.putExtra("split_screen", message.getBoolean("split_screen", false));
                    intent.putExtra("start_package", message.getString("start_package", ""));
                }
                startActivity(intent);
                if ( !active ) sendPong();
                return true;
            }
            case "get_trip_info" : {
                long timestamp = message.getLong("trip_timestamp");
                // A trip_timestamp of 0 selects the latest trip.
                if ( timestamp == 0) timestamp = tripDb.tripDao().getLastTripId();
                Trip2 trip =  tripDb.tripDao().getTrip(timestamp);
                CommandMessage trip_info_message = new CommandMessage();
                trip_info_message.putString("command", "trip_info");
                if (trip != null ) {
                    // Trip2 fields are read in the same mapping updateCurrentTrip writes: tripId
                    // is the start time, startKm the last update time, startTimestamp and
                    // endTimestamp the start and end km. If no trip is found, only the bare
                    // "trip_info" command is sent.
                    Date startD = new Date(trip.tripId);
                    Date endD = new Date(trip.startKm);
                    SimpleDateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy");
                    SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm");
                    trip_info_message.putString("!tripDate", dfDate.format(startD));
                    trip_info_message.putString("!tripStartTime", dfTime.format(startD));
                    trip_info_message.putString("!tripEndTime", dfTime.format(endD));
                    trip_info_message.putString("!tripMap", trip.name);
                    trip_info_message.putString("!startAddress", trip.startPlace);
                    trip_info_message.putString("!startLocation", trip.endPlace);
                    trip_info_message.putLong("!startTimestamp", trip.tripId);
                    trip_info_message.putLong("!startKM", trip.startTimestamp);
                    trip_info_message.putString("!endAddress", trip.notes);
                    trip_info_message.putString("!endLocation", trip.label);
                    trip_info_message.putLong("!endTimestamp", trip.startKm);
                    trip_info_message.putLong("!endKM", trip.endTimestamp);
                    trip_info_message.putFloat("!Km/L-TripAvg", trip.averageSpeed);
                    trip_info_message.putFloat("!Km/h-TripAvg", trip.maxSpeed);
                    // durationMillis holds "!totalIdleTime" as stored by updateCurrentTrip and is
                    // multiplied by 1000 on the way out.
                    trip_info_message.putLong("!totalIdleTime", trip.durationMillis * 1000);
                    trip_info_message.putLong("!hardBrakes", trip.accelerationCount);
                    trip_info_message.putLong("!hardAccels", trip.turnCount);
                    trip_info_message.putInt("!driveQuality", trip.score);
                    trip_info_message.putLong("!rgnLenghtKM", trip.brakeCount);
                }
                NetworkCommunicationsService.broadcastMessage(this, trip_info_message);
                return true;
            }
            case "get_contacts":
                broadcastMessage(this, PhoneActionHandler.getInstance().buildContactsParams());
                return true;
            case "get_call_log":
                broadcastMessage(this, PhoneActionHandler.getInstance().buildCallLogParams());
                return true;
            case "get_calendar":
                broadcastMessage(this, CalendarManager.getInstance().buildEventsParams());
                return true;
            case "delete_trip_info" : {
                long timestamp = message.getLong("trip_timestamp");
                // The DAO receives a Trip2 that carries only the id to delete.
                Trip2 oldTrip = new Trip2();
                oldTrip.tripId = timestamp ;
                tripDb.tripDao().delete(oldTrip);
                return true;
            }
            case "get_reminders" :
                sendReminders();
                return true;
            case "get_fuel_history" : {
                sendFuelHistory();
                return true;
            }
            case "add_reminder": {
                Calendar c = Calendar.getInstance();
                // The client sends expire_km as a distance from now; a positive value is turned
                // into an absolute odometer reading. Example: currentCarKm 120000 and expire_km
                // 500 store 120500. Insert km and time are stamped here, and the task broadcasts
                // the updated list.
                long expiresIn = message.getLong("expire_km", -1);
                if (expiresIn > 0) message.putLong("expire_km", expiresIn == -1 ? -1 : NetworkCommunicationsService.currentCarKm + expiresIn);
                message.putLong("insert_km", NetworkCommunicationsService.currentCarKm);
                message.putLong("insert_timestamp", c.getTimeInMillis());
                saveReminderNoCallback(this, message);
                return true;
            }
            case "delete_reminder" : {
                long id = message.getLong("id");
                try {
                    // A negative id deletes every reminder. On failure, the list is not resent.
                    if (id < 0) {
                        reminderDb.getReminderDao().deleteAll();
                    } else {
                        Reminder r = reminderDb.getReminderDao().getReminder(id);
                        reminderDb.getReminderDao().delete(r);
                    }
                } catch ( Throwable ex ) {
                    AppLogger.error(this.getApplicationContext(), logTag, "Unable to delete reminder: " + TucsyHelpers.describeThrowable(ex));
                    return true;
                }
                sendReminders();
                return true;

            }
            case "mark_reminder" : {
                long id = message.getLong("id");
                try {
                    Reminder r = reminderDb.getReminderDao().getReminder(id);
                    // Marks a reminder by negating its positive expiry values, keeping their
                    // magnitude. Example: expireKm 120500 becomes -120500. Values that are already
                    // negative or -1 stay as they are. The reminder is then passed back to insert
                    // with its existing id.
                    if ( r.expireKm > 0) r.expireKm = -r.expireKm;
                    if ( r.expireTimestamp > 0 ) r.expireTimestamp = -r.expireTimestamp;
                    reminderDb.getReminderDao().insert(r);
                } catch ( Throwable ex ) {
                    AppLogger.error(this.getApplicationContext(), logTag, "Unable to mark reminder: " + TucsyHelpers.describeThrowable(ex));
                    return true;
                }
                sendReminders();
                return true;
            }
            case "start_package" : {
                String packageName = message.getString("package", "");
                // A package without a launch intent is silently ignored.
                Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            }
            case "get_shortcut_packages" :
                sendShortcutPackages();
                return true;
            case "stop_speaking" :
                TTS.stopSpeaking(context.getApplicationContext());
                return true;
            case "get_weather" :
                LocationService.sendPendingMessages();
                return true;
            case "get_album_art" : {
                String artist = message.getString("artist", "");
                String name = message.getString("title", "");
                String album = message.getString("full_info", "");
                NowPlayingHelper.sendAlbumInfo(context.getApplicationContext(), artist, name, album);
                return true;
            }
            case "set_media_starred" : {
                String type = message.getString("type", "media");
                boolean enable = message.getBoolean("starred");
                if ( type.equals("media")) {
                    String artist = message.getString("artist", "");
                    String title = message.getString("title", "");
                    NowPlayingHelper.setStarred(context.getApplicationContext(), artist, title, enable);
                } else if ( type.equals("news")){
                    String source = message.getString("artist", "");
                    LocationService.setNewsStarred(context.getApplicationContext(), source, enable);
                }
                return true;
            }
            case "get_starred_media" : {
                NowPlayingHelper.sendStarredList(context.getApplicationContext());
                return true;
            }
            case "get_starred_media_info" : {
                String id = message.getString("key", "");
                NowPlayingHelper.sendStarredInfo(context.getApplicationContext(), id);
                return true;
            }
            case "media_command" : {
                String mediaCommand = message.getString("set_media_status");
                // "playlist_goto" jumps to a queue item by id, "play_playlist" goes to
                // NowPlayingHelper.toggleStar with the given name, and any other value is passed
                // on as a transport command.
                if ( mediaCommand.equals("playlist_goto")) {
                    NowPlayingHelper.skipToQueueItem(message.getLong("id"));
                } else if ( mediaCommand.equals("play_playlist")) {
                    NowPlayingHelper.toggleStar(context, message.getString("name"));
                } else {
                    NowPlayingHelper.sendTransportCommand(context, mediaCommand);
                }
                return true;
            }
            case "phone_command" : {
                String callCommand = message.getString("set_call");
                if (callCommand.equals("end")) {
                    TucsyHelpers.CallController.endCall(context );
                } else if (callCommand.equals("answer")) {
                    TucsyHelpers.CallController.answerCall(context);
                }
                return true;
            }
            case "spotify_this" : {
                String artist = message.getString("artist", "");
                String title = message.getString("title", "");
                SpotifyService.openTrackInSpotify(this.getApplicationContext(), title, artist);
                return true;
            }
            // Stores a refuel in Trip fields using the mapping that sendFuelHistory reads back.
            // The km falls back to currentCarKm, and the price is also saved as a preference. The
            // save runs asynchronously and only logs when done.
            case "save_refuel" : {
                Trip trip = new Trip();
                trip.startTimestamp = message.getLong("timestamp");
                trip.totalFuelUsage = message.getFloat("price_per_litre");
                trip.avgSpeed = message.getFloat("litres");
                trip.avgConsumption = message.getFloat("expense");
                trip.endTimestamp = message.getLong("km", NetworkCommunicationsService.currentCarKm);
                trip.startLatitude = message.getFloat("latitude");
                trip.startLongitude = message.getFloat("longitude");
                trip.encodedLocationHistory = message.getString("brand");
                trip.speedHistory = message.getString("address");
                trip.hardBrakesCount = message.getInt("tank_fill");
                trip.hardAccelsCount = message.getInt("self");
                FuelHistoryActivity.SaveFuelRecordTask saveTask = new FuelHistoryActivity.SaveFuelRecordTask(this.getApplicationContext(), () -> {Log.i(logTag, "Saved fuel info");});
                saveTask.execute(trip);
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                edit.putString("fuel_price_euro_litre", Float.toString(trip.totalFuelUsage));
                edit.apply();
                return true;
            }
            case "require_last_refuel_info" :
                LocationService.notifyFuelStop(getApplicationContext(), true);
                return true;

            case "get_url_preview": {
                Intent intent = new Intent(getApplicationContext(), ScreenshotService.class);
                intent.putExtra("location", message.getString("url"));
                startService(intent);
                return true;
            }
            case "sync_backgrounds":
                // The incoming message is reused as the reply, so its flags stay in it and the
                // command becomes "backgrounds". Image data is attached only for backgrounds the
                // client asked for: main when its mode is not "standard", screensaver only when
                // its mode is "custom". Otherwise an empty md5 is sent.
                message.putString("command", "backgrounds");
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                String mainBackgroundMode = sharedPreferences.getString("main_background", "standard");
                message.putString("main_background_mode", mainBackgroundMode);
                if ( message.getBoolean("main")) {
                    if ( !mainBackgroundMode.equals("standard")) {
                        message.putString("main_background_md5", sharedPreferences.getString("main_background_md5", ""));
                        message.putString("main_background_data", TucsyHelpers.base64OfFile(getApplicationContext().getFilesDir().getPath() + "/main_background.jpg"));
                    } else {
                        message.putString("main_background_md5", "");
                    }
                }
                String screenSaverBackgroundMode = sharedPreferences.getString("screensaver_background", "standard");
                message.putString("screensaver_background_mode", screenSaverBackgroundMode);
                if ( message.getBoolean("screensaver")) {
                    if ( screenSaverBackgroundMode.equals("custom")) {
                        message.putString("screensaver_background_md5", sharedPreferences.getString("screensaver_background_md5", ""));
                        message.putString("screensaver_background_data", TucsyHelpers.base64OfFile(getApplicationContext().getFilesDir().getPath() + "/screensaver_background.jpg"));
                    } else {
                        message.putString("screensaver_background_md5", "");
                    }
                }
                NetworkCommunicationsService.broadcastMessage(this, message);
                return true;

            case "map_command":
                MapBoxHandlerService.handleCommand(getApplicationContext(), message);
                return true;
            // Unknown commands return false, so SocketClientTask forwards them to the
            // notifications listener.
            default:
                return false;
        }
    }
    public interface ResultCallback {
       void onResult(boolean status);
    }

    /**
     * Splits milliseconds into whole minutes and leftover seconds. Example: 125000 ms gives "2
     * min, 5 sec".
     */
    static String formatDuration(long millis) {
       return String.format("%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }
    /**
     * Builds an "engine_status" message from the engine extras, with every value except "command"
     * copied as a string. It updates the odometer, fuel-stop detection and the regeneration state,
     * then updates the current trip and broadcasts. Simulated data is processed the same way, but
     * nothing is persisted.
     */
    public static void handleEngineStatus(Context context, Bundle extras, boolean isSimulation) {
       if ( instance == null ) return;
       CommandMessage message = new CommandMessage();
       message.putString("command", "engine_status");
       for( String key: extras.keySet()) {
           if (key.equals("command")) continue;
           Object obj = extras.get(key);
           if ( obj == null ) continue;
           message.putString(key, obj.toString());
       }
       SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
       SharedPreferences.Editor edit = sharedPref.edit();
       boolean editChanged = false;
       float egt = extras.getFloat("!egt", -1);
       float km = extras.getFloat("!km", -1);
       long ts = System.currentTimeMillis();
       float egr = extras.getFloat("!egr", 0 );
       if ( km > 0 ) {
           NetworkCommunicationsService.currentCarKm = (long)km;
       }
       long stopTime = extras.getLong("!stopTime", 0);
       // A stop counts when "!stopTime" exceeds 60. Only changes matter: entering a stop starts
       // fuel-stop detection, and leaving it reports the stop.
       boolean isStopping = stopTime > 60;
       if ( isStopping && !stopDetected) {
           AppLogger.info(context, logTag, "Stop detected - asking for fuel");
           LocationService.startFuelStopDetection(context, false);
       } else if ( stopDetected && !isStopping) {
           LocationService.notifyFuelStop(context, true);
       }
       stopDetected = isStopping;
       // Outside the vehicle (no connection and not charging), trip updates are treated like
       // simulation and not saved.
       boolean notInCar = !StatusReceiver.isTucsonConnected() && !StatusReceiver.isCharging(context);
       // Regeneration tracking needs both a positive exhaust temperature and a positive km;
       // otherwise the status is "unknown".
       if ( egt > 0 && km > 0 ) {
           boolean canNotify = sharedPref.getBoolean("notify_dpf_regeneration", true);
           boolean checkEGR = sharedPref.getBoolean("regeneration_check_egr", true);
           boolean isRegenerating = sharedPref.getBoolean("isRegenerating", false);
           float lastRegenerationStartKM = sharedPref.getFloat("lastRegenerationStartKM", 0);
           float lastRegenerationEndKM = sharedPref.getFloat("lastRegenerationEndKM", 0);
           long lastRegenerationStartTS = sharedPref.getLong("lastRegenerationStartTS", 0);
           float kmBetweenRegenerations = sharedPref.getFloat("kmBetweenRegenerations", 500);
           long lastRegenerationLengthTime = sharedPref.getLong("lastRegenerationLengthTime", 15);
           float lastRegenerationLengthKM = sharedPref.getFloat("lastRegenerationLengthKM", 15);
           // Distance and time since the recorded regeneration start, or 0 when no start was ever
           // recorded.
           float lastRegenerationLength = lastRegenerationStartKM > 0 ? km - lastRegenerationStartKM : 0;
           long lastRegenerationTime = lastRegenerationStartKM > 0 ? ts - lastRegenerationStartTS : 0;
           if ( instance.kmBetweenRegenerations > 0 ) kmBetweenRegenerations = instance.kmBetweenRegenerations;
           String ignoreEngineNotification = sharedPref.getString("ignoreEngineNotification", "");
           message.putFloat("!last_regeneration_length_km", lastRegenerationLengthKM);
           message.putLong("!last_regeneration_length_time", lastRegenerationLengthTime);
           message.putFloat("!since_last_regeneration_km", lastRegenerationLength);
           message.putLong("!since_last_regeneration_time", lastRegenerationTime);
           // Remaining km to the next expected regeneration. Example: start 120000, interval 500,
           // current 120300 gives "200.0".
           message.putString("!next_regeneration_expected_km", Float.toString(lastRegenerationStartKM > 0 ? lastRegenerationStartKM + kmBetweenRegenerations - km : 0));
           message.putFloat("!kmBetweenRegenerations", kmBetweenRegenerations );
           if ( instance.regenerationStats != null ) {
               message.putFloat("!rgnAvgLength", instance.regenerationStats.avgLength);
               message.putFloat("!rgnMinLength", instance.regenerationStats.minLength);
               message.putFloat("!rgnMaxLength", instance.regenerationStats.maxLength);
           }
           message.putInt("!rgnInterrupted", instance.regenInterrupted);
           message.putLong("!firstTripTimestamp", instance.firstTripTimestamp);
           message.putInt("!rgnLastStatus", instance.lastRegenStatus);
           boolean stopping = false;
            // The thresholds form a hysteresis: a regeneration starts above 500 degrees (only when
            // EGR is below 1, if that check is enabled) and ends at 450 or below. Between the two,
            // the state does not change. In simulation, the change is computed but not saved, so
            // the next real reading still sees the stored flag.
            if ( isRegenerating && egt <= 450) {
               if ( !isSimulation ) {
                   edit.putBoolean("isRegenerating", false);
                   editChanged = true;
               }
               isRegenerating = false;
               stopping = true;
            } else if ( !isRegenerating && egt > 500 && (!checkEGR || egr < 1)){
                // The new interval is the distance since the previous start, or 500 the first
                // time. Example: previous start 120000 and start now at 120480 store 480.
                kmBetweenRegenerations = lastRegenerationStartKM == 0 ? 500 : km - lastRegenerationStartKM;
                if ( !isSimulation ) {
                    edit.putBoolean("isRegenerating", true);
                    edit.putFloat("lastRegenerationStartKM", km);
                    edit.putLong("lastRegenerationStartTS", ts);
                    edit.putFloat("kmBetweenRegenerations", kmBetweenRegenerations);
                    editChanged = true;
                }
                isRegenerating = true;
            }
            // When a regeneration ends, its length is stored, the status returns to "ok", a
            // finished notice may be sent, and the statistics are reloaded from the database.
            if ( stopping ) {
                if ( !isSimulation ) {
                    edit.putFloat("lastRegenerationEndKM", km);
                    edit.putFloat("lastRegenerationLengthKM", lastRegenerationLength);
                    edit.putLong("lastRegenerationLengthTime", lastRegenerationTime);
                    editChanged = true;
                }
                dpfStatus = "ok";
                if (canNotify) {
                    String body = String.format(context.getResources().getString(R.string.regeneration_finished_body), formatDuration(lastRegenerationTime), (long) lastRegenerationLength);
                    String summary = String.format("%d KM - %s", (long) lastRegenerationLength, formatDuration(lastRegenerationTime));
                    notifyDpf(context, true, context.getResources().getString(R.string.regeneration_finished), summary, body, "end", "");
                }
                instance.loadStartupData();
            }
            if ( isRegenerating ) {
                long lengthTime = lastRegenerationTime;
                long lengthKM = (long) lastRegenerationLength;
                message.putLong("!rgnLenghtKM", lengthKM);
                message.putLong("!rgnStartKM", (long)lastRegenerationStartKM);
                dpfStatus = "regenerating";
                // An interval under 100 km adds an extra paragraph to the ongoing notice.
                boolean inlimbo = kmBetweenRegenerations < 100;
                if ( canNotify ) {
                    String body = String.format(context.getResources().getString(R.string.regenerating_body1), formatDuration(lengthTime), lengthKM);
                    if ( inlimbo ) {
                        body += "\n\n(" + context.getResources().getString(R.string.regenerating_body2) + ")";
                    }
                    body += "\n\n\n" + String.format(context.getResources().getString(R.string.regenerating_body3), formatDuration(lastRegenerationLengthTime), (long)lastRegenerationLengthKM);
                    String summary = String.format("%d KM - %s", lengthKM, formatDuration(lengthTime));
                    // The ongoing notice is suppressed while ignoreEngineNotification is
                    // "regenerating"; the value shown is the temperature, e.g. "620° C".
                    if ( !ignoreEngineNotification.equals("regenerating")) {
                        String temperature = String.format("%.0f° C", egt);
                        notifyDpf(context, false, context.getResources().getString(R.string.regenerating), summary, body, "regenerating", temperature);
                    }
                }
            } else {
                if ( canNotify ) {
                    if (lastRegenerationStartKM + kmBetweenRegenerations - 25 < km) {
                    }
                }
                dpfStatus = "ok";
            }
           // The ignore marker is cleared once the status moves away from the value it suppressed.
           if ( !dpfStatus.equals(ignoreEngineNotification) && !ignoreEngineNotification.isEmpty()) {
               edit.putString("ignoreEngineNotification", "");
               editChanged = true;
           }
       } else {
           dpfStatus = "unknown";
       }
       message.putString("!dpf_status", dpfStatus);
       if ( !isSimulation ) {
           if ( extras.containsKey("!Km/L-TripHistory")) {
               edit.putString("lastTripConsumptionHistory", extras.getString("!Km/L-TripHistory"));
               editChanged = true;
           }
           if ( extras.containsKey("!Km/h-TripHistory")) {
               edit.putString("lastTripSpeedHistory", extras.getString("!Km/h-TripHistory"));
               editChanged = true;
           }
       }
       if ( editChanged ) edit.apply();
       // The trip is updated before the complete-history keys are removed, because
       // updateCurrentTrip copies them into the trip; they are then left out of the broadcast.
       updateCurrentTrip(context, message, isSimulation | notInCar);
       if ( message.containsKey("!Km/L-CompleteHistory"))message.remove("!Km/L-CompleteHistory");
       if ( message.containsKey("!Km/h-CompleteHistory"))message.remove("!Km/h-CompleteHistory");
       // Fuel since the last refuel adds the current trip's running total, which updateCurrentTrip
       // takes from "!TotalFuel-L".
       float consumedLiters = instance.fuelUsedSinceRefuel;
       if ( instance.currentTrip != null ) {
           consumedLiters += instance.currentTrip.overallScore;
       }
       message.putFloat("!fuelUsageSinceLastRefuel", consumedLiters);
       NetworkCommunicationsService.broadcastMessage(context, message);
       TucsyHelpers.ConfirmDialogHelper.setPendingEngineData(message);
    }
    /**
     * On the first call after start, loads the latest stored trip and resumes it if it was updated
     * within sameTripMaxMinutes; otherwise it creates a new Trip2 whose tripId is now. Each call
     * then merges location or engine fields into that trip, stamps startKm with the current time
     * as the last update, and inserts it unless the data is simulated, from a test client, or a
     * debugger is attached.
     */
    public static void updateCurrentTrip(Context context, CommandMessage data, boolean isSimulation) {
       if ( instance == null) return;
       long timestamp = System.currentTimeMillis();
       if ( instance.currentTrip == null) {
           SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
           sameTripMaxMinutes = getIntPreference(prefs, "same_trip_max_time_distance", 5);
           TripDao3 tripDAO = instance.tripDb.tripDao();
           Trip2 rTrip =  tripDAO.getLatestTrip();
           NetworkCommunicationsService.currentCarKm = tripDAO.getCurrentCarKm();
           if ( rTrip != null ) {
               long diff = (timestamp - rTrip.startKm);
               // Example: with 5 minutes allowed, a trip last updated 3 minutes ago is resumed,
               // and one from 7 minutes ago is not.
               if ( diff < 1000L  * 60 * sameTripMaxMinutes) {
                   instance.currentTrip = rTrip;
               }
               // Generate trips id string
               long tripIds[] = tripDAO.getLastTripIds(10);
               StringBuilder tripString = new StringBuilder();
               for ( Long tripId : tripIds ) {
                   if ( tripString.length() > 0 ) tripString.append("+");
                   tripString.append(tripId.toString());
               }
               instance.tripIds = tripString.toString();
           }
           TripDao fuelTripDao = FuelDB.getInstance(context).getFuelDao();
           if ( fuelTripDao != null ) {
               Trip[] fuels = fuelTripDao.getLastFuels(1);
               if (fuels != null && fuels.length >= 1) {
                   Trip lastRefuel = fuels[0];
                   // Fuel since refuel is computed only when the last refuel was marked with
                   // tank_fill 1, counting from that refuel's km.
                   if (lastRefuel.hardBrakesCount == 1 ) {
                       instance.fuelUsedSinceRefuel = tripDAO.getFuelUsedSinceKm(lastRefuel.endTimestamp);
                   }
               }
           }
           if ( instance.currentTrip == null ) {
               instance.currentTrip = new Trip2();
               instance.currentTrip.tripId = timestamp;
           }
       }
       // Every message passing through here carries the recent trip ids.
       data.putString("!tripsHistory", instance.tripIds);
       if ( data.getString("command").equals("location_info")) {
           Log.i(logTag, "Updating trip from location info");
           instance.currentTrip.startPlace = data.getString("!startAddress", instance.currentTrip.startPlace);
           instance.currentTrip.endPlace = data.getString("!startLocation", instance.currentTrip.endPlace);
           instance.currentTrip.notes = data.getString("!currentAddress", instance.currentTrip.notes);
           instance.currentTrip.label = data.getString("!currentLocation", instance.currentTrip.label);
           instance.currentTrip.name = data.getString("!tripMap", instance.currentTrip.name);
           instance.currentTrip.routeName = data.getString("!tripLocationHistory", instance.currentTrip.routeName);
           instance.currentTrip.brakeScore = data.getFloat("!startLatitude", instance.currentTrip.brakeScore);
           instance.currentTrip.accelerationScore = data.getFloat("!startLongitude", instance.currentTrip.accelerationScore);
           instance.currentTrip.turnScore = data.getFloat("!currentLatitude", instance.currentTrip.turnScore);
           instance.currentTrip.speedScore = data.getFloat("!currentLongitude", instance.currentTrip.speedScore);
           if ( startLocation.isEmpty() && !instance.currentTrip.endPlace.isEmpty()) {
               startLocation = instance.currentTrip.endPlace;
           }
           if ( !instance.currentTrip.label.isEmpty()) {
               if ( !startLocation.equals(instance.currentTrip.label)) {
                   currentLocation = instance.currentTrip.label;
               }
           }
           // The estimated destination is the first name returned for 60, or the current location
           // label when the query returns nothing.
           List<TripDao3.TripName> times = instance.tripDb.tripDao().getLikelyDestinations(60);
           if ( times == null || times.size() <= 0) estimatedDestination = instance.currentTrip.label;
           else {
               Log.i(logTag, "Updating estimated trip destination to [" + times.get(0).name + "]");
               estimatedDestination = times.get(0).name;
           }

       } else if ( data.getString("command").equals("engine_status") ) {
           Log.i(logTag, "Updating trip from engine status");
           // The start km is set only once per trip; the end km follows every engine update.
           if ( instance.currentTrip.startTimestamp < 1) instance.currentTrip.startTimestamp = (long)data.getFloat("!km");
           instance.currentTrip.endTimestamp = (long)data.getFloat("!km");
           instance.currentTrip.averageSpeed = data.getFloat("!Km/L-TripAvg");
           instance.currentTrip.maxSpeed = data.getFloat("!Km/h-TripAvg");
           if ( data.containsKey("!totalIdleTime")) {
               instance.currentTrip.durationMillis = data.getLong("!totalIdleTime");
           }
           // These keys exist only while a regeneration is in progress, since handleEngineStatus
           // adds them only then.
           if ( data.containsKey("!rgnLenghtKM")) {
               instance.currentTrip.brakeCount = data.getLong("!rgnLenghtKM");
               instance.currentTrip.endKm = data.getLong("!rgnStartKM");
           }
           instance.currentTrip.accelerationCount = data.getLong("!hardBrakesCount");
           instance.currentTrip.turnCount = data.getLong("!hardAccelsCount");
           instance.currentTrip.score = data.getInt("!driveQuality");
           instance.currentTrip.vehicle = data.getString("!Km/h-CompleteHistory", instance.currentTrip.vehicle);
           instance.currentTrip.driver = data.getString("!Km/L-CompleteHistory", instance.currentTrip.driver);
           instance.currentTrip.fuelScore = data.getFloat("!FuelPrice-E", instance.currentTrip.fuelScore);
           instance.currentTrip.overallScore = data.getFloat("!TotalFuel-L", instance.currentTrip. overallScore);
        }
       // startKm is reused as the last-update time, which the same-trip window above compares
       // against.
       instance.currentTrip.startKm = timestamp;
       if ( !isSimulation && !testClient && !Debug.isDebuggerConnected())
           instance.tripDb.tripDao().insert(instance.currentTrip);
    }
    /**
     * Big-endian encoding used for outgoing frame lengths, the inverse of bytesToInt. Example: 300
     * gives {0,0,1,44}.
     */
    public static byte[] intToBytes(int value) {
       return new byte[] {
               (byte) (value >>> 24),
               (byte) (value >>> 16),
               (byte) (value >>> 8),
               (byte) value};
    }

    /**
     * Both save helpers run the task on the thread-pool executor, so reminder saves do not queue
     * behind other AsyncTasks.
     */
    public static void saveReminder(Context context, CommandMessage message, ReminderSaveTask.OnFinishedListener callback) {
        ReminderSaveTask task = new ReminderSaveTask(context, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
    }
    public static void saveReminderNoCallback(Context context, CommandMessage message) {
        ReminderSaveTask task = new ReminderSaveTask(context);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
    }
    /**
     * Marking preferences dirty makes the next broadcast carry the full preference block, so a new
     * client receives it at once.
     */
    void addClient(SocketClientTask task) {
       markPreferencesDirty();
       synchronized (clients) {
           clients.add(task);
           AppLogger.info(this, logTag, "Task added, list count: " + clients.size());
       }
    }

    /**
     * Reads the sticky battery intent without registering a receiver. Returns the percentage,
     * negated while charging or full, and -1 when level or scale is missing or the read fails.
     * Example: level 45, scale 100, charging gives -45.
     */
    public static int getBatteryPercent(Context context) {
       try {
           Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
           int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
           int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
           int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
           boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
           if ( level == -1 || scale == -1) return -1;
           return ((int)(((float)level / (float)scale) * 100.0f)) * (isCharging ? -1 : 1);
       } catch (Throwable e) {
           e.printStackTrace();
       }
       return -1;

    }
    /**
     * Runs on the main thread after a client task ends. When the last client leaves while the
     * server is still up, discovery restarts, unless the hotspot is off outside debug mode.
     */
    void removeClient(SocketClientTask task) {
       synchronized (clients) {
           clients.remove(task);
           AppLogger.info(this, logTag, "Task removed, list count: " + clients.size());
       }
       if ( !TucsyHelpers.WifiHotspotController.isHotspotOn(this.getApplicationContext()) && !debugMode) return;
       if ( clients.isEmpty() && serverSocket != null) {
           startConnectionWatchdog();
       }

    }

    static boolean hasRequiredPermissions(Context context) {
       // check all permissions needed in service
       if ( context.checkSelfPermission(Manifest.permission.CALL_PHONE ) != PackageManager.PERMISSION_GRANTED ) return false;
       if ( context.checkSelfPermission(Manifest.permission.SEND_SMS ) != PackageManager.PERMISSION_GRANTED )   return false;
       if ( context.checkSelfPermission(Manifest.permission.READ_CALL_LOG ) != PackageManager.PERMISSION_GRANTED ) return false;
       if ( context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_GRANTED ) return false;
       return true;
    }
    /**
     * Keeps signalLevel on a 0..4 scale. On older API levels the GSM value (0..31) is scaled
     * linearly; for example, 20 gives 20/31*4 = 2.58, truncated to 2.
     */
    private class SignalStrengthListener extends PhoneStateListener
    {
       // Get the Signal strength from the provider, each time there is an update
       @Override
        public void onSignalStrengthsChanged(android.telephony.SignalStrength signalStrength)
        {
            super.onSignalStrengthsChanged(signalStrength);
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                signalLevel = signalStrength.getLevel();

            } else {
                signalLevel = (int)((float)signalStrength.getGsmSignalStrength() / 31.0f * 4.0f);
            }

        }
    }
    /**
     * Handles one client connection. Incoming frames are a 4-byte big-endian length followed by
     * UTF-8 text, with no type byte. Outgoing frames add a leading type byte. Reading runs in
     * doInBackground, while all writes run on a private looper thread started in onPreExecute, so
     * sends never block the reader and stay in order. When reading ends, the socket is closed, the
     * looper is quit and onPostExecute removes the task.
     */
    private class SocketClientTask extends AsyncTask<Socket, Void, Void> {
       Socket socket = null;
       OutputStream output = null;
       DataInputStream input = null;
       Handler handler = null;

        protected Void doInBackground(Socket... params) {
            socket = params[0];
            try {
                // Disabling Nagle's algorithm sends small command frames immediately instead of
                // batching them.
                socket.setTcpNoDelay(true);
                input = new DataInputStream(socket.getInputStream());
                output = new BufferedOutputStream(socket.getOutputStream());
                // Ask the notifications listener service for its list and canned responses when a connection opens
                Intent listCommand = new Intent("com.solrinex.NOTIFICATION_LISTENER_SERVICE");
                listCommand.putExtra("command", "list");
                NetworkCommunicationsService.this.sendBroadcast(listCommand);
                listCommand = new Intent("com.solrinex.NOTIFICATION_LISTENER_SERVICE");
                listCommand.putExtra("command", "update_canned_responses");
                NetworkCommunicationsService.this.sendBroadcast(listCommand);
                // The buffer only grows, reused across messages up to the 512000-byte cap.
                byte[] buffer = new byte[1];
                byte[] messageLengthBytes = new byte[4];
                while ( true) {
                    try {
                        // A silent client times out after 15 seconds here and is dropped; a closed
                        // stream throws an IOException caught below.
                        input.readFully(messageLengthBytes, 0, 4);
                    } catch (SocketTimeoutException ex) {
                        AppLogger.warning(NetworkCommunicationsService.this, logTag, "read size timeout");
                        break;

                    }
                    int messageLength = bytesToInt(messageLengthBytes);
                    // Reject invalid message sizes
                    if ( messageLength < 0 || messageLength > 512000) {
                        // Logs the four rejected length bytes as text before dropping the
                        // connection.
                        String messageData = new String(messageLengthBytes);
                        AppLogger.error(NetworkCommunicationsService.this, logTag, "Received: [" + messageData + "]\n");
                        break;
                    }
                    if ( buffer.length < messageLength) buffer = new byte[messageLength];
                    try {
                        input.readFully(buffer, 0, messageLength);
                    } catch (SocketTimeoutException ex) {
                        AppLogger.warning(NetworkCommunicationsService.this, logTag, "read data timeout");
                        break;
                    }
                    String command = new String(buffer, 0, messageLength, "UTF-8");
                    // Acknowledgment frames from the client are skipped without dispatch.
                    if ( command.contains("ack_message")) continue;
                    if (!handleCommand(NetworkCommunicationsService.this, command)) {
                        forwardToNotificationsListener(socket.getInetAddress().getHostAddress(), command);
                    }
               }
            } catch (IOException ex) {
                AppLogger.error(NetworkCommunicationsService.this, logTag, "IO Excetpion in communication thread: " + TucsyHelpers.describeThrowable(ex));
                ex.printStackTrace();
            } catch (Throwable ex) {
                AppLogger.error(NetworkCommunicationsService.this, logTag, "Excetpion in communication thread: " + TucsyHelpers.describeThrowable(ex));
            }
            closeSocket();
            // Quitting the looper from a posted runnable lets writes already queued before it
            // finish, then ends the writer thread.
            handler.post(() -> { try { Looper.myLooper().quitSafely(); } catch (Throwable ex) { } });
            return null;
        }

        /**
         * Runs on the main thread before doInBackground. The writer thread sets handler once its
         * looper is prepared. Every new connection also starts the OBD and location services.
         */
        protected void onPreExecute() {
            final SocketClientTask task = this;
            Thread th = new Thread() {
                public void run() {
                    Looper.prepare();
                    task.handler = new Handler();
                    Looper.loop();
                }
            };
            th.start();
            TucsyHelpers.ObdServiceController.sendCommand(NetworkCommunicationsService.this.getApplicationContext(), "start");
            TucsyHelpers.LocationController.controlLocationService(NetworkCommunicationsService.this.getApplicationContext(), "start");
        }

        /**
         * Posts the write to the writer thread, so calls return at once and frames go out in call
         * order. The callback runs on that thread with the write result. If posting throws, the
         * error is logged and the callback is not invoked.
         */
        void sendAsync(byte type, byte[] data, final ResultCallback callback) {
           try {
               handler.post(
                       () -> {
                           boolean status = writeMessage(type, data);
                           if (callback != null) {
                               callback.onResult(status);
                           }
                       }
               );
           } catch (Throwable ex) {
              AppLogger.error(NetworkCommunicationsService.this, logTag, "invalid sendBuffer");
          }
        }
        /**
         * Writes one frame as the type byte, the 4-byte length, then the payload, flushed
         * together. Example: text "hi" goes out as 0, 0 0 0 2, 'h', 'i'. Returns false when the
         * socket or stream is missing or the write fails.
         */
        synchronized boolean writeMessage(byte messageType, byte[] data) {
           if (socket == null) return false;
           if ( output == null) return false;
            try {
                byte[] size = intToBytes(data.length);
                output.write(messageType);
                output.write(size, 0, 4);
                output.write(data, 0, data.length);
                output.flush();
                return true;
            } catch (IOException ex) {
                AppLogger.error(NetworkCommunicationsService.this, logTag, "unable to send message data");
            } catch (Throwable ex) {
                AppLogger.error(NetworkCommunicationsService.this, logTag, "Something broken sending data message");
            }
            return false;
        }
        /**
         * Closing makes the blocked read in doInBackground throw, which ends the client loop;
         * errors are ignored.
         */
        void closeSocket() {
           try {
               socket.close();
           } catch (Throwable ex) {}
        }
        void sendText(String message) {
            sendAsync(NetworkCommunicationsService.messageTypeText, message.getBytes(), null);
        }

        /**
         * The pending entry is removed only after a successful write. A failed write leaves it in
         * the map, so the next broadcast resends it.
         */
        void sendAndAck(String message, String uuid) {
           if (uuid == null)  {
               sendText(message);
           }
           sendAsync(NetworkCommunicationsService.messageTypeText, message.getBytes(), (status) ->
           {
               if (status ) {
                   removePending(uuid);
               }
           });
        }
        @Override
        protected void onPostExecute(Void result) {
            removeClient(this);
        }
    }
}
