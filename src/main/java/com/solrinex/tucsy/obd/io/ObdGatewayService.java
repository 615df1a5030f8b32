/*
 * Runs an Android service that connects over Bluetooth to an OBD-II adapter, pushes commands
 * through the inherited job queue and turns the answers into a telemetry Bundle for
 * NetworkCommunicationsService. A looper thread started in onCreate runs connection attempts,
 * result handling and cycle scheduling, while executeQueue takes jobs from the queue and posts
 * each finished job back to that thread. Each polling cycle ends with a CycleEndCommand marker.
 * Its result triggers publishTelemetry, which derives fuel economy, trip averages, acceleration
 * and driving-quality figures, and then schedules queueMonitorJobs one second later to queue the
 * next cycle. The static flags connecting and stopRequested tie the start, restart and stop
 * requests from onStartCommand to errors seen on the queue thread.
 */
package com.solrinex.tucsy.obd.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.solrinex.tucsy.NetworkCommunicationsService;
import com.solrinex.tucsy.R;
import com.solrinex.tucsy.StatusReceiver;
import com.solrinex.tucsy.TucsyHelpers;
import com.solrinex.tucsy.Pid;
import com.solrinex.tucsy.CommandQueue;
import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.control.DistanceSinceCCCommand;
import com.github.pires.obd.commands.engine.MassAirFlowCommand;
import com.github.pires.obd.commands.engine.RPMCommand;
import com.github.pires.obd.commands.engine.ThrottlePositionCommand;
import com.github.pires.obd.commands.fuel.AirFuelRatioCommand;
import com.github.pires.obd.commands.fuel.ConsumptionRateCommand;
import com.github.pires.obd.commands.protocol.EchoOffCommand;
import com.github.pires.obd.commands.protocol.LineFeedOffCommand;
import com.github.pires.obd.commands.protocol.ObdResetCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.commands.protocol.TimeoutCommand;
import com.github.pires.obd.commands.temperature.AmbientAirTemperatureCommand;
import com.github.pires.obd.enums.ObdProtocols;
import com.github.pires.obd.exceptions.UnsupportedCommandException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Pattern;

public class ObdGatewayService extends ObdQueueService {

    /**
     * Keeps a trip-long average of one value in one-minute windows. Each closed window adds its
     * mean to samples. Values loaded from the previous trip are stored as negatives, so they
     * appear in some history strings but never in the average.
     */
    private class RollingAverage {
        /**
         * Open window. Its mean becomes one entry of samples when a value arrives more than 60 s
         * after the window started.
         */
        private SampleWindow window = new SampleWindow();
        /**
         * Window means, oldest first. Positive entries come from this trip; negative entries come
         * from loadHistory.
         */
        private ArrayList<Float> samples = new ArrayList<>();
        /**
         * Upper clamp applied to each value before it enters the window. Float.MAX_VALUE means no
         * clamp.
         */
        private float        maxValue = Float.MAX_VALUE;
        /**
         * Start of the first window ever opened, used by getElapsedMs. It stays -1 until the first
         * sample.
         */
        private long         firstTime = -1;
        private long         lastTime = -1;
        /**
         * Previous raw (unclamped) value, used as the base for rate.
         */
        private float        lastValue = Float.MAX_VALUE;
        /**
         * Change per second between the last two addSample calls, in the value's own units per
         * second.
         */
        private float        rate = 0;

        RollingAverage()
        {
        }

        RollingAverage(float maxSanitaryValue)
        {
            maxValue = maxSanitaryValue;
        }

        /**
         * Records a value: it updates the rate, clamps the value, and rolls the window over once
         * its minute has passed.
         */
        void addSample(float value)
        {
            long now = System.currentTimeMillis();
            // The rate needs an earlier timestamp, so the first call leaves it at 0. Example: 50
            // and then 60 one second later give (60 - 50) / 1.0 = 10 per second.
            if(lastTime > 0) {
                rate = (value - lastValue) / ((now - lastTime) / 1000f);
            }
            lastTime = now;
            lastValue = value;

            // Clamping comes after the rate is taken, so rate and lastValue use the raw value and
            // only the averages see the clamped one. With a limit of 30, a value of 36 counts as
            // 30.
            if(value > maxValue) {
                value = maxValue;
            }
            // A refused value means the window is older than 60 s. Its mean is archived, the
            // window is reset, and the value starts the new window. An empty window always
            // accepts, so the value is never lost.
            if(!window.addIfInWindow(value)) {
                samples.add(window.getAverage());
                window.clear();
                window.addIfInWindow(value);
            }
            // Set only once, from the start of the first window.
            if(firstTime < 0) {
                firstTime = window.startMs;
            }
        }

        float getRate()
        {
            return rate;
        }

        /**
         * Averages the archived window means, counting only positive entries, so loaded (negative)
         * entries and all-zero windows are skipped. Until a window has closed, the open window's
         * mean is the only figure.
         */
        float getAverage()
        {
            if(samples.isEmpty()) {
                return (window != null) ? window.getAverage() : 0;
            }
            float avg = 0;
            int count = 0;
            for(Float f : samples) {
                if(f > 0) {
                    avg += f;
                    ++count;
                }
            }
            // With only loaded or zero entries, count stays 0 and the result is 0 rather than a
            // division by zero.
            if(count <= 0) {
                return 0;
            }
            return avg / count;
        }

