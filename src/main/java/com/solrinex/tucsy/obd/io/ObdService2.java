/*
 * Runs an Android service that keeps a Bluetooth link to an OBD-II adapter open on a worker
 * thread, polls engine values in a loop and passes each round of results to
 * NetworkCommunicationsService. onStartCommand calls start2, which loads preferences, may start a
 * looper thread for asynchronous delivery and launches runLoop; stop sets stopRequested, then
 * interrupts and joins that thread. runLoop connects with a growing back-off and initialises the
 * adapter with initCommands. It then repeats queryAll, which runs a queue from CommandQueue
 * through executeCommand, stores values with collectValue and derives trip figures in postProcess.
 * Other code reads status through the static instance and the state and errorCode fields.
 */
package com.solrinex.tucsy.obd.io;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.control.DistanceMILOnCommand;
import com.github.pires.obd.commands.control.DistanceSinceCCCommand;
import com.github.pires.obd.commands.control.DtcNumberCommand;
import com.github.pires.obd.commands.control.ModuleVoltageCommand;
import com.github.pires.obd.commands.control.TroubleCodesCommand;
import com.github.pires.obd.commands.engine.LoadCommand;
import com.github.pires.obd.commands.engine.MassAirFlowCommand;
import com.github.pires.obd.commands.engine.RPMCommand;
import com.github.pires.obd.commands.engine.ThrottlePositionCommand;
import com.github.pires.obd.commands.fuel.ConsumptionRateCommand;
import com.github.pires.obd.commands.protocol.EchoOffCommand;
import com.github.pires.obd.commands.protocol.LineFeedOffCommand;
import com.github.pires.obd.commands.protocol.ObdResetCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.commands.protocol.TimeoutCommand;
import com.github.pires.obd.commands.temperature.AmbientAirTemperatureCommand;
import com.github.pires.obd.enums.ObdProtocols;
import com.github.pires.obd.exceptions.MisunderstoodCommandException;
import com.github.pires.obd.exceptions.NoDataException;
import com.github.pires.obd.exceptions.NonNumericResponseException;
import com.github.pires.obd.exceptions.UnsupportedCommandException;

import com.solrinex.tucsy.AppLogger;
import com.solrinex.tucsy.NetworkCommunicationsService;
import com.solrinex.tucsy.R;
import com.solrinex.tucsy.Pid;
import com.solrinex.tucsy.TripFuelTracker;
import com.solrinex.tucsy.TucsyHelpers;
import com.solrinex.tucsy.CommandQueue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * A service that is never bound: it is controlled only through start intents, and other code reads
 * it through the static getters.
 */
public class ObdService2 extends Service {
	private Context context = null;
    /**
     * Set in onCreate and cleared in onDestroy. Each static getter copies it into a local once, so
     * a clear between the null check and the field read cannot throw.
     */
    private static ObdService2 instance;
	
	/**
	 * 0 means no error or no running service. runLoop sets 1 for a failed connection, initCommands
	 * sets 3 to 9 by the failing setup step, and queryAll sets 9 plus the position of the failing
	 * command, so the first queued command gives 10.
	 */
	public static int getErrorCode() {
		ObdService2 service = instance;
		if (service == null) {
			return 0;
		}
		return service.errorCode;
	}

    public static String getState() {
        ObdService2 service = instance;
        if (service == null) {
            return "stopped";
        }
        return service.state;
    }

    public static boolean isDebugMode() {
        ObdService2 service = instance;
        if (service == null) {
            return false;
        }
        return service.debugMode;
    }

    AppLogger logger = new AppLogger();
	String macAddress; // Bluetooth MAC address selected in configuration
	String vin;
	String engineType = "diesel";
	TripFuelTracker tripData = null;
	double controlModuleVoltage = 0.0;
	int distanceTraveledMil = 0;
	boolean milOn = false;
	int dtcCount = 0;
	ArrayList<String> troubleCodes = new ArrayList<>(); // decoded descriptions
	/**
	 * Pause between polling rounds. loadSettings replaces it with the obd_idle_time preference and
	 * uses this value as the default.
	 */
	int idleTimeMs = 250;
    /**
     * Interval after which runLoop asks queryAll to include the control-module commands; 60
     * seconds gives a 60000 ms threshold.
     */
    int ctrlCodesRefreshSeconds = 60;
	/**
	 * Time of the last full queue in queryAll. runLoop resets it to 0 on every new connection, so
	 * the first round after connecting is full.
	 */
	long lastFullQueryTime = 0;
	/**
	 * When true, postProcess posts results to the handler's looper thread instead of calling the
	 * network service on the worker thread.
	 */
	boolean asyncNotify = false;
	boolean bluetoothConnectFallback = true;
	/**
	 * Created on the looper thread that start2 starts when asyncNotify is set.
	 */
	Handler handler = null;
	boolean optionalCommands = false;
	private boolean debugMode = false;
	/**
	 * Names of commands that executeCommand treats as permanently failing; they return IGNORED
	 * without I/O. loadSettings clears the list only on a new start, so entries survive
	 * reconnects.
	 */
	ArrayList<String> unsupportedCommands = new ArrayList<>();
	/**
	 * Filled lazily by describeDtc from the dtc.json asset.
	 */
	HashMap<String, String> dtcDescriptions;
	/**
	 * runLoop writes connecting, connected or stopped here; getState and postProcess read it.
	 */
	String state = "stopped";
	int errorCode = 0;