        /**
         * Milliseconds since the first window opened. It returns 0 while samples is empty, which
         * after a fresh start with no loaded history lasts until the first window closes.
         */
        long getElapsedMs()
        {
            if(samples.isEmpty()) {
                return 0;
            }
            if(firstTime < 0) {
                return 0;
            }
            long now = System.currentTimeMillis();
            long elapsed = now - firstTime;
            return elapsed;
        }

        /**
         * Newest-first '+'-joined string of at most depth entries, including negative loaded
         * entries.
         */
        String getHistory(int depth)
        {
            return buildHistory(depth, false);
        }

        /**
         * Every entry, newest first, leaving out the negative ones loaded from the previous trip.
         */
        String getFullHistory()
        {
            return buildHistory(-1, true);
        }

        /**
         * Walks samples from the end so the newest entry comes first; a depth of 0 or less means
         * no limit. Example: samples [12.0, 18.5, 20.0] with depth 2 give "20.0+18.5".
         */
        private String buildHistory(int depth, boolean attrOnly)
        {
            String result = "";
            if(samples.isEmpty()) {
                return result;
            }
            ListIterator<Float> it = samples.listIterator(samples.size());
            int count = 0;
            while(it.hasPrevious()) {
                Float f = it.previous();
                if(f < 0 && attrOnly) {
                    continue;
                }
                if(!result.isEmpty()) {
                    result += "+";
                }
                result += f.toString();
                ++count;
                if(depth > 0 && count >= depth) {
                    break;
                }
            }
            return result;
        }

        /**
         * Replaces samples with the values of a saved history. Empty and unparsable entries are
         * skipped. Example: ["20.5", "", "x", "-3"] becomes [-20.5, -3.0].
         */
        void loadHistory(String[] speedHistory)
        {
            if(speedHistory == null) {
                return;
            }
            samples.clear();
            for(String v : speedHistory) {
                if(v.isEmpty()) {
                    continue;
                }
                try {
                    // Math.abs before negation makes every loaded value zero or negative whatever
                    // its saved sign, which keeps it out of getAverage and getFullHistory.
                    float value = Math.abs(Float.valueOf(v));
                    samples.add(-value);
                }catch(Throwable t) {
                    continue;
                }
            }
        }
    }

    /**
     * One-minute bucket of values, timed from the first value added after a clear.
     */
    private class SampleWindow {
        private ArrayList<Sample> samples = new ArrayList<>();
        private long          startMs = -1;

        SampleWindow()
        {

        }

        /**
         * Adds the value and returns true while at most 60 000 ms have passed since the window's
         * first value. Later values are refused, and the caller starts a new window with them.
         */
        boolean addIfInWindow(float value)
        {
            long now = System.currentTimeMillis();
            if(startMs < 0) {
                startMs = now;
            }
            if(now - startMs > 1000 * 60) {
                return false;
            }
            samples.add(new Sample(value,now));
            return true;
        }

        /**
         * Resetting startMs lets the next addIfInWindow start a fresh minute.
         */
        void clear()
        {
            samples.clear();
            startMs = -1;
        }

        /**
         * Mean of positive values only, so zero readings, such as a speed of 0, do not pull the
         * mean down. A window with no positive values gives 0.
         */
        float getAverage()
        {
            if(samples.isEmpty()) {
                return 0;
            }
            float avg = 0;
            int count = 0;
            for(Sample s : samples) {
                if(s.value > 0) {
                    avg += s.value;
                    ++count;
                }
            }
            if(count <= 0) {
                return 0;
            }
            return avg / count;
        }
    }

    private class Sample {
        private float value;
        Sample(float sampleValue, long ms)
        {
            value = sampleValue;
        }
    }

    /**
     * Counts hard braking, hard acceleration and idle periods from the per-cycle acceleration and
     * speed, and writes them as summary keys into the telemetry bundle. All times are milliseconds
     * since its first update.
     */
    private class DrivingQualityTracker {
        /**
         * Wall-clock time of the first update. Every recorded time is an offset from it.
         */
        long                         startTime = -1;
        private ArrayList<Long>      brakeTimes = new ArrayList<>();
        private ArrayList<Long>      accelTimes = new ArrayList<>();
        /**
         * Holds closed idle periods only. The current one is added when speed rises above
         * idleSpeedMax.
         */
        private ArrayList<IdleInterval> idleIntervals = new ArrayList<>();
        private boolean              idling = false;
        private long                 idleStart = 0;

        class IdleInterval {
            long startMs = 0;
            long endMs = 0;

            IdleInterval(long startMs, long endMs)
            {
                this.startMs = startMs;
                this.endMs = endMs;
            }
        }

        DrivingQualityTracker()
        {

        }

        /**
         * Compares acceleration with the static thresholds and tracks idle transitions. Example:
         * with hardBrakeThreshold 0.15, an accelG of -0.2 is below -0.15 and records a hard brake
         * at the current offset.
         */
        void update(float accelG, float kmph)
        {
            long now = System.currentTimeMillis();
            if(startTime < 0) {
                startTime = now;
            }
            long workingTime = now - startTime;

            if(accelG < -ObdGatewayService.hardBrakeThreshold) {
                brakeTimes.add(workingTime);
            }
            if(accelG > ObdGatewayService.hardAccelThreshold) {
                accelTimes.add(workingTime);
            }
            // Speeds at or below idleSpeedMax, 15 km/h by default, count as idle. Only the first
            // idle update sets idleStart, so a run of idle cycles forms one interval.
            if(kmph <= ObdGatewayService.idleSpeedMax) {
                if(!idling) {
                    idleStart = workingTime;
                }
                idling = true;
            }else {
                // An interval closes at the first cycle above the idle limit, so an idle period
                // still in progress is not yet in idleIntervals.
                if(idling) {
                    idleIntervals.add(new IdleInterval(idleStart, workingTime));
                }
                idling = false;
            }
        }

        /**
         * Writes '+'-joined second offsets for hard brakes, hard accelerations and idle starts and
         * stops. It also writes the event counts, the total idle seconds and a drive score.
         */
        void writeSummary(Bundle data)
        {
            String brakes = "";
            String accels = "";
            for(Long l:brakeTimes){
                if(!brakes.isEmpty()) {
                    brakes += "+";
                }
                long sec = l / 1000;
                brakes += Long.valueOf(sec).toString();
            }
            for(Long l:accelTimes){
                if(!accels.isEmpty()) {
                    accels+="+";
                }
                long sec = l / 1000;
                accels+= Long.valueOf(sec).toString();
            }
            String idleStart = "";
            String idleStop = "";
            long idleMs = 0;
            for(IdleInterval i : idleIntervals) {
                if(!idleStart.isEmpty()) {
                    idleStart += "+";
                    idleStop += "+";
                }
                long sec = i.startMs / 1000;
                idleStart += Long.valueOf(sec).toString();
                if(i.endMs == 0) { //if not ended, get idle time up to now
                    sec = System.currentTimeMillis() / 1000;
                }else {
                    sec = i.endMs / 1000;
                }
                idleStop += Long.valueOf(sec).toString();
                // Total idle time is the sum of the closed intervals in milliseconds, turned into
                // whole seconds below.
                idleMs += i.endMs - i.startMs;
            }

            data.putString("!hardBrakes", brakes);
            data.putString("!hardAccels", accels);
            data.putString("!idleTimesStart", idleStart);
            data.putString("!idleTimesStop", idleStop);

            long idleSec = idleMs / 1000;
            data.putLong("!totalIdleTime", idleSec);
            data.putLong("!hardBrakesCount", brakeTimes.size());
            data.putLong("!hardAccelsCount", accelTimes.size());

            long workingTime = System.currentTimeMillis() - startTime;
            float idlePercentage = 0;
            // Idle share, in percent, of the time since the first update. The check on workingTime
            // avoids dividing by zero when this runs right after the first update.
            if(workingTime > 0) {
                idlePercentage = (idleSec * 100f) / (workingTime / 1000f);
            }
            // Subtracts one point for each hard brake and each hard acceleration, plus the idle
            // percentage. Example: 2 brakes, 1 acceleration and 60 s idle in 600 s (10%) give 100
            // - 13 = 87. The value can go below zero and is truncated to an int.
            double qualityScore = 100.0 - (brakeTimes.size() + accelTimes.size() + idlePercentage);

            data.putInt("!driveQuality", (int)qualityScore);
        }
    }

    /**
     * Static flags shared by the service, its looper thread and the queue thread. connecting is
     * set while a connect attempt is scheduled or running; stopRequested is set while a stop or
     * restart is in progress.
     */
    static boolean connecting = false;
    static boolean stopRequested = false;
    /**
     * Limits used by DrivingQualityTracker. Speed is in km/h and the two accelerations are in g.
     * startConnection reloads them from preferences, falling back to the current values.
     */
    public static int      idleSpeedMax = 15;
    public static float    hardBrakeThreshold = 0.15f;
    public static float    hardAccelThreshold = 0.13f;

    public class LocalBinder extends Binder {
    }

    /**
     * Bluetooth objects and streams are set by startConnection and openConnection and cleared by
     * closeConnection. executeQueue reads them from the queue thread.
     */
    private BluetoothDevice           bluetoothDevice = null;
    private BluetoothSocket           bluetoothSocket = null;

    private InputStream               inputStream = null;
    private OutputStream              outputStream = null;

    /**
     * Handler of the looper thread started in onCreate. It is null until that thread has run.
     */
    private Handler                   handler = null;
    /**
     * Set from the "debug" extra. In debug mode, connection and I/O errors are logged without a
     * stop or restart, and publishTelemetry may use generated or fixed values.
     */
    private boolean                   debugMode = false;
    /**
     * Becomes true after a command runs without error, and false when a connection is started or
     * closed. getConnectionState reports it.
     */
    private boolean                   connected = false;
    String                            engineType = "diesel";
    int                               connectAttempts = 0;
    /**
     * Odometer reading at trip start. Any negative value means it has not been taken yet, and
     * publishTelemetry fills it from the first "!km" value.
     */
    float                             tripStartKm = -1000f;
    /**
     * Fuel-economy samples are clamped at 30 before averaging.
     */
    RollingAverage                    fuelEconomy = new RollingAverage(30f);
    RollingAverage                    speedAverage = new RollingAverage();
    DrivingQualityTracker             drivingQuality = new DrivingQualityTracker();
    /**
     * Preferences for handling an I/O error in executeQueue. The first chooses restart over stop;
     * the second forces a stop when StatusReceiver.isTucsonConnected() returns false.
     */
    boolean                           restartOnError = false;
    boolean                           restartCheckBluetooth = false;

    public ObdGatewayService() {
        new LocalBinder();
    }