	/**
	 * Returns false only when no adapter address is stored. Otherwise it builds a fresh
	 * TripFuelTracker, so each start begins a new trip whose consumption and speed histories are
	 * reloaded from the stored strings. Numeric preferences are stored as text and parsed here, so
	 * a non-numeric value throws NumberFormatException out to start2's caller.
	 */
	public boolean loadSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		macAddress = prefs.getString("obd2_bt_mac", null);
		
		logger.debug("OBD-V2", "Starting service..");
		
		// A Bluetooth device must have been selected
		if (macAddress == null || "".equals(macAddress)) {
			logger.error("OBD-V2", "No Bluetooth device has been selected.");
			return false;
		}

		tripData = new TripFuelTracker();
		
		// The tracker's own price is the fallback, turned into text because the preference holds a
		// string.
		Double defaultFuelPrice = tripData.fuelPrice;
		defaultFuelPrice = Double.parseDouble(prefs.getString("fuel_price_euro_litre", defaultFuelPrice.toString()));
		tripData.fuelPrice = defaultFuelPrice;
		engineType = prefs.getString("engine_type", "diesel");
		
		prefs.getBoolean("obd_error_restart", false);
		prefs.getBoolean("obd_restart_check_bluetooth", false);
		
		bluetoothConnectFallback = prefs.getBoolean("obd_bluetooth_connect_fallback", true);
		asyncNotify = prefs.getBoolean("obd_async_notify", true);
		idleTimeMs = Integer.parseInt(prefs.getString("obd_idle_time", Integer.valueOf(idleTimeMs).toString()));
        ctrlCodesRefreshSeconds = Integer.parseInt(prefs.getString("obd_ctrl_codes_refresh_time", Integer.valueOf(ctrlCodesRefreshSeconds).toString()));
        tripData.idleSpeedMax = Integer.parseInt(prefs.getString("idle_speed_max_value", Integer.valueOf(tripData.idleSpeedMax).toString()));
        tripData.hardBrakeAccel = Float.parseFloat(prefs.getString("hard_brake_accel_value", Float.valueOf(tripData.hardBrakeAccel).toString()));
        tripData.hardAccelerationAccel = Float.parseFloat(prefs.getString("hard_acceleration_accel_value", Float.valueOf(tripData.hardAccelerationAccel).toString()));
		String lastTripConsumptionHistory = prefs.getString("lastTripConsumptionHistory", "");
		String lastTripSpeedHistory = prefs.getString("lastTripSpeedHistory", "");

		// Histories are stored as values joined by '+'. Pattern.quote is needed because split
		// takes a regex, where a bare + is a quantifier. An empty stored string splits into one
		// empty element, which load receives as it is.
		String[] consumptionHistoryArray = lastTripConsumptionHistory.split(Pattern.quote("+"));
		tripData.consumptionHistory.load(consumptionHistoryArray);

		String[] speedHistoryArray = lastTripSpeedHistory.split(Pattern.quote("+"));
        tripData.speedHistory.load(speedHistoryArray);

        optionalCommands = prefs.getBoolean("obd_optionals_cmds", false);
		unsupportedCommands.clear();

		return true;
	}

    /**
     * Repeated calls do no harm: it returns true if the worker already exists and false if a stop
     * is still pending. It is synchronized with stop so that start and stop requests cannot
     * interleave on workerThread and stopRequested.
     */
    synchronized boolean start2() {
		if (workerThread != null) {
			if (stopRequested) {
				logger.warning("OBD-V2", "Start request with a pending stop");
				return false;
			}
			logger.info("OBD-V2", "Start request but already started");
			return true;
		}

		if (!loadSettings()) {
			return false;
		}

		// Starts a dedicated looper thread whose Handler postProcess uses to deliver results off
		// the worker thread; stop later quits this looper.
		if (asyncNotify) {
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

		try {
			// Cleared before the worker starts, because runLoop exits as soon as it sees the flag
			// set.
			stopRequested = false;
			workerThread = new Thread(() -> runLoop());
			workerThread.start();

		} catch (Throwable ex) {
		    logger.error("OBD-V2", "Error starting service: " + TucsyHelpers.describeThrowable(ex));
			workerThread = null;
            return false;
		}
		return true;
	}

	/**
	 * Blocks until runLoop returns. The interrupt makes a pending sleep return false, and the join
	 * waits for the loop to notice stopRequested, so the caller also waits for any command in
	 * progress.
	 */
	synchronized void stop() {
		if (workerThread == null) {
			logger.info("OBD-V2", "Stop request but already stopped");
			return;
		}
		if (stopRequested) {
			logger.warning("OBD-V2", "Stop request with a pending stop");
			return;
		}
		try {
			stopRequested = true;
			workerThread.interrupt();
			workerThread.join();
		} catch (Throwable ex) {
		    logger.error("OBD-V2", "Error stopping service: " + TucsyHelpers.describeThrowable(ex));
		}
		workerThread = null;
		// The posted runnable runs on the looper thread, so myLooper there is that thread's
		// looper, and quitSafely ends it after deliveries already queued.
		if (handler != null) {
			handler.post(() -> {
                try {
                    Looper.myLooper().quitSafely();
                } catch (Throwable ignored) {
                }
            });
		}
	}

	/**
	 * Set by start2 and cleared by stop and at the end of runLoop; non-null means a loop is
	 * running or stopping.
	 */
	Thread workerThread = null;
	boolean stopRequested = true;

	/**
	 * Each pass of the outer loop handles one connection. A failure in initCommands or queryAll
	 * closes it and starts over with a new connect, until stopRequested is set.
	 */
	void runLoop() {
		errorCode = 0;
		do {
			// Back-off between failed attempts. Each failure waits 1000 ms, closes the half-open
			// connection, then waits sleepTime, which grows 500, 1000 and so on up to a cap of
			// 5000. The gap per attempt therefore runs 1.5 s, 2 s and on up to 6 s, and it
			// restarts at 500 for each new connection cycle.
			int sleepTime = 500;
			ObdConnection conn;
			while (true) {
				if (stopRequested) {
					conn = null;
					break;
				}
				state = "connecting";
				conn = new ObdConnection();
				if (conn.connect()) {
					break;
				}
				errorCode = 1;
				// A false sleep means stop interrupted the thread, so the retry loop ends without
				// waiting for the next flag check.
				if (!sleep(1000) || stopRequested) {
					break;
				}
				conn.close();
				if (!sleep(sleepTime) || stopRequested) {
					break;
				}
				sleepTime += 500;
				if (sleepTime > 5000) {
					sleepTime = 5000;
				}
			}
			// A stop can leave conn non-null and already closed; a second close does no harm
			// because close nulls everything it closed.
			if (stopRequested) {
				if (conn != null) {
					conn.close();
				}
				break;
			}
			// Both timers start at 0, so the first round on every connection is a full query that
			// includes the control-module commands.
			long lastFullControlModulesQueryTime = 0;
			lastFullQueryTime = 0;

			boolean ok = initCommands(conn);
			if (ok) {
				state = "connected";
				// Execute OBD2 commands
				while (true) {
					if (stopRequested) {
						break;
					}
					long t = System.currentTimeMillis();
					// With the default 60 s, all is true on the first round and afterwards once
					// the last control-module round is more than 60000 ms old.
					boolean all = (t - lastFullControlModulesQueryTime > ctrlCodesRefreshSeconds * 1000);
					ok = queryAll(conn, all);
					if (!ok) {
						break;
					}
					// A completed round clears any earlier error code.
					errorCode = 0;
					if (all) {
						lastFullControlModulesQueryTime = t;
					}
					if (!sleep(idleTimeMs) || stopRequested) {
						break;
					}
				}
				// Set when the polling loop ends; the outer loop then reconnects unless a stop is
				// pending.
				state = "stopped";
			}
			if (conn != null) {
				conn.close();
			}
		} while (!stopRequested);
		state = "stopped";
		// Clearing this lets start2 launch a new loop once this one has ended on its own.
		workerThread = null;
	}
	
	/**
	 * Publishes this instance to the static getters and prepares the logger before any start
	 * request arrives.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		instance = this;
		logger.init(context);
		logger.debug("OBD-V2", "Service created");
	}
	
	@Override
	public void onDestroy() {
		// stop joins the worker first, so instance is cleared only after polling has ended.
		stop();
	    instance = null;
		super.onDestroy();
		logger.debug("OBD-V2", "Service destroyed.");
	}
	
	/* int startId carries an incremental number for each request */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An intent with a stop extra stops polling and leaves the foreground state. Any other
		// intent sets debugMode from the debug extra before starting. A null intent, as in a
		// sticky restart, keeps the previous debugMode.
		super.onStartCommand(intent, flags, startId);
		if (intent != null) {
			if (intent.hasExtra("stop")) {
				stopForeground(true);
				stop();
				return START_NOT_STICKY;
			} else {
                debugMode = intent.hasExtra("debug");
			}
		}
		// When start fails, for example because no adapter address is set, the service is not made
		// foreground and the system does not restart it.
		if (!start2()) {
            return START_NOT_STICKY;
        }
		// The service goes to the foreground with notification id 9 only after a successful start.
		// START_STICKY asks the system to restart the service with a null intent if it is killed.
		startForeground(9, TucsyHelpers.buildServicesNotification(this, "OBD-II service", getResources().getString(R.string.service_active)));
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Returns false when the thread is interrupted, which stop does; callers take that as a
	 * request to leave their loop.
	 */
	boolean sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Throwable ex) {
			return false;
		}
		return true;
	}

	/**
	 * Outcome of executeCommand. queryAll collects values only on VALID_RESULT, skips IGNORED,
	 * UNSUPPORTED, NODATA and MISUNDERSTOOD, and treats EXCEPTIONM as a broken connection;
	 * initCommands accepts only VALID_RESULT and IGNORED.
	 */
	public enum CommandResult {
		VALID_RESULT,
		UNSUPPORTED,
		NODATA,
		MISUNDERSTOOD,
		EXCEPTIONM,
		IGNORED
	}

	/**
	 * Runs one command over the connection's streams and maps the library's exceptions to a
	 * CommandResult. Failures that look permanent add the command name to unsupportedCommands, so
	 * later rounds return IGNORED without any I/O. In debugMode every failure reports
	 * VALID_RESULT, so polling goes on without a working adapter.
	 */
	CommandResult executeCommand(ObdConnection conn, ObdCommand com) {
		try {
			if (this.unsupportedCommands.contains(com.getName())) {
				return CommandResult.IGNORED;
			}

			try {
				com.run(conn.inputStream, conn.outputStream);
			} catch (UnsupportedCommandException e) {
				logger.error("OBD-V2", "Unsupported command [" + com.getName() + "] - ignoring it: " + TucsyHelpers.describeThrowable(e));
				// In debug mode the name is not blacklisted either, so the command is retried
				// every round.
				if (this.debugMode) {
					return CommandResult.VALID_RESULT;
				}
				unsupportedCommands.add(com.getName());
				return CommandResult.UNSUPPORTED;
			} catch (MisunderstoodCommandException | NonNumericResponseException e) {
				// A parse failure blacklists the command even in debug mode, because the add comes
				// before the debug check.
				unsupportedCommands.add(com.getName());
				logger.error("OBD-V2", "Unable to parse [" + com.getName() + "] - ignoring it: " + TucsyHelpers.describeThrowable(e));
				if (this.debugMode) {
					return CommandResult.VALID_RESULT;
				}
				return CommandResult.MISUNDERSTOOD;
			} catch (NoDataException e) {
				logger.error("OBD-V2", "No data on [" + com.getName() + "] - ignoring it: " + TucsyHelpers.describeThrowable(e));
				if (this.debugMode) {
					return CommandResult.VALID_RESULT;
				}
				unsupportedCommands.add(com.getName());
				return CommandResult.NODATA;
			} catch (StringIndexOutOfBoundsException e) {
				unsupportedCommands.add(com.getName());
				logger.error("OBD-V2", "Unable to parse [" + com.getName() + "] - ignoring it: " + TucsyHelpers.describeThrowable(e));
				if (this.debugMode) {
					return CommandResult.VALID_RESULT;
				}
				return CommandResult.MISUNDERSTOOD;
			} catch (Throwable e) {
				logger.error("OBD-V2", "Error executing command [" + com.getName() + "]: " + TucsyHelpers.describeThrowable(e));
				if (this.debugMode) {
					return CommandResult.VALID_RESULT;
				}
				// A CANERROR result is skipped for this round without blacklisting. Other
				// unexpected errors end the round as EXCEPTIONM, except for TroubleCodesCommand,
				// which is blacklisted instead so that a failing code read does not force
				// reconnects.
				if (com.getResult().equals("CANERROR")) {
					return CommandResult.IGNORED;
				}
				if (com instanceof TroubleCodesCommand) {
					unsupportedCommands.add(com.getName());
					return CommandResult.MISUNDERSTOOD;
				}
				return CommandResult.EXCEPTIONM;
			}
			return CommandResult.VALID_RESULT;
		} catch (Throwable e) {
			return CommandResult.EXCEPTIONM;
		}
	}

	/**
	 * Holds one Bluetooth socket and its streams for a single attempt; runLoop creates a new one
	 * for each attempt and closes it afterwards.
	 */
	class ObdConnection {
		BluetoothDevice device = null;
		BluetoothSocket socket = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;

		/**
		 * Returns true once the streams are open. In debugMode a socket failure still returns true
		 * with null streams; every command then fails inside executeCommand and is reported as
		 * VALID_RESULT.
		 */
		boolean connect() {
			logger.info("OBD-V2", "Starting OBD connection");
			BluetoothAdapter adapter;
			try {
				adapter = BluetoothAdapter.getDefaultAdapter();
			} catch (Throwable ex) {
				logger.error("OBD-V2", "Error trying to get bluetooth adapter" + TucsyHelpers.describeThrowable(ex));
				return false;
			}
			// no adapter on devices without Bluetooth
			if (adapter == null || !adapter.isEnabled()) {
				logger.info("OBD-V2", "Bluetooth not enabled");
				return false;
			}
			try {
				// The bonded-device scan only logs a match; the device is taken from the address
				// either way.
				for (BluetoothDevice bondedDevice : adapter.getBondedDevices()) {
					if (bondedDevice.getAddress().equalsIgnoreCase(macAddress)) {
						logger.info("OBD-V2",
								"Found device " + bondedDevice.getName() + " - address " + bondedDevice.getAddress());
					}
				}
				device = adapter.getRemoteDevice(macAddress);
			} catch (Throwable ex) {
				logger.error("OBD-V2", "Error trying to get bluetooth device" + TucsyHelpers.describeThrowable(ex));
				return false;
			}
			logger.debug("OBD-V2", "Stopping Bluetooth discovery.");
			// Discovery is cancelled before connecting, since a running discovery slows Bluetooth
			// connections.
			adapter.cancelDiscovery();
			try {
				socket = BluetoothConnector.connect(device, bluetoothConnectFallback);
			} catch (Exception ex) {
				if (debugMode) {
					return true;
				}
				// The warning is not logged while a debugger is attached.
				if (!Debug.isDebuggerConnected()) {
					logger.warning("OBD-V2",
							"There was an error while establishing Bluetooth connection. Exiting connection..."
							+ TucsyHelpers.describeThrowable(ex));
				}
				return false;
			}
			try {
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
			} catch (Throwable ex) {
				logger.error("OBD-V2", "Error trying to get bluetooth socket I/O streams" + TucsyHelpers.describeThrowable(ex));
				return false;
			}
			logger.info("OBD-V2", "OBD connected");
			return true;
		}

		/**
		 * Closes the input stream, output stream and socket in separate try blocks so that one
		 * failure does not skip the rest. Each field is nulled, which makes a second close do
		 * nothing except log.
		 */
		void close() {
			logger.info("OBD-V2", "Closing OBD connection");
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ex) {
				logger.error("OBD-V2", "Bluetooth inputstream close error: " + TucsyHelpers.describeThrowable(ex));
			}
			inputStream = null;
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException ex) {
				logger.error("OBD-V2", "Bluetooth outputstream close error: " + TucsyHelpers.describeThrowable(ex));
			}
			outputStream = null;
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException ex) {
				logger.error("OBD-V2", "Bluetooth socket close error: " + TucsyHelpers.describeThrowable(ex));
			}
			socket = null;
			device = null;
			logger.info("OBD-V2", "OBD cleaned up");
		}
	}

    /**
     * Any value other than gasoline, including unknown engine types, gets the diesel density.
     */
    public static float fuelDensity(String engineType) {
        switch (engineType) {
            case "gasoline":
                return 725.0f; // kg/m3
            case "diesel":
            default:
                return 870.0f; // kg/m3
        }
    }

    /**
     * Mass of air per mass of fuel for complete combustion; engine types other than gasoline fall
     * back to the diesel ratio.
     */
    public static float stoichiometricRatio(String engineType) {
        switch (engineType) {
            case "gasoline":
                return 14.7f;
            case "diesel":
            default:
                return 14.6f;
        }
    }

    /**
     * Sends the adapter setup sequence in order: reset, echo off twice, line feeds off, timeout,
     * automatic protocol selection, and an ambient air temperature read that checks the vehicle
     * answers. The first step that neither succeeds nor is ignored sets errorCode to 3 through 9
     * by its position, and runLoop then reconnects. A step blacklisted during an earlier
     * connection returns IGNORED and is passed over.
     */
    boolean initCommands(ObdConnection conn) {
        CommandResult result = executeCommand(conn, new ObdResetCommand());
        if (result != CommandResult.VALID_RESULT && result != CommandResult.IGNORED) {
            errorCode = 3;
            return false;
        }
        result = executeCommand(conn, new EchoOffCommand());
        if (result != CommandResult.VALID_RESULT && result != CommandResult.IGNORED) {
            errorCode = 4;
            return false;
        }
        result = executeCommand(conn, new EchoOffCommand());
        if (result != CommandResult.VALID_RESULT && result != CommandResult.IGNORED) {
            errorCode = 5;
            return false;
        }
        result = executeCommand(conn, new LineFeedOffCommand());
        if (result != CommandResult.VALID_RESULT && result != CommandResult.IGNORED) {
            errorCode = 6;
            return false;
        }
        result = executeCommand(conn, new TimeoutCommand(0x3E));
        if (result != CommandResult.VALID_RESULT && result != CommandResult.IGNORED) {
            errorCode = 7;
            return false;
        }
        result = executeCommand(conn, new SelectProtocolCommand(ObdProtocols.valueOf("AUTO")));
        if (result != CommandResult.VALID_RESULT && result != CommandResult.IGNORED) {
            errorCode = 8;
            return false;
        }
        result = executeCommand(conn, new AmbientAirTemperatureCommand());
        if (result != CommandResult.VALID_RESULT && result != CommandResult.IGNORED) {
            errorCode = 9;
            return false;
        }
        return true;
    }

    /**
     * Formats a code with its description from dtc.json and loads the map on first use. A read or
     * parse error leaves the map empty or partial; since the map is then non-null, this instance
     * never reads the asset again. A code missing from the map, such as C1234, yields "C1234 -
     * unknown code".
     */
    String describeDtc(String code) {
        if (this.dtcDescriptions == null) {
            this.dtcDescriptions = new HashMap<>();
            String json = TucsyHelpers.readAssetJson(getApplicationContext(), "dtc.json");
            try {
                JSONObject obj = new JSONObject(json);
                Iterator<String> it = obj.keys();
                for (; it.hasNext(); ) {
                    String key = it.next();
                    this.dtcDescriptions.put(key, obj.getString(key));
                }
            } catch (Throwable ignored) {
            }
        }
        String desc = this.dtcDescriptions.get(code);
        if (desc == null) {
            return code + " - unknown code";
        }
        return code + " - " + desc;
    }

    /**
     * Stores a successful command's value in the bundle. Keys starting with ! hold typed numbers
     * that postProcess computes with, and every command also stores its formatted text under its
     * Pid key. Control-module values go into fields instead, so postProcess can send the last
     * values read in every round.
     */
    void collectValue(ObdCommand com, Bundle bundle, long elapsedTime) {
        String key = Pid.keyOf(com.getName());
        if (key.equals(Pid.ENGINE_LOAD.name())) {
            bundle.putFloat("!load", ((LoadCommand) com).getPercentage());
        } else if (key.equals(Pid.EXAUST_GAS_TEMPERATURE_BANK1_SENSOR2.name())) {
            bundle.putFloat("!egt", ((EgtCommand) com).getTemperature());
        } else if (key.equals(Pid.DISTANCE_TRAVELED_AFTER_CODES_CLEARED.name())) {
            bundle.putFloat("!km", ((DistanceSinceCCCommand) com).getKm());
        } else if (key.equals(Pid.FUEL_CONSUMPTION_RATE.name())) {
            bundle.putFloat("!L/h", ((ConsumptionRateCommand) com).getLitersPerHour());
        } else if (key.equals(Pid.SPEED.name())) {
            bundle.putFloat("!Km/h", ((SpeedCommand) com).getMetricSpeed());
        } else if (key.equals(Pid.ENGINE_RPM.name())) {
            bundle.putInt("!rpm", ((RPMCommand) com).getRPM());
        } else if (key.equals(Pid.MAF.name())) {
            bundle.putFloat("!maf", (float) ((MassAirFlowCommand) com).getMAF());
        } else if (key.equals(Pid.COMMANDED_EGR.name())) {
            bundle.putFloat("!egr", ((CommandedEgrCommand) com).getPercentage());
        } else if (key.equals(Pid.THROTTLE_POS.name())) {
            bundle.putFloat("!throttle", ((ThrottlePositionCommand) com).getPercentage());
        } else if (key.equals(Pid.CONTROL_MODULE_VOLTAGE.name())) {
            controlModuleVoltage = ((ModuleVoltageCommand) com).getVoltage();
        } else if (key.equals(Pid.DISTANCE_TRAVELED_MIL_ON.name())) {
            distanceTraveledMil = ((DistanceMILOnCommand) com).getKm();
        } else if (key.equals(Pid.DTC_NUMBER.name())) {
            DtcNumberCommand DTCNumber = (DtcNumberCommand) com;
            milOn = DTCNumber.getMilOn();
            dtcCount = DTCNumber.getTotalAvailableCodes();
        } else if (key.equals(Pid.TROUBLE_CODES.name())) {
            // The calculated result lists codes one per line. An empty result clears the list, so
            // a cleared fault is gone from the next report.
            String codes = com.getCalculatedResult();
            troubleCodes.clear();
            if (!codes.isEmpty()) {
                String[] split = codes.split("\n");
                for (String code : split) {
                    troubleCodes.add(describeDtc(code));
                }
            }
        } else if (key.equals(Pid.VIN.name())) {
            vin = com.getCalculatedResult();
        }
        bundle.putString(key, com.getFormattedResult());
        logger.debug("OBD-V2", key + " -> " + com.getFormattedResult() + " [" + elapsedTime + "]");
    }

	/**
	 * Runs one polling round. full is true when all is set or when the last full round is more
	 * than 10 s old; with all false and the last full round 12000 ms ago, full is true.
	 * CommandQueue builds the command list from both flags.
	 */
	boolean queryAll(ObdConnection conn, boolean all) {
        Bundle bundle = new Bundle();

		long now = System.currentTimeMillis();
		boolean full = (all || now - lastFullQueryTime > 10000);
		ArrayList<ObdCommand> queueCommands = CommandQueue.build(engineType, full, all, optionalCommands);
		if (full) {
			lastFullQueryTime = now;
		}
        int pos = 0;
        long start, elapsed;
        for (ObdCommand com : queueCommands) {
            ++pos;
            start = System.currentTimeMillis();
            CommandResult r = executeCommand(conn, com);
            elapsed = System.currentTimeMillis() - start;
            // IGNORED and the other non-valid results are skipped. Only EXCEPTIONM aborts the
            // round, setting errorCode to 9 plus the 1-based position, so a failure on the third
            // command gives 12.
            if (r == CommandResult.IGNORED) {
                continue;
            }
            if (r == CommandResult.EXCEPTIONM) {
                errorCode = pos + 9;
                return false;
            }
            if (r != CommandResult.VALID_RESULT) {
                continue;
            }
            collectValue(com, bundle, elapsed);
        }
		// This check runs before postProcess adds its own keys, so a round in which no command
		// returned a value makes runLoop reconnect.
		if (bundle.isEmpty()) {
		    logger.warning("OBD-V2", "Unable to receive any data. Connection will restart");
		    return false;
        }
        postProcess(bundle);
        // Debug mode adds a 1 s pause to each round on top of idleTimeMs.
        if (debugMode) {
            try {
                Thread.sleep(1000);
            } catch (Throwable ignored){
            }
        }
		logger.debug("OBD-V2", "Queue execution and eval time [" + (System.currentTimeMillis() - now) + "]");
		return true;
	}

    /**
     * Derives trip distance, consumption, speed averages, acceleration and driving events from the
     * ! values, adds the latest control-module fields, and hands the bundle on. Bundle getters
     * return 0 for missing keys, which the debugMode branches depend on.
     */
    void postProcess(Bundle bundle) {
        float elapsedKm = 0.0f;
        if (bundle.containsKey("!km")) {
            float km = bundle.getFloat("!km");
            // A negative startKm marks the trip start as unset, so the first distance reading
            // becomes the start. With a start of 8300 and a reading of 8323, !trip_km is 23.
            if (tripData.startKm < 0) {
                tripData.startKm = km;
            }
            elapsedKm = km - tripData.startKm;
            bundle.putFloat("!trip_km", elapsedKm);
        }

        // && binds tighter than ||, so this branch runs when both rate and speed are present, and
        // always in debugMode.
        if (bundle.containsKey("!L/h") && bundle.containsKey("!Km/h") || debugMode) {
            float lr = bundle.getFloat("!L/h");
            tripData.addFuelRate(lr);
            float s = bundle.getFloat("!Km/h");
            float kml = 0;
            // 36 km/h at 0.5 L/h gives 72 km/L. With no fuel flow while moving, 30 is used;
            // standing still gives 0 outside debugMode.
            if (lr > 0)	 // Prefer calculated value
                kml = s / lr;
            else if (s > 0)
                kml = 30 ;
            else if (debugMode) { // simulate while we are not running the vehicle
                // (int)(random*100) is 0 to 99 and %30 makes it 0 to 29, so the simulated value is
                // 7 to 36.
                kml = (int) (Math.random() * 100) % 30 + 7;
            }
            tripData.consumptionHistory.add(kml);

            bundle.putFloat("!Km/L", kml);
            float tripFuel = tripData.getTotalFuel();
            // The trip average is distance over fuel when both are positive, so 23 km on 1.5 L
            // gives about 15.3 km/L; otherwise it is the mean of the consumption history.
            bundle.putFloat("!Km/L-TripAvg",
                    elapsedKm > 0 && tripFuel > 0
                            ? (elapsedKm / tripFuel)
                            : tripData.consumptionHistory.getAverage());
            bundle.putString("!Km/L-TripHistory", tripData.consumptionHistory.getRecentHistory(15));
            bundle.putString("!Km/L-CompleteHistory", tripData.consumptionHistory.getCompleteHistory());
            bundle.putFloat("!TotalFuel-L", tripFuel);
            bundle.putFloat("!FuelPrice-E", tripData.getFuelCost());
        }

        // The airflow estimate fills !Km/L only when the fuel-rate branch did not; !realtime-km/l
        // is written either way.
        if (bundle.containsKey("!maf") && bundle.containsKey("!Km/h") || debugMode) {
            float s = bundle.getFloat("!Km/h");
            float maf = bundle.getFloat("!maf");
            float realtimeKml = calcKmPerLitre(engineType, maf, s);
            if (!bundle.containsKey("!Km/L")) {
                tripData.consumptionHistory.add(realtimeKml);
                bundle.putFloat("!Km/L", realtimeKml);
                bundle.putFloat("!Km/L-TripAvg", tripData.consumptionHistory.getAverage());
                bundle.putString("!Km/L-TripHistory", tripData.consumptionHistory.getRecentHistory(15));
                bundle.putString("!Km/L-CompleteHistory", tripData.consumptionHistory.getCompleteHistory());
            }
            bundle.putFloat("!realtime-km/l", realtimeKml);
        }

        if (bundle.containsKey("!Km/h")) {
            float s = bundle.getFloat("!Km/h");
            tripData.speedHistory.add(s);
            bundle.putFloat("!Km/h-TripAvg", tripData.speedHistory.getAverage());
            bundle.putString("!Km/h-TripHistory", tripData.speedHistory.getRecentHistory(15));
            bundle.putString("!Km/h-CompleteHistory", tripData.speedHistory.getCompleteHistory());
            // 0.2777778 is 1/3.6, which converts a km/h change to m/s, and dividing by standard
            // gravity gives g. A change of 10 km/h is 2.78 m/s, about 0.28 g.
            float accel = tripData.speedHistory.getLastDelta() * 0.2777778f; // m/s2
            float accelG = accel / 9.80665f; // g
            bundle.putFloat("!accel", accel);
            bundle.putFloat("!accel-g", accelG);
            // !rpm is 0 when the RPM command gave no value this round.
            tripData.drivingEvents.update(accelG, s, bundle.getInt("!rpm", 0));
            tripData.drivingEvents.fillBundle(bundle);
        }

        bundle.putLong("!trip_ms", tripData.speedHistory.getElapsedMs());

        // These fields keep their last values, so they are sent every round even when their
        // commands did not run or failed.
        bundle.putString("VIN", vin);
        bundle.putDouble("CONTROL_MODULE_VOLTAGE", controlModuleVoltage);
        bundle.putString("TROUBLE_CODES", TextUtils.join("&", troubleCodes));
        bundle.putInt("DISTANCE_TRAVELED_MIL_ON", distanceTraveledMil);
        bundle.putString("MIL_STATUS", milOn ? "ON" : "OFF");
        bundle.putInt("DTC_NUMBER", dtcCount);

        // With a debugger attached, or in debugMode without a live connection, fixed sample values
        // overwrite the real ones, and the stub flag travels on with the bundle.
        boolean stub = (debugMode && !state.equals("connected")) || Debug.isDebuggerConnected();
        if (stub) {
            bundle.putFloat("!Km/L-TripAvg", 28.214407f);
            bundle.putString("CONTROL_MODULE_VOLTAGE", "14,0V");
            bundle.putString("TROUBLE_CODES", "C0300 - Rear Speed Sensor Malfunction");
            bundle.putString("INSTANT_FUEL_CONSUMPTION_KM_L", "72,00 KM/L");
            bundle.putString("FUEL_CONSUMPTION_RATE", "0,5L/h");
            bundle.putString("!Km/L-TripHistory", "14.744576+32.67993+20.622236+23.090286+25.853304+12.89969+21.333023+26.717793+54.833405+34.00173+55.076088+28.568357+34.72912+22.503826+56.28511");
            bundle.putFloat("!Km/h-TripAvg", 34.58758f);
            bundle.putString("DTC_NUMBER", "0 codes");
            bundle.putString("MIL_STATUS", "MIL is OFF");
            bundle.putString("ENGINE_LOAD", "23,5%");
            bundle.putString("DISTANCE_TRAVELED_AFTER_CODES_CLEARED", "8323km");
            bundle.putFloat("!km", 8323f);
            bundle.putString("MAF", "9,27g/s");
            bundle.putString("VIN", "TMAJ3815AJJ438902");
            bundle.putFloat("!L/h", 0.5f);
            bundle.putFloat("!egt", 256f);
            bundle.putInt("!rpm", 1088);
            bundle.putString("ENGINE_RPM", "1088RPM");
            bundle.putFloat("!Km/L", 72f);
            bundle.putFloat("!Km/h", 36f);
            bundle.putString("SPEED", "36km/h");
            bundle.putString("EXAUST_GAS_TEMPERATURE_BANK1_SENSOR2", "256\u00b0 C");
            bundle.putLong("!trip_ms", 453000);
            bundle.putFloat("!trip_km", 36);
        }

        // A new bundle is built each round, so the bundle handed to the looper thread is not
        // shared with the next round.
        if (asyncNotify) {
            boolean stubFinal = stub;
            handler.post(() -> {
                try {
                    NetworkCommunicationsService.handleEngineStatus(getApplicationContext(), bundle, stubFinal);
                } catch (Throwable ex) {
                    logger.warning("OBD-V2", "Unable to send engine status: " + TucsyHelpers.describeThrowable(ex));
                }
            });
        } else {
            NetworkCommunicationsService.handleEngineStatus(getApplicationContext(), bundle, stub);
        }

    }

	/**
	 * @param engineType gasoline | diesel
	 * @param maf - airflow calculated by engine map (grams air / second)
	 * @param speed - vehicle speed (Km/h)
	 * @return vehicle consumption (kilometers / liter)
	 */
	public static float calcKmPerLitre(String engineType, float maf, float speed) {
		// Grams of air per second times 3600 gives grams per hour. Dividing by the air-fuel ratio
		// gives grams of fuel, and grams divided by kg/m3 come out in litres. For diesel at 9.27
		// g/s, 33372 / 14.6 / 870 is about 2.63 L/h, so 36 km/h gives about 13.7 km/L.
		float density = fuelDensity(engineType);
		float stoic = stoichiometricRatio(engineType);
		float litresPerHour = maf * 3600.0f / stoic / density; // consumption per hour
		// Without airflow no fuel is burnt: as for a zero fuel rate, 30 km/L while moving and 0
		// when standing, instead of dividing by zero.
		if (litresPerHour <= 0) {
			return speed > 0 ? 30 : 0;
		}
		return speed / litresPerHour;
	}

}