    @Override
    public void onCreate() {
        // The thread below prepares a looper and creates handler on it. handler is assigned later
        // on that thread, which is why onStartCommand retries its post until handler exists.
        super.onCreate();

        // background thread with its own looper for the handler
        Thread t = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                handler = new Handler();
                Looper.loop();
            }
        };

        t.start();
    }

    @Override
    public void onDestroy() {
        stopService();
        if(handler != null) {
            // The runnable runs on the handler's thread, so Looper.myLooper() there is that
            // thread's looper. quitSafely lets messages already due run before the loop ends.
            handler.post(() -> {
                try {
                    Looper.myLooper().quitSafely();
                } catch (Throwable t) {
                }
            });
        }
        super.onDestroy();
    }

    /**
     * Time of the last cycle that asked CommandQueue for fuel-estimation commands. The initial 0
     * makes the first cycle ask.
     */
    long                 lastFuelEstimateMs = 0;
    /**
     * Accumulates values across cycles. Keys are only overwritten, never removed, so a value stays
     * until a later reading replaces it.
     */
    Bundle               telemetry = new Bundle();
    /**
     * Count of successful results in the current cycle, reset at each cycle end.
     */
    int                  responseCount = 0;

    /**
     * These static accessors read the running instance through ObdQueueService.instance and cast
     * it, so they expect that instance to be an ObdGatewayService. They return a fixed default
     * when no instance exists.
     */
    public static int getConnectAttempts()
    {
        ObdQueueService svc = ObdQueueService.instance;
        if(svc == null) return 0;
        return ((ObdGatewayService)svc).connectAttempts;
    }

    public static String getConnectionState() {
        ObdQueueService svc = ObdQueueService.instance;
        if(svc == null) return "stopped";
        return (((ObdGatewayService)svc).connected) ? "connected" : "connecting";
    }

    public static boolean isDebugMode() {
        ObdQueueService svc = ObdQueueService.instance;
        if(svc == null) return false;
        return ((ObdGatewayService)svc).debugMode;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handles the "stop" and "restart" extras. It then schedules a connection attempt five
        // seconds out, unless one is already pending or the queue is already running.
        if(intent != null) {
            if(intent.hasExtra("stop")) {
                stopRequested = true; //so the pending writes can know our intention when they break
                connecting = false;
                try {
                    stopService();
                }catch(Throwable t) {
                    log.error("OBD-V2","Error stopping service: " + TucsyHelpers.describeThrowable(t));
                    t.printStackTrace();
                }
                return START_NOT_STICKY;
            }

            // A restart closes the connection (the service keeps running), then clears
            // stopRequested so the connect code below runs again.
            if(intent.hasExtra("restart")) {
                stopRequested = true; //so the pending writes can know our intention when they break
                connecting = false;
                try {
                    closeConnection();
                }catch(Throwable t) {
                    log.error("OBD-V2","Error stopping service: " + TucsyHelpers.describeThrowable(t));
                    t.printStackTrace();
                }
                stopRequested = false; //reset for this connection
            }else {
                // Any other start clears a stop left over from an earlier stopService, so
                // connectRunnable will go ahead.
                stopRequested = false;
            }
            debugMode = intent.hasExtra("debug");
        }

        try
        {
            // The connecting flag stops several start commands from stacking parallel attempts.
            if(!connecting && !ObdQueueService.isRunning()) {
                connecting = true;
                // Right after onCreate, handler may still be null. The failure from postDelayed is
                // caught and the post is retried every 100 ms until the looper thread has set
                // handler.
                while(true) {
                    try {
                        handler.postDelayed(connectRunnable, 5000);
                        break;
                    } catch (Throwable t) {
                        Thread.sleep(100);
                    }
                }
            }
        }catch(Throwable  t) {
            connecting = false;
            log.error("OBD-V2", "Error starting service: " + TucsyHelpers.describeThrowable(t));
            t.printStackTrace();
            return START_NOT_STICKY;
        }

        startForeground(7,
                TucsyHelpers.buildServicesNotification(this,
                        getResources().getString(R.string.app_name),
                        getResources().getString(R.string.service_active)));

        // service can be stopped by android and if this happens it can be restarted as soon as the resources are available now
        return START_STICKY;
    }

    /**
     * Runs on the handler thread. It returns quietly when a stop is pending or no attempt is
     * wanted. On any failure it closes the connection and schedules itself again in 5 s, so
     * attempts repeat until one succeeds or a stop clears connecting.
     */
    Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            if(stopRequested) {
                //stop requested
                return;
            }
            if(!connecting) {
                return;
            }
            try {
                log.debug("OBD-V2", "Try connecting...");

                if(ObdQueueService.isRunning()) { //already running
                    connecting = false;
                    return;
                }

                // connect to the Bluetooth device selected in the preferences
                startConnection();
                connecting = false;
            } catch (IOException ioe) {
                // closeConnection removes every handler callback, so the retry must be posted
                // after it, as done here.
                closeConnection();
                log.error("OBD-V2", "IO error starting up: " + TucsyHelpers.describeThrowable(ioe));
                handler.postDelayed(connectRunnable, 5000); // try again in 5sec
            } catch (Throwable e) {
                log.error("OBD-V2", "Error starting up: " + TucsyHelpers.describeThrowable(e));
                closeConnection();
                handler.postDelayed(connectRunnable, 5000); // try again in 5sec
            }
        }
    };

    /**
    * Start and configure the connection to the OBD2-Interface.
    */
    public void startConnection() throws IOException {
        // Reload config
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Preferences are reloaded on every attempt. A number that fails to parse throws here, and
        // connectRunnable treats that as an ordinary failure and retries.
        engineType = sharedPrefs.getString("engine_type", "diesel");
        restartOnError = sharedPrefs.getBoolean("obd_error_restart", false);
        restartCheckBluetooth = sharedPrefs.getBoolean("obd_restart_check_bluetooth", false);
        idleSpeedMax = Integer.parseInt(sharedPrefs.getString("idle_speed_max_value", Integer.valueOf(idleSpeedMax).toString()));
        hardBrakeThreshold = Float.parseFloat(sharedPrefs.getString("hard_brake_accel_value", Float.valueOf(hardBrakeThreshold).toString()));
        hardAccelThreshold = Float.parseFloat(sharedPrefs.getString("hard_acceleration_accel_value", Float.valueOf(hardAccelThreshold).toString()));

        String lastTripConsumption = sharedPrefs.getString("lastTripConsumptionHistory", "");
        String lastTripSpeeds = sharedPrefs.getString("lastTripSpeedHistory", "");
        // split takes a regular expression, so the '+' separator is quoted. An empty saved string
        // yields one empty entry, which loadHistory skips.
        String[] speedHistory = lastTripConsumption.split(Pattern.quote("+"));
        fuelEconomy.loadHistory(speedHistory);
        speedHistory = lastTripSpeeds.split(Pattern.quote("+"));
        speedAverage.loadHistory(speedHistory);

        String remoteDevice = sharedPrefs.getString("obd2_bt_mac", null);
        log.info("OBD-V2", "Starting service..");

        // Reset so the state reads "connecting" until the new link answers a command.
        connected = false;
        // Blocks service execution if we have no bluetooth device selected
        if((remoteDevice == null) || "".equals(remoteDevice)) {
            Toast.makeText(context, "No Bluetooth device selected", Toast.LENGTH_LONG).show();
            log.error("OBD-V2", "No Bluetooth device has been selected.");

            throw new IOException();
        }

        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothDevice = btAdapter.getRemoteDevice(remoteDevice);

        log.info("OBD-V2", "Stopping Bluetooth discovery.");
        btAdapter.cancelDiscovery();

        showNotification("Tap to open Tucsy", "Starting OBD connection...", R.drawable.ic_btcar, true, true, false);

        try {
            openConnection();

        } catch (Throwable t) {
            log.error("OBD-V2", "There was an error while establishing connection. -> " + TucsyHelpers.describeThrowable(t));
            bluetoothDevice = null;
            // In debug mode, a failed open is logged and startup goes on without a link.
            if(!debugMode) {
                throw t;
            }
        }

        showNotification("Tap to open Tucsy", "OBD connection has started", R.drawable.ic_btcar, true, true, false);
    }

    /**
     * Stop OBD connection and stop service.
     */
    public void stopService() {

        log.info("OBD-V2", "Stopping service..");

        // Clearing connecting makes any connectRunnable that still runs return at once.
        connecting = false;
        closeConnection();

        notificationManager.cancel(1);
        stopSelf();
        // stopRequested stays set, so a read that the close breaks asks for a stop, not a
        // restart; the next start command clears it.
        connecting = false; //just in case is not set
    }

    /**
     * Drops pending jobs and closes the Bluetooth streams and socket.
     */
    public void closeConnection() {
        connected = false;
        // Pending jobs are dropped first, so the queue thread finds no more work for the streams
        // being closed.
        BlockingQueue<ObdJob> queue = jobQueue;
        queue.removeAll(queue);
        Handler currentHandler = handler;
        if(currentHandler != null) {
            // This also removes pending connect attempts, queued result handling and the
            // next-cycle post, so a closed connection schedules no further cycles.
            currentHandler.removeCallbacksAndMessages(null);
        }
        connectionOpen = false;

        // Each close has its own try, so one failing close still lets the others run and every
        // field is nulled.
        try {
            if(inputStream != null) {
                inputStream.close();
            }
        }catch(IOException e) {
            log.error("OBD-V2", "Bluetooth inputstream close error: " + TucsyHelpers.describeThrowable(e));
        }catch(Throwable t) {
            log.error("OBD-V2", "Bluetooth inputstream close error: " + TucsyHelpers.describeThrowable(t));
        }
        inputStream = null;

        try {
            if(outputStream != null) {
                outputStream.close();
            }
        }catch(IOException e) {
            log.error("OBD-V2", "Bluetooth outputstream close error: " + TucsyHelpers.describeThrowable(e));
        }catch(Throwable t) {
            log.error("OBD-V2", "Bluetooth outputstream close error: " + TucsyHelpers.describeThrowable(t));
        }
        outputStream = null;

        try {
            if(bluetoothSocket != null) {
                bluetoothSocket.close();
            }
        }catch(IOException e) {
            log.error("OBD-V2", "Bluetooth socket close error: " + TucsyHelpers.describeThrowable(e));
        }catch(Throwable t) {
            log.error("OBD-V2", "Bluetooth socket close error: " + TucsyHelpers.describeThrowable(t));
        }
        bluetoothSocket = null;

        if(bluetoothDevice != null) {
            bluetoothDevice = null;
        }
    }

    @Override
    public void enqueue(ObdJob job) {
        // Every command is switched to metric units before it is queued. A failure is logged and
        // not rethrown.
        try {
            job.getCommand().useImperialUnits(false);
            super.enqueue(job);
        }catch(Throwable t) {
            log.error("OBD-V2", "Error queuing JOB");
        }
    }

    @Override
    protected void executeQueue() {
        log.info("OBD-V2", "Executing queue..");
        while (!Thread.currentThread().isInterrupted()) {
            ObdJob job = null;
            try {
                job = jobQueue.take();

                if(job.getState().equals(ObdJob.JobState.NEW)) {
                    job.setState(ObdJob.JobState.RUNNING);
                    // CycleEndCommand only marks the end of a cycle and is never sent to the
                    // adapter.
                    if(!(job.getCommand() instanceof CycleEndCommand)) {
                        if (bluetoothSocket == null) { //should never happen
                            throw new IOException("invalid bluetooth socket");
                        }
                        job.getCommand().run(inputStream, outputStream);
                        connected = true;
                    }
                }
                else
                    log.error("OBD-V2", "Job state was not new, so it shouldn't be in queue. BUG ALERT!");
            } catch (InterruptedException i) {
                Thread.currentThread().interrupt();
            } catch (UnsupportedCommandException uoe) {
                if(job!=null) job.setState(ObdJob.JobState.NOT_SUPPORTED);
                log.info("OBD-V2", "Command not supported. -> " + uoe.getStackTrace());
            } catch (IOException io) {
                // Outside debug mode, an I/O error sends this service a start intent. It carries
                // "restart" when restartOnError is on, unless a stop is already requested or the
                // restartCheckBluetooth check fails; otherwise it carries "stop". Example:
                // restartOnError true, stopRequested false and restartCheckBluetooth false give
                // "restart".
                if (!debugMode) {
                    if(job!=null) job.setState(ObdJob.JobState.EXECUTION_ERROR);
                    Intent i = new Intent(this, ObdGatewayService.class);
                    String action;
                    if(restartOnError) {
                        action = "restart";
                        if(stopRequested || (restartCheckBluetooth && !StatusReceiver.isTucsonConnected())) {
                            action = "stop";
                        }
                    }else {
                        action = "stop";
                    }
                    i.putExtra(action, true);
                    startService(i);
                }
            } catch (Exception e) {
                if (!debugMode) {
                    if(job!=null) job.setState(ObdJob.JobState.EXECUTION_ERROR);
                    log.error("OBD-V2", "Failed to run command. -> " + e.getMessage());
                }
            }

            // Posting keeps result handling, and so every change to telemetry, on the handler
            // thread.
            if (job != null) {
                ObdJob finalJob = job;
                handler.post(() -> {
                    handleJobResult(finalJob);
                });
            }
        }
    }

    void handleJobResult(ObdJob job)
    {
        // The key from Pid.keyOf names the text result in telemetry and selects the numeric "!"
        // key below. Example: a SPEED job stores its formatted text under "SPEED" and its value
        // under "!Km/h".
        String pidName = Pid.keyOf(job.getCommand().getName());
        String jobResult = null;
        // Error and unsupported jobs store text in place of a value, while the numeric "!" keys
        // keep their earlier values.
        if(job.getState().equals(ObdJob.JobState.EXECUTION_ERROR)) {
            jobResult = job.getCommand().getResult();
            if(jobResult == null) {
                jobResult = "execution error";
            }
        }else if(job.getState().equals(ObdJob.JobState.NOT_SUPPORTED)) {
            jobResult = "not supported";
        }else if(job.getCommand() instanceof CycleEndCommand) {
            publishTelemetry();
            responseCount = 0;
            return;
        }else {
            ++responseCount;

            if(pidName.equals(Pid.EXAUST_GAS_TEMPERATURE_BANK1_SENSOR2.name())) {
                EgtCommand cmd = (EgtCommand)job.getCommand();
                telemetry.putFloat("!egt", cmd.getTemperature());
            }else if(pidName.equals(Pid.DISTANCE_TRAVELED_AFTER_CODES_CLEARED.name())) {
                DistanceSinceCCCommand cmd = (DistanceSinceCCCommand)job.getCommand();
                telemetry.putFloat("!km", cmd.getKm());
            }else if(pidName.equals(Pid.FUEL_CONSUMPTION_RATE.name())) {
                ConsumptionRateCommand cmd = (ConsumptionRateCommand)job.getCommand();
                telemetry.putFloat("!L/h", cmd.getLitersPerHour());
            }else if(pidName.equals(Pid.SPEED.name())) {
                SpeedCommand cmd = (SpeedCommand)job.getCommand();
                telemetry.putFloat("!Km/h", cmd.getMetricSpeed());
            }else if(pidName.equals(Pid.ENGINE_RPM.name())) {
                RPMCommand cmd = (RPMCommand)job.getCommand();
                telemetry.putInt("!rpm", cmd.getRPM());
            }else if(pidName.equals(Pid.MAF.name())) {
                MassAirFlowCommand cmd = (MassAirFlowCommand)job.getCommand();
                telemetry.putFloat("!maf", (float)cmd.getMAF());
            }else if(pidName.equals(Pid.COMMANDED_EGR.name())) {
                CommandedEgrCommand cmd = (CommandedEgrCommand)job.getCommand();
                telemetry.putFloat("!egr", cmd.getPercentage());
            }else if(pidName.equals(Pid.THROTTLE_POS.name())) {
                ThrottlePositionCommand cmd = (ThrottlePositionCommand)job.getCommand();
                telemetry.putFloat("!throttle", cmd.getPercentage());
            }else if(pidName.equals(Pid.AIR_FUEL_RATIO.name())) {
                AirFuelRatioCommand cmd = (AirFuelRatioCommand)job.getCommand();
                telemetry.putFloat("!afr", (float)cmd.getAirFuelRatio());
            }

            jobResult = job.getCommand().getFormattedResult();

            // In debug mode a missing result becomes "0"; otherwise it becomes "invalid data"
            // below.
            if(jobResult == null && debugMode) {
                jobResult = "0";
            }
        }

        if (jobResult == null) {
            jobResult = "invalid data";
        }

        telemetry.putString(pidName, jobResult);

        log.debug("OBD-V2", pidName + ": " + jobResult);
    }

    /**
     * Derives values from the cycle's readings, can replace them with fixed simulation data, and
     * passes the bundle to NetworkCommunicationsService. It then schedules the next cycle.
     */
    void publishTelemetry()
    {
        if(telemetry.containsKey("!km")) {
            float km = telemetry.getFloat("!km");
            // Example: a first odometer reading of 8300 and a later one of 8312 give a "!trip_km"
            // of 12.
            if(tripStartKm < 0) {
                tripStartKm = km;
            }
            telemetry.putFloat("!trip_km", km - tripStartKm);
        }

        // Example: 60 km/h at 3 L/h gives 20 km/L, and moving with a zero rate gives 30. In debug
        // mode missing keys read as 0 and the value is random: (0..99 % 30) + 7 gives 7 to 36.
        if((telemetry.containsKey("!L/h") && telemetry.containsKey("!Km/h")) || debugMode) {
            float cons = telemetry.getFloat("!L/h");
            float speed = telemetry.getFloat("!Km/h");
            float kmpl = 0;
            if(cons > 0) {
                kmpl = speed / cons;
            }else if(speed>0) {
                kmpl = 30;
            }else if(debugMode) {
                int val = (int)(Math.random()*100);
                val = (val % 30)+7;
                kmpl = val;
            }
            // The sample is clamped at 30 inside fuelEconomy, while "!Km/L" keeps the unclamped
            // figure.
            fuelEconomy.addSample(kmpl);
            telemetry.putFloat("!Km/L", kmpl);
            telemetry.putFloat("!Km/L-TripAvg", fuelEconomy.getAverage());
            telemetry.putString("!Km/L-TripHistory", fuelEconomy.getHistory(15));
            telemetry.putString("!Km/L-CompleteHistory", fuelEconomy.getFullHistory());
        }

        // Estimate from air flow and speed. It fills "!Km/L" only if that key was never set.
        // Because the bundle keeps keys across cycles, later cycles update only "!realtime-km/l"
        // here.
        if((telemetry.containsKey("!maf") && telemetry.containsKey("!Km/h")) || debugMode) {
            //get calculated km/l from air flow and speed
            float speed = telemetry.getFloat("!Km/h");
            float airFlow = telemetry.getFloat("!maf");
            float kppl = estimateFuelEconomy(engineType, airFlow, speed);

            if(!telemetry.containsKey("!Km/L")) {
                telemetry.putFloat("!Km/L", kppl);
                telemetry.putFloat("!Km/L-TripAvg", fuelEconomy.getAverage());
                telemetry.putString("!Km/L-TripHistory", fuelEconomy.getHistory(15));
                telemetry.putString("!Km/L-CompleteHistory", fuelEconomy.getFullHistory());
            }

            telemetry.putFloat("!realtime-km/l", kppl);
        }

        if(telemetry.containsKey("!Km/h")) {
            float speed = telemetry.getFloat("!Km/h");
            speedAverage.addSample(speed);
            telemetry.putFloat("!Km/h-TripAvg", speedAverage.getAverage());
            telemetry.putString("!Km/h-TripHistory", speedAverage.getHistory(15));
            telemetry.putString("!Km/h-CompleteHistory", speedAverage.getFullHistory());

            //store acceleration
            float speedMetersPerSec = speedAverage.getRate() * (1000f / 3600f);
            float accelG = speedMetersPerSec / SensorManager.GRAVITY_EARTH;
            telemetry.putFloat("!accel", speedMetersPerSec);
            telemetry.putFloat("!accel-g", accelG);

            //calc bad driving stats
            drivingQuality.update(accelG, speed);
            drivingQuality.writeSummary(telemetry);
        }

        // Counts from the first speed window and stays 0 until getElapsedMs has samples.
        long elapsed = speedAverage.getElapsedMs();
        telemetry.putLong("!trip_ms", elapsed);

        for(String key:telemetry.keySet()) {
            log.debug("OBD-V2", "OBD: " + key + " - "
                    + telemetry.get(key).toString() );
        }

        boolean simulation = false;
        // A debug run with no live link, or an attached debugger, counts as a simulation. The
        // fixed values below then overwrite the measured ones, and the flag is passed on with the
        // bundle.
        if(debugMode && !connected) {
            simulation = true;
        }
        if(Debug.isDebuggerConnected()) {
            simulation = true;
        }

        if(simulation) {
            telemetry.putFloat("!Km/L-TripAvg",28.214407f);
            telemetry.putString("CONTROL_MODULE_VOLTAGE", "14,0V");
            telemetry.putString("TROUBLE_CODES", "");
            telemetry.putString("INSTANT_FUEL_CONSUMPTION_KM_L", "72,00 KM/L");
            telemetry.putString("FUEL_CONSUMPTION_RATE", "0,5L/h");
            telemetry.putString("!Km/L-TripHistory", "14.744576+32.67993+20.622236+23.090286+25.853304+12.89969+21.333023+26.717793+54.833405+34.00173+55.076088+28.568357+34.72912+22.503826+56.28511");
            telemetry.putFloat("!Km/h-TripAvg", 34.58758f);
            telemetry.putString("DTC_NUMBER", "MIL is OFF0 codes");
            telemetry.putString("ENGINE_LOAD", "23,5%");
            telemetry.putString("DISTANCE_TRAVELED_AFTER_CODES_CLEARED", "8323km");
            telemetry.putFloat("!km", 8323);
            telemetry.putString("MAF", "9,27g/s");
            telemetry.putString("VIN", "TMAJ3815AJJ438902");
            telemetry.putFloat("!L/h", 0.5f);
            telemetry.putFloat("!egt", 256.0f);
            telemetry.putInt("!rpm", 1088);
            telemetry.putString("ENGINE_RPM", "1088RPM");
            telemetry.putFloat("!Km/L", 72f);
            telemetry.putFloat("!Km/h", 36f);
            telemetry.putString("SPEED", "36km/h");
            telemetry.putString("EXAUST_GAS_TEMPERATURE_BANK1_SENSOR2", "256° C");
            telemetry.putLong("!trip_ms", 1000 * 60 * 7 + 1000 * 33);
            telemetry.putFloat("!trip_km", 36f);
        }

        NetworkCommunicationsService.handleEngineStatus(getApplicationContext(),telemetry,simulation);
        // The next cycle starts one second after publishing, so cycles run back to back with a
        // one-second pause rather than at a fixed rate.
        handler.postDelayed(() -> queueMonitorJobs(), 1000);
    }

    void queueMonitorJobs()
    {
        // Once isRunning is false, nothing more is queued and the polling loop ends.
        if(!isRunning()) {
            return;
        }

        long now = System.currentTimeMillis();
        // The integer seconds must exceed 30, so the gap is at least 31 s.
        boolean doFuelEstimation = ((now - lastFuelEstimateMs) / 1000) > 30;
        List<ObdCommand> commands = CommandQueue.build(engineType, true, doFuelEstimation, true);
        //add to queue
        for(ObdCommand command : commands) {
            enqueue(new ObdJob(command));
        }
        // The marker tells handleJobResult that all of the cycle's replies are in.
        enqueue(new ObdJob(new CycleEndCommand()));

        if(doFuelEstimation) {
            lastFuelEstimateMs = now;
        }

        return;
    }

    /**
     * Opens the socket, takes its streams, and queues the adapter setup commands followed by a
     * CycleEndCommand. That marker's result runs the first publish, which starts the polling loop.
     */
    private void openConnection() throws IOException {
        log.info("OBD-V2", "Starting OBD connection..");

        try {
            bluetoothSocket = BluetoothConnector.connect(bluetoothDevice);
        }catch(Exception e) {
            log.error("OBD-V2", "There was an error while establishing Bluetooth connection. Stopping app.." + TucsyHelpers.describeThrowable(e));
            if(!debugMode) {
                throw new IOException();
            }
        }

        try {
            // Let's get the connection's input and output streams
            inputStream = bluetoothSocket.getInputStream();
            outputStream = bluetoothSocket.getOutputStream();
        }catch(Throwable t) {
            log.error("OBD-V2", "Error trying to get bluetooth socket I/O streams" + TucsyHelpers.describeThrowable(t));
            bluetoothSocket = null;
            // In debug mode errors here are swallowed, and the service continues with whatever
            // socket and streams it has.
            if(!debugMode) {
                throw t;
            }
        }

        connectionOpen = true; //we're connected

        //queue up the background jobs
        log.info("OBD-V2", "Queueing jobs for connection configuration..");

        //The initial configuration commands:
        enqueue(new ObdJob(new ObdResetCommand()));
        enqueue(new ObdJob(new EchoOffCommand()));
        enqueue(new ObdJob(new EchoOffCommand()));
        enqueue(new ObdJob(new LineFeedOffCommand()));
        enqueue(new ObdJob(new TimeoutCommand(62)));
        enqueue(new ObdJob(new SelectProtocolCommand(ObdProtocols.valueOf("AUTO"))));

        enqueue(new ObdJob(new AmbientAirTemperatureCommand()));
        enqueue(new ObdJob(new CycleEndCommand()));

        jobCounter = 0;
        log.info("OBD-V2", "Initialization jobs queued.");
    }

    /**
     * Diesel gives 870; any other type, "gasoline" included, gives 725.
     */
    public static float getFuelDensity(String engineType)
    {
        float density = 725;
        switch (engineType) {
            case "diesel":
                density = 870;
                break;
            case "gasoline":
                density = 725;
            default:
                break;
        }
        return density;
    }

    /**
     * Diesel gives 14.6; any other type gives 14.7.
     */
    public static float getStoichiometricRatio(String engineType)
    {
        float ratio = 14.7f;

        switch (engineType) {
            case "diesel":
                ratio = 14.6f;
                break;
            case "gasoline":
                ratio = 14.7f;
            default:
                break;
        }
        return ratio;
    }

    /**
     * Divides MAF by density times the stoichiometric ratio, scales by 3600, and divides the speed
     * by the result. It returns 30 when maf is not positive. Example: diesel, maf 10 and 60 km/h
     * give 10 / (870 × 14.6) × 3600 ≈ 2.83, and 60 / 2.83 ≈ 21.2 km/L.
     */
    public static float estimateFuelEconomy(String engineType, float maf, float kmph)
    {
        float density = getFuelDensity(engineType);
        float ratio = getStoichiometricRatio(engineType);
        float kmpl = 30f;

        if(maf > 0) {
            float fuelConsumedKg = (maf / (density * ratio)) * 3600f;
            kmpl = kmph / fuelConsumedKg; //km per liter
        }

        return kmpl;
    }
}
