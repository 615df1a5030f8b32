/*
 * Static helpers for the app's services, notifications, backup, images and downloads. Service
 * control works by sending intents to the network, OBD-II and location services, each gated by its
 * own preferences. Notification helpers create channels on API 26+ and keep one group summary
 * listing whichever services report running. Backup and restore stop every service first, then
 * copy the four databases and the default preferences XML to or from a "Tucsy" folder on external
 * storage. Shared static state is the chosen OBD service class, the held hotspot reservation and a
 * single pending engine-data slot.
 */
package com.solrinex.tucsy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;
import android.util.Xml;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.android.internal.telephony.ITelephony;

import com.solrinex.tucsy.data.FuelDB;
import com.solrinex.tucsy.data.MediaInfoDB;
import com.solrinex.tucsy.data.ReminderDB;
import com.solrinex.tucsy.data.TripDB;
import com.solrinex.tucsy.data.Trip;
import com.solrinex.tucsy.data.TripDao3;
import com.solrinex.tucsy.obd.io.ObdGatewayService;
import com.solrinex.tucsy.obd.io.ObdService2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TucsyHelpers {
    // JPEG settings
    public static int thumbnailSize = 76;
    /**
     * Passed as the quality argument to every Bitmap.compress call in this class, including the
     * two PNG encoders.
     */
    public static int jpegQuality = 85;

    // Notification channels
    private static String servicesChannelId = "com.solrinex.tucsy/services";
    /**
     * Each channel id is used both when the channel is created on API 26+ and when notifications
     * are built on every version. Creation and posting must use the same id string.
     */
    private static String eventsChannelId = "com.solrinex.tucsy/events";

    // Release notes of earlier versions, no longer shown
    static {
        String[] previousFeatures = {
            "- Custom background",
            "- Screen saver with album art",
            "- Screen saver with custom background",
            "- Screen saver with Maps directions",
            "- AlbumArt big screen with Maps directions",
            "- Start/Stop detection",
            "- Fuel consumption estimation",
            "- RGN screen refactory",
            "- Apps launcher screen",
            "- Italian weather alerts support",
            "- Tucsy Map - in-app navigation",
            "- Foursquare POI integration in Tucsy Map",
            "- Spotify integration",
            "- Google Music integration",
            "- Russian translation"
        };

        String[] previousBugFixes = {
            "- BugFixes for Android 7 and below",
            "- BugFix end/answer calls",
            "- BugFix incoming call contact info",
            "- BugFix bluetooth music album art",
            "- BugFix rear-camera hiding Tucsy",
            "- BugFix fuel-stop detection",
            "- Calendar events details view",
            "- BugFix logger for older Android versions"
        };

        String[] previousWarning = {
            "WARNING:",
            "New Google PlayStore policies restrict phone functionalities (start a call, send SMS...) so this version won't allow any of those options.",
            "Check www.carhub.example for more informations",
            ""
        };

        String[] olderFeatures = {
            "- Privacy option for logs",
            "- Log selection for services to include",
            "- Calendar",
            "- Better notes/reminders function",
            "- Refuel stop detection and management",
            "- Fuel history",
            "- Favourite music management",
            "- Started music favourites management on phone",
            "- News articles preview",
            "- News 'save for later on phone' function",
            "- many bugfixes on audio system integration",
            "",
            "Still Coming (I hope) soon:",
            "- Spotify integration",
            "- TorquePro integration",
            "- WhatsApp voice messages support",
            "",
            "Note:",
            "Original system integration (thanks KPX) is a WORK-IN-PROGRESS at its start, so many functions still could be not fully working"
        };

        String[] olderReleaseNotes = {
            "A big thanks to KPX for its work in original system integration and CorePlayer. This version heavily relies on its work for many functions",
            "",
            "ANDROID APP:",
            "- BugFixes for Android Pie / 9.0",
            "- started integration with original music system",
            "- Music art / lyrics service",
            "- News service",
            "- Automatically open WinCE app on first connection option",
            "- Mirroring: enabled start with mirroring option",
            "- MIrroring: software navbar setting for landscape and portrait/split mode",
            "- MIrroring: direct mirroring apps with automatic audio switch and split mode option",
            "- Audio: direct audio apps selection (work-in-progress)",
            "",
            "WinCE APP:",
            "- Split/Navi option (original navi in split view with Tucsy)",
            "- Direct mirroring apps",
            "- Audio system integration with alternative audio player inteface (work-in-progress)",
            "- Audio music art support (work-in-progress)",
            "- Audio music lyrics support",
            "- Audio favourite music saving from radio stations RDS (work-in-progress)",
            "- Direct audio apps with music art from apps (work-in-progress)",
            "- CorePlayer launcher autostart option (to have the CorePlayer button in the original 'Media' screen)",
            "- Speed limit signals display support",
            "- Speed limit cross warning (default over 15KM/h)",
            "- Text-to-speech progress with option to stop it by touching the dialog",
            "- Screensaver screen with minimal system information",
            "- Screen brightness setting (automatic, night, day)",
            "- News service with read/read-all text to speech option",
            "- Started reworking car/engine/DPF re-organization",
            "- Phone call notification",
            "- Messages images fullscreen display (when available)",
            "- Mirroring performance drawing improvement",
            "- Changelog screen",
            "",
            "Coming (I hope) soon:",
            "- More original audio/navi system integration",
            "- CorePlayer/Navi split mode",
            "- Spotify integration",
            "- TorquePro integration",
            "- Calendar integration",
            "- Better notes/reminders function",
            "- Fuel history on phone and WinCe",
            "- Music favourite management on phone",
            "",
            "Note:",
            "It seems that Google is going to restrict a lot of phone functionalities (start a call, send SMS...) so it's possible that the next version won't allow any of those options",
            "",
            "Note2:",
            "Original system integration really is a WORK-IN-PROGRESS at its start, so many functions still could be not fully working"
        };
    }

    // Helper classes
    static class AppInfo {
        /**
         * Application label as returned by PackageManager.getApplicationLabel.
         */
        String label;
        /**
         * Base64 JPEG of the app icon drawn on the requested background. It stays null when the
         * icon or its bitmap could not be obtained.
         */
        String icon;
    }

    /**
     * Loads trip and regeneration statistics on a background thread, one DAO query at a time.
     * After each query it publishes progress, so the listener can show partial results on the UI
     * thread. The listener reads the results straight from the task's fields.
     */
    public static class TripStatsTask extends AsyncTask<Void, Void, Void> {
        /**
         * AsyncTask delivers both callbacks on the UI thread. onStatsProgress may fire many times
         * before the single onStatsLoaded.
         */
        public interface Listener {
            public void onStatsLoaded(TripStatsTask task);
            public void onStatsProgress(TripStatsTask task);
        }

        /**
         * Called without a null check from onProgressUpdate and onPostExecute, so it must be
         * non-null.
         */
        Listener listener;
        Context context;
        /**
         * Each of these stays null until its query in doInBackground has run. A progress callback
         * can therefore see some fields filled and others still null.
         */
        TripDao3.TripStats weekSummary;
        TripDao3.TripStats monthSummary;
        TripDao3.TripStats totalSummary;
        List<TripDao3.TripSummary> weekTrips;
        List<TripDao3.TripSummary> monthTrips;
        List<TripDao3.TripSummary> allTrips;

        /**
         * -1 marks "not loaded". fuelSinceRefuel can keep -1 even after loading ends.
         */
        float avgRegenLength = -1;
        float avgRegenDistance = -1;
        int interruptedRegen = 0;
        float fuelSinceRefuel = -1;

        TripStatsTask(Context context, Listener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            listener.onStatsProgress(this);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // One "now" is taken up front, so the week and month cut-offs are measured from the
            // same instant.
            long millis = System.currentTimeMillis();
            final TripDao3 db = TripDB.getInstance(context).tripDao();

            this.avgRegenLength = db.getAverageRegenerationLength();
            this.publishProgress();

            // A start of 0 counts interrupted regenerations across all stored data.
            this.interruptedRegen = db.getInterruptedRegenerationsSince(0);
            this.publishProgress();

            // 86400L * 7 * 1000 = 604,800,000 ms, which is seven days before millis.
            this.weekSummary = db.getTripStats(millis - (86400L * 7 * 1000));
            this.publishProgress();

            this.weekTrips = db.getTopPlaces(3, millis - (86400L * 7 * 1000));
            this.publishProgress();

            // 86400L * 31 * 1000 = 2,678,400,000 ms, which is above Integer.MAX_VALUE
            // (2,147,483,647). The L suffix keeps the arithmetic in long, so it cannot wrap.
            this.monthSummary = db.getTripStats(millis - (86400L * 31 * 1000));
            this.publishProgress();

            this.monthTrips = db.getTopPlaces(3, millis - (86400L * 31 * 1000));
            this.publishProgress();

            // A cut-off of 0 admits every trip, giving the all-time top three places.
            this.allTrips = db.getTopPlaces(3, 0);
            this.publishProgress();

            this.totalSummary = db.getTripStats(0);
            this.publishProgress();

            this.avgRegenDistance = db.getKmBetweenRegenerations();
            this.publishProgress();

            // Only the most recent fuel entry is requested. The result can be null or empty when
            // no fuel history exists.
            Trip[] refuelTrips = FuelDB.getInstance(context).getFuelDao().getLastFuels(1);

            if (refuelTrips != null && refuelTrips.length >= 1) {
                // fuelSinceRefuel is only computed when the newest fuel entry has
                // hardBrakesCount exactly 1. In every other case, including no fuel entries at
                // all, it stays at -1.
                if (refuelTrips[0].hardBrakesCount == 1) {
                    // The newest fuel entry's endTimestamp is what the trip DAO receives as its
                    // starting point.
                    this.fuelSinceRefuel = db.getFuelUsedSinceKm(refuelTrips[0].endTimestamp);

                    this.publishProgress();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground returns, so every query has run by this
            // point.
            listener.onStatsLoaded(this);
        }
    }

    public static class ChangeLogText {
        /**
         * The lines are joined with "\n", so the result has no trailing newline.
         */
        public static String creditsText() {
            String[] creditLines = {
                "OpenWeatherMap - weather service",
                "NewsAPI.org - news aggregator service",
                "Mapbox - maps/navigation services",
                "OpenStreetMap - map sources",
                "Foursquare - point of interest search",
                "Osservaprezzi - Italian fuel pricing service",
                "Protezione Civile POP - Italian weather alerts service",
                "Spotify - Spotify integration",
                "MusicBrainz.org / CoverArtArchive - album art",
                "Vagalume - lyrics",
                "KPX - WinCE system integration",
                "Paolo Verdi - www.carhub.example",
                "Ivo Marlow - Google Music integration",
                "Tomas Reyes - OBD-II interface"
            };

            return TextUtils.join("\n", creditLines);
        }

        /**
         * The trailing comma after the last entry adds no element, so exactly three bug-fix lines
         * are joined.
         */
        public static String bugFixText() {
            String[] bugFixLines = {
                "- BugFix mirroring and Tucsy Maps Android 10",
                "- BugFix custom background",
                "- BugFix app crash on overlay not allowed",
            };

            // With changelogExtras empty, the first join gives "", so the result is just the three
            // bug-fix lines separated by newlines.
            return TextUtils.join("\n", changelogExtras) + TextUtils.join("\n", bugFixLines);
        }

        public static String changelogVersion() {
            return "ChangeLog 20191213";
        }

        /**
         * Empty, so it contributes nothing. Entries placed here are joined ahead of the bug-fix
         * lines in bugFixText.
         */
        static String changelogExtras[] = {
        };
    }

    static class ConfigBackup {
        /**
         * Copies the raw default-preferences XML file from the app's data directory into the Tucsy
         * folder under filename. Returns false when the folder cannot be created or the copy
         * throws. Returns true when the copy succeeds, or when no preferences file exists yet.
         */
        private static boolean copyPrefsToFolder(Context context, String filename) {
            File config_dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Tucsy" + File.separator );

            // getDefaultSharedPreferences keeps its data in "<package>_preferences.xml" under
            // shared_prefs. That is the file copied here and read back by restorePrefsFromFolder.
            String prefsPath = context.getPackageName() + "_preferences.xml";

            if (!config_dir.exists()) {
                // mkdir creates only the last path level, so the external storage root itself must
                // already exist.
                if (!config_dir.mkdir()) {
                    return false;
                }
            }

            File dataDir = new File(context.getApplicationInfo().dataDir);

            File source = new File(dataDir, "/shared_prefs/" + prefsPath);
            File dest = null;

            // No saved preferences means there is nothing to back up, which is reported as
            // success.
            if (!source.exists()) {
                return true;
            }

            dest = new File(config_dir, filename);

            // Any older backup with the same name is removed before the new copy is written.
            if (dest.exists()) {
                dest.delete();
            }

            // try-with-resources closes both channels whether transferFrom succeeds or throws. The
            // copy writes src.size() bytes starting at position 0 of the destination.
            try (FileChannel src = new FileInputStream(source).getChannel();
                 FileChannel dst = new FileOutputStream(dest).getChannel()) {
                dst.transferFrom(src, 0, src.size());

                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Parses the backup file with PrefsXmlImporter and writes its entries into the default
         * preferences. Keys absent from the file keep their current values. Any failure returns
         * false, including a missing file or a malformed value. importPrefs applies only after the
         * whole map is read, so a failure leaves the preferences untouched.
         */
        private static boolean restorePrefsFromFolder(Context context, String filename) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            File config_dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Tucsy" + File.separator );
            // Same folder and naming scheme that copyPrefsToFolder writes to.
            File source = new File(config_dir, filename);

            PrefsXmlImporter prefsXmlImporter = new PrefsXmlImporter();

            try {
                prefsXmlImporter.importPrefs(new FileInputStream(source), prefs);
            } catch (Throwable ignore) {
                return false;
            }

            return true;
        }

        /**
         * Every service is told to stop before the databases are replaced. No step's result is
         * checked, so a failed preferences restore still leaves the restored databases in place.
         */
        static void restoreAll(Context context) {
            // Stop all services
            WifiHotspotController.sendHotspotCommand(context, "stop");
            ObdServiceController.sendCommand(context, "stop");
            LocationController.controlLocationService(context, "stop");

            // Each database class restores its own files. The four calls are independent of one
            // another.
            FuelDB.restoreDatabase(context);
            MediaInfoDB.restoreDatabase(context);
            ReminderDB.restoreDatabase(context);
            TripDB.restoreDatabase(context);

            // Same file name that backupAll writes, so a backup made there is the one restored
            // here.
            restorePrefsFromFolder(context, "config_backup.xml");
        }

        /**
         * Same order as restoreAll: services are stopped first, then each database and the
         * preferences are backed up. Stop commands go through the same gates as normal commands.
         */
        static void backupAll(Context context) {
            // Stop all services
            WifiHotspotController.sendHotspotCommand(context, "stop");
            ObdServiceController.sendCommand(context, "stop");
            LocationController.controlLocationService(context, "stop");

            FuelDB.backupDatabase(context);
            MediaInfoDB.backupDatabase(context);
            ReminderDB.backupDatabase(context);
            TripDB.backupDatabase(context);

            // Written last, after the database backups. The boolean result is not used.
            copyPrefsToFolder(context, "config_backup.xml");
        }
    }

    static class CallController {
        /**
         * Answers the ringing call. On API 26+ it uses TelecomManager.acceptRingingCall; on older
         * versions it calls the hidden ITelephony service through reflection. Every failure is
         * only printed, so the caller gets no result either way.
         */
        public static void answerCall(Context context) {
            try {
                // acceptRingingCall exists from API 26, so the public path starts at O.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    TelecomManager telecomService = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                    if (telecomService != null) {
                        telecomService.acceptRingingCall();
                    }
                } else {
                    // get the telephony manager
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // getITelephony is not public TelephonyManager API. It is looked up by name,
                    // and setAccessible allows calling it despite its access level.
                    Method method = telephonyManager.getClass().getDeclaredMethod("getITelephony");
                    method.setAccessible(true);

                    ITelephony telephonyService = (ITelephony)method.invoke(telephonyManager);

                    telephonyService.answerRingingCall();
                }
            } catch (SecurityException se) {
                se.printStackTrace();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        /**
         * Same two-path scheme as answerCall, but the public TelecomManager.endCall only exists
         * from API 28.
         */
        public static void endCall(Context context) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    TelecomManager telecomService = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                    if (telecomService != null) {
                        telecomService.endCall();
                    }
                } else {
                    // get the telephony manager
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    Method method = telephonyManager.getClass().getDeclaredMethod("getITelephony");
                    method.setAccessible(true);

                    ITelephony telephonyService = (ITelephony)method.invoke(telephonyManager);

                    telephonyService.endCall();
                }
            } catch (SecurityException se) {
                se.printStackTrace();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    static class ConfirmDialogHelper {
        /**
         * Guards pendingEngineData. Both sides use tryLock, so neither caller ever blocks, and
         * contention drops the operation instead of waiting.
         */
        static ReentrantLock pendingLock = new ReentrantLock();
        static CommandMessage pendingEngineData = null;

        static void setPendingEngineData(CommandMessage data) {
            // tryLock does not wait. If another thread holds the lock, the new message is dropped
            // and the previous pendingEngineData stays.
            if (pendingLock.tryLock()) {
                pendingEngineData = data;
                pendingLock.unlock();
            }
        }

        /**
         * Reading clears the slot, so each message is handed out at most once. The result is null
         * if nothing is pending or if the lock is held at that moment.
         */
        static CommandMessage takePendingEngineData() {
            CommandMessage data = null;

            if (pendingLock.tryLock()) {
                data = pendingEngineData;
                pendingEngineData = null;
                pendingLock.unlock();
            }

            return data;
        }

        /**
         * title and message are string resource ids. Only the positive button runs callbackAction.
         * The negative button just dismisses the dialog.
         */
        public static void showConfirmDialog(Context context, int title, int message, final TripsFragment.Callback callbackAction) {
            final AlertDialog.Builder builder;

            // API 21+ gets the platform Material alert theme. Older versions use the builder's
            // default theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(context);
            }

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Runs on the UI thread when "yes" is tapped, so callbackAction must not be
                    // null.
                    callbackAction.onDone();
                }
            });
            builder.setNegativeButton(android.R.string.no,  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancelled
                }
            });

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.show();
        }
    }

    public static class ColorMapper {
        // Known colours and their replacements; replacement values map to themselves
        private static final Map<Integer,Integer> colorPairs = new HashMap<Integer,Integer>();

        static {
            // Several keys share one replacement value. The table is filled once, when the class
            // is loaded.
            colorPairs.put(-509406, -2818048);
            colorPairs.put(-370884, -765666);
            colorPairs.put(-35529, -1086464);
            colorPairs.put(-21178, -1010944);
            colorPairs.put(-339611, -606426);
            colorPairs.put(-267901, -1784767);
            colorPairs.put(-4989844, -4142541);
            colorPairs.put(-8662712, -8604862);
            colorPairs.put(-15292571, -16023485);
            colorPairs.put(-12396910, -16738680);
            colorPairs.put(-7151168, -13388167);
            colorPairs.put(-6299161, -16540699);
            colorPairs.put(-6306073, -12417548);
            colorPairs.put(-11958553, -12627531);
            colorPairs.put(-6644481, -8812853);
            colorPairs.put(-4613377, -5005861);
            colorPairs.put(-5997854, -6395473);
            colorPairs.put(-3312410, -7461718);
            colorPairs.put(-3365204, -5434281);
            colorPairs.put(-618062, -2614432);
            colorPairs.put(-3118236, -1672077);
            colorPairs.put(-5475746, -8825528);
            colorPairs.put(-4013374, -10395295);
            colorPairs.put(-3490369, -5792882);
            colorPairs.put(-2350809, -2818048);
            colorPairs.put(-18312, -765666);
            colorPairs.put(-272549, -606426);
            colorPairs.put(-11421879, -16023485);
            colorPairs.put(-8722497, -13388167);
            colorPairs.put(-12134693, -16540699);
            colorPairs.put(-11238163, -12627531);
            colorPairs.put(-5980676, -8812853);
            colorPairs.put(-2380289, -7461718);
            colorPairs.put(-30596, -1672077);
            colorPairs.put(-1973791, -10395295);
            colorPairs.put(-2883584, -2818048);
            colorPairs.put(-831459, -765666);
            colorPairs.put(-1152256, -1086464);
            colorPairs.put(-1076736, -1010944);
            colorPairs.put(-672219, -606426);
            colorPairs.put(-1914036, -1784767);
            colorPairs.put(-4208334, -4142541);
            colorPairs.put(-8670655, -8604862);
            colorPairs.put(-16089278, -16023485);
            colorPairs.put(-16738937, -16738680);
            colorPairs.put(-16606492, -16540699);
            colorPairs.put(-12483341, -12417548);
            colorPairs.put(-12624727, -12627531);
            colorPairs.put(-8878646, -8812853);
            colorPairs.put(-5071654, -5005861);
            colorPairs.put(-7527511, -7461718);
            colorPairs.put(-5500074, -5434281);
            colorPairs.put(-2680225, -2614432);
            colorPairs.put(-1737870, -1672077);
            colorPairs.put(-8891321, -8825528);
            colorPairs.put(-10263709, -10395295);
        }

        /**
         * Resolves a colour in three steps. A known key returns its replacement. A colour that is
         * already a replacement value returns unchanged. Any other colour goes through the HSV
         * rule below. Keys are checked before values, so a colour that is both a key and a value
         * is treated as a key.
         */
        public static int mapColor(int color) {
            if (colorPairs.containsKey(color)) {
                return colorPairs.get(color);
            } else if (colorPairs.containsValue(color)) {
                return color;
            } else {
                float[] col_hsv = new float[3];
                Color.colorToHSV(color, col_hsv);

                // Very light colour: raise the saturation and darken it
                if (col_hsv[2] > 0.79f) {
                    // Example: white has s=0, v=1.0. Its saturation stays 0 and v becomes 0.8, so
                    // 0xFFFFFFFF maps to 0xFFCCCCCC. A colour with s=0.9 would reach 1.17 and is
                    // capped at 1.0. A v of exactly 0.79 is left alone.
                    col_hsv[1] = Math.min(col_hsv[1] * 1.3f, 1.0f);
                    col_hsv[2] = col_hsv[2] * 0.8f;
                }

                // The original alpha is carried over, so only hue, saturation and value can
                // change.
                return Color.HSVToColor(Color.alpha(color), col_hsv);
            }
        }
    }

    static class LocationController {
        /**
         * Only "start" is gated by the enable_location_based_services preference, which defaults
         * to true. Any other command, including "stop", is always delivered. control must not be
         * null.
         */
        static void controlLocationService(Context context, String control) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean enable_it = prefs.getBoolean("enable_location_based_services", true);

            if (control.equals("start")) {
                if (!enable_it) {
                    return;
                }
            }

            Intent locationService = new Intent(context, LocationService.class);

            // A start intent carries no extras. Every other command becomes a boolean extra named
            // after itself, so "stop" sends stop=true.
            if (!control.equals("start")) {
                locationService.putExtra(control, true);
            }

            // Unlike the OBD and network controllers, start is sent with startService on every API
            // level.
            context.startService(locationService);
        }
    }

    static class ObdServiceController {
        /**
         * Stays empty until sendCommand runs. Until then isRunning() is false, isDebugMode() is
         * false, getConnectionState() is 0 and getStatus() is "stopped".
         */
        static String serviceClass = "";

        /**
         * Any status string other than exactly "stopped" counts as running.
         */
        static boolean isRunning() {
            return !getStatus().equals("stopped");
        }

        static boolean isDebugMode() {
            switch (serviceClass) {
                case "standard":
                    return ObdGatewayService.isDebugMode();
                case "service_v2":
                    return ObdService2.isDebugMode();
            }

            return false;
        }

        /**
         * The meaning depends on the active class. For "standard" it returns the connect-attempt
         * count; for "service_v2" it returns the service's error code.
         */
        static int getConnectionState() {
            switch (serviceClass) {
                case "standard":
                    return ObdGatewayService.getConnectAttempts();
                case "service_v2":
                    return ObdService2.getErrorCode();
            }

            return 0;
        }

        static String getStatus() {
            switch (serviceClass) {
                case "standard":
                    return ObdGatewayService.getConnectionState();
                case "service_v2":
                    return ObdService2.getState();
            }

            return "stopped";
        }

        /**
         * Every command is dropped unless enable_obd2_query is on and a MAC is stored. A "stop"
         * also goes through these gates. The service class is read from obd_service_class,
         * defaulting to "service_v2". On API 26+ a "start" is sent with startForegroundService,
         * which obliges the started service to call startForeground promptly.
         */
        static void sendCommand(Context context, String command) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean allow_obd2 = prefs.getBoolean("enable_obd2_query", true);

            if (!allow_obd2) {
                return;
            }

            Intent serviceIntent = null;
            String mac = prefs.getString("obd2_bt_mac", "");

            // With no stored MAC, or with enable_obd2_query off, nothing is sent at all. This
            // includes "stop" from backupAll and restoreAll.
            if (mac.isEmpty()) {
                return;
            }

            // serviceClass is refreshed on every delivered command. Later isRunning, getStatus and
            // related calls then query the currently chosen service.
            serviceClass = prefs.getString("obd_service_class", "service_v2");

            switch (serviceClass) {
                case "standard":
                    serviceIntent = new Intent(context, ObdGatewayService.class);
                    break;
                case "service_v2":
                    serviceIntent = new Intent(context, ObdService2.class);
                    break;
                default:
                    // An unrecognised class value falls back to "standard". That fallback is
                    // stored in serviceClass, so status queries follow the same service.
                    serviceClass = "standard";
                    serviceIntent = new Intent(context, ObdGatewayService.class);
                    break;
            }

            // Only "stop" and "debug" add an extra. Any other command sends a bare intent, the
            // same as "start", but through startService.
            if (command.equals("stop")) {
                serviceIntent.putExtra("stop", true);
            }

            if (command.equals("debug")) {
                serviceIntent.putExtra("debug", true);
            }

            // Only "start" needs the foreground start. Stop or debug commands reach a service that
            // is already running.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (command.equals("start")) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            } else {
                context.startService(serviceIntent);
            }
        }
    }

    static class WifiHotspotController {
        /**
         * Set when a local-only hotspot has started. setLocalOnlyHotspot(false) closes it.
         */
        private static WifiManager.LocalOnlyHotspotReservation reservation;
        static String tag = "WiFiManager";

        /**
         * Sends a command to NetworkCommunicationsService. Any command other than "start" becomes
         * a boolean extra named after itself. A "start" is sent as a foreground start on API 26+.
         */
        static void sendHotspotCommand(Context context, String command, int timeout) {
            Intent tucsyService = new Intent(context, NetworkCommunicationsService.class);

            if (!command.equals("start")) {
                tucsyService.putExtra(command, true);
            }

            // -7 is the value the two-argument overload passes to mean "no timeout extra". Any
            // other number, including 0 and other negatives, is sent as the "timeout" int extra.
            if (timeout != -7) {
                tucsyService.putExtra("timeout", timeout);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (command.equals("start")) {
                    context.startForegroundService(tucsyService);
                } else {
                    context.startService(tucsyService);
                }
            } else {
                context.startService(tucsyService);
            }
        }

        static void sendHotspotCommand(Context context, String command) {
            sendHotspotCommand(context, command, -7);
        }

        /**
         * Scans every address of every interface and keeps overwriting the result, so the answer
         * is the last match in enumeration order. That can be an IPv4 or an IPv6 address. Returns
         * null when nothing matches or listing the interfaces fails.
         */
        static InetAddress findLocalAddress() {
            InetAddress result = null;

            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

                while (interfaces.hasMoreElements()) {
                    NetworkInterface iface = interfaces.nextElement();
                    Enumeration<InetAddress> inetAddresses = iface.getInetAddresses();

                    while (inetAddresses.hasMoreElements()) {
                        InetAddress inetAddress = inetAddresses.nextElement();

                        // Last non-loopback address of a wlan0, eth0 or ap0 interface
                        if (!inetAddress.isLoopbackAddress() && (iface.getDisplayName().contains("wlan0") || iface.getDisplayName().contains("eth0") || iface.getDisplayName().contains("ap0"))) {
                            result = inetAddress;
                        }
                    }
                }
            } catch (SocketException ex) {
                Log.e(tag, ex.toString());
            }

            return result;
        }

        static void setLocalOnlyHotspot(final Context context, boolean enable) {
            // new Handler() binds to the calling thread's Looper, so the hotspot callbacks arrive
            // on that thread. The caller therefore needs a Looper.
            if (enable) {
                ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                    @Override
                    public void onFailed(int reason) {
                        super.onFailed(reason);
                        AppLogger.error(context, tag, "Error trying to setup hotspot");
                    }

                    @Override
                    public void onStarted(WifiManager.LocalOnlyHotspotReservation hotspotReservation) {
                        super.onStarted(hotspotReservation);
                        AppLogger.info(context, tag, "Wifi Hotspot is on now");
                        // The hotspot stays up for as long as this reservation is held open.
                        // Keeping it here is what lets a later disable call close it.
                        reservation = hotspotReservation;
                    }

                    @Override
                    public void onStopped() {
                        super.onStopped();
                        AppLogger.info(context, tag, "Wifi Hotspot is off ");
                    }
                }, new Handler());
            } else {
                // Disabling with no held reservation does nothing.
                if (reservation != null) {
                    reservation.close();
                }
            }
        }

        /**
         * Returns the first non-null broadcast address of the interface that owns inetAddress.
         * IPv6 interface addresses have no broadcast address and are passed over. Returns null for
         * null input, when no broadcast address exists, or on any failure, such as no interface
         * owning the address.
         */
        static InetAddress broadcastAddressOf(InetAddress inetAddress) {
            if (inetAddress == null) {
                return null;
            }

            InetAddress iAddr = null;

            try {
                NetworkInterface iface = NetworkInterface.getByInetAddress(inetAddress);
                List<InterfaceAddress> addrs = iface.getInterfaceAddresses();
                if (addrs == null) {
                    return null;
                }

                // Stops at the first address that reports a broadcast. Later addresses are not
                // examined.
                for (InterfaceAddress addr : addrs) {
                    if ((iAddr = addr.getBroadcast()) != null) {
                        break;
                    }
                }

                Log.d(tag, "iAddr="+iAddr);

                return iAddr;
            } catch (Throwable tr) {
                tr.printStackTrace();
                Log.d(tag, "getBroadcast" + tr.getMessage());
                return null;
            }
        }

        /**
         * Returns the connected Wi-Fi network's SSID without the surrounding quotes, or "" when
         * Wi-Fi is not connected or the name is empty.
         */
        public static String currentWifiSsid(Context context) {
            ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nwInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (nwInfo.isConnected()) {
                final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                // WifiInfo.getSSID() returns the name wrapped in double quotes when it decodes as
                // UTF-8. The quotes are dropped: the external_ap_ssid preference holds the name as
                // typed.
                if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
                    // Example: "\"CarAP\"" becomes "CarAP". A name without the surrounding quotes
                    // matches nothing in the pattern and is returned as it is.
                    return wifiInfo.getSSID().replaceAll("^\"(.*)\"$", "$1");
                }
            }

            return "";
        }

        /**
         * On API 26+ this delegates to the local-only hotspot. Older versions toggle the system
         * access point by reflection, using its stored configuration.
         */
        static void setHotspotEnabled(Context context, boolean enabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setLocalOnlyHotspot(context, enabled);
            } else {
                try {
                    WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    // Disabling the hotspot also switches client Wi-Fi off. Enabling leaves client
                    // Wi-Fi untouched at this step.
                    if (!enabled) {
                        manager.setWifiEnabled(false);
                    }

                    // getWifiApConfiguration and setWifiApEnabled are not public WifiManager API
                    // and are reached by reflection. Any failure is logged through AppLogger.error and
                    // the state is left as is.
                    Method wifiApConfiguration = manager.getClass().getMethod("getWifiApConfiguration");
                    WifiConfiguration wifiConfiguration = (WifiConfiguration) wifiApConfiguration.invoke(manager);

                    Method setWifiApEnabled = manager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                    setWifiApEnabled.setAccessible(true);

                    setWifiApEnabled.invoke(manager, wifiConfiguration, enabled);
                } catch (Exception e) {
                    AppLogger.error(context, tag, ("Error trying to change hotspot state: " + TucsyHelpers.describeThrowable(e)));
                }
            }
        }

        /**
         * With use_external_ap on, the result is true only when external_ap_ssid is non-empty and
         * equals the current Wi-Fi SSID. For example, "CarAP" while connected to "CarAP" gives
         * true, and while connected elsewhere gives false. Otherwise it asks WifiManager's
         * isWifiApEnabled by reflection. Any failure there is printed and treated as off.
         */
        public static boolean isHotspotOn(Context context) {
            final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            if (prefs.getBoolean("use_external_ap", false)) {
                String extApSsid = prefs.getString("external_ap_ssid", "");

                if (extApSsid.isEmpty()) {
                    return false;
                }

                if (extApSsid.equals(currentWifiSsid(context))) {
                    return true;
                }
            } else {
                // getDeclaredMethods lists only methods declared by the runtime class itself, not
                // by its superclasses.
                for (Method method : wifiManager.getClass().getDeclaredMethods()) {
                    if (method.getName().equals("isWifiApEnabled")) {
                        try {
                            if ((boolean) method.invoke(wifiManager)) {
                                return true;
                            }
                        } catch (Throwable ignored) {
                            ignored.printStackTrace();
                        }
                    }
                }
            }

            return false;
        }
    }

    /**
     * NotificationChannel needs API 26, so every caller checks the version first. A silent channel
     * drops to IMPORTANCE_LOW with private lock-screen visibility. An empty groupId leaves the
     * channel ungrouped. The result is "" when no NotificationManager is available.
     */
    private static String createServicesChannel(Context context, String name, String id, String groupId, boolean silent) {
        // The importance given to the constructor is overridden just below. The setImportance call
        // decides the final value.
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setLightColor(Color.BLUE);

        if (silent) {
            channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        } else {
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        }

        // An empty groupId skips setGroup; callers pass "" for ungrouped channels.
        if (!groupId.isEmpty()) {
            channel.setGroup(groupId);
        }

        NotificationManager service = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (service == null) {
            return "";
        }

        // Creating a channel whose id already exists does not add a second channel. Callers can
        // therefore run this before every notification.
        service.createNotificationChannel(channel);

        return id;
    }

    /**
     * Returns id once the group is registered, or "" when no NotificationManager exists. A group
     * must exist before a channel refers to it, so buildServicesNotification calls this first.
     */
    private static String createChannelGroup(Context context, String name, String id) {
        NotificationManager service = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (service == null) {
            return "";
        }

        service.createNotificationChannelGroup(new NotificationChannelGroup(id, name));

        return id;
    }

    /**
     * Rebuilds the services summary from the current static state of four services: the network
     * service, OBD-II, location and map. Each running service adds one inbox line. On API 26+ the
     * services channel must already exist; buildServicesNotification creates it before calling
     * this.
     */
    static void updateServicesNotification(Context context) {
        NotificationManager service = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int serviceCount = 0;

        if (service == null) {
            return;
        }

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        if (NetworkCommunicationsService.isRunning()) {
            serviceCount++;
            inboxStyle.addLine("Connection service - " + (NetworkCommunicationsService.isConnected() ? "connected" : "connecting"));
        }

        if (ObdServiceController.isRunning()) {
            serviceCount++;
            inboxStyle.addLine("OBD-II - " + ObdServiceController.getStatus());
        }

        if (LocationService.isRunning()) {
            serviceCount++;
            inboxStyle.addLine("Location service - active");
        }

        if (MapBoxHandlerService.isRunning()) {
            serviceCount++;
            inboxStyle.addLine("Map service - " + ((MapBoxHandlerService.isNavigating()) ? "routing" : "running"));
        }

        // With nothing running, the earlier summary is removed instead of showing "0 services
        // running".
        if (serviceCount <= 0) {
            service.cancel(7777);
            return;
        }

        // Example: network service connected plus OBD-II running gives two lines and the title "2
        // services running".
        inboxStyle.setBigContentTitle((serviceCount + " services running"));
        inboxStyle.setSummaryText("Tucsy services");

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, servicesChannelId);
        notificationBuilder.setContentTitle("Tucsy services");
        notificationBuilder.setContentText((serviceCount + " services running"));
        notificationBuilder.setSmallIcon(R.drawable.ic_directions_car_black_24px);
        notificationBuilder.setStyle(inboxStyle);
        // Posted as the summary of SERVICES_GRP, the same group that buildServicesNotification
        // puts each service notification in.
        notificationBuilder.setGroup("SERVICES_GRP");
        notificationBuilder.setGroupSummary(true);

        // A fixed id means each call replaces the previous summary instead of adding a new one.
        service.notify(7777, notificationBuilder.build());
    }

    /**
     * Posts an event notification that opens MainActivity, with MainActivity's parent stack built
     * behind it. Reusing an id replaces the earlier notification with that id. On API 26+ the
     * events channel is created or reused with high importance and public lock-screen visibility.
     */
    static void showEventNotification(Context context, int id, String title, String text, int iconId, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createServicesChannel(context, "Tucsy Auto - Events", eventsChannelId, "", false);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, eventsChannelId);
        notificationBuilder.setSmallIcon(iconId);
        notificationBuilder.setCategory("event");
        // NotificationCompat.PRIORITY_HIGH is what older versions use in place of channel
        // importance.
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // -1 turns colorising off. The same value is still passed to setColor.
        notificationBuilder.setColorized(color != -1);
        notificationBuilder.setColor(color);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);

        Intent resultIntent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // Both notification builders use request code 0 with the same MainActivity intent, so they
        // resolve to one shared PendingIntent. FLAG_UPDATE_CURRENT refreshes that intent's extras.
        notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManagerCompat.from(context).notify(id, notificationBuilder.build());
    }

    /**
     * Builds the notification for a service's foreground start and returns it without posting it.
     * As a side effect it refreshes the group summary.
     */
    public static Notification buildServicesNotification(Context context, String title, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannelGroup(context, "Tucsy services", "SERVICES_GRP");
            createServicesChannel(context, "Tucsy Auto - Communication service", servicesChannelId, "SERVICES_GRP", true);
        }

        // The summary reflects each service's isRunning at this moment. A service that is not yet
        // reporting running is not counted until the next refresh.
        updateServicesNotification(context);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, servicesChannelId);
        notificationBuilder.setSmallIcon(R.drawable.ic_directions_car_black_24px);
        notificationBuilder.setGroup("SERVICES_GRP");
        notificationBuilder.setCategory("service");
        // Priority only matters before API 26. From API 26 on, the silent channel's IMPORTANCE_LOW
        // governs.
        notificationBuilder.setPriority(Notification.PRIORITY_MIN);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);

        Intent resultIntent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

        return notificationBuilder.build();
    }

    /**
     * Reads the XML layout SharedPreferences writes: a <map> root with int, long, float, boolean,
     * string and set children. Each entry is written into an editor. Unknown elements are skipped
     * along with their children. Nothing is stored until importPrefs calls apply at the very end.
     */
    public static class PrefsXmlImporter {
        /**
         * With a null namespace, every require call checks only the event type and tag name.
         */
        private final String namespace = null;
        private SharedPreferences prefs = null;
        /**
         * Created by importPrefs. The read methods write into it, so they run only from inside
         * importPrefs.
         */
        private SharedPreferences.Editor editor = null;
        /**
         * Collects each <string> child of a <set> into a HashSet, so duplicate entries collapse to
         * one. A set with no children stores an empty set.
         */
        private void readStringSet(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, namespace, "set");

            String keyName = parser.getAttributeValue(null, "name");

            Set<String> entries = new HashSet<String>();

            // Runs until the next END_TAG event, which for a well-formed set is </set>.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("string")) {
                    parser.require(XmlPullParser.START_TAG, namespace, "string");
                    String value = readText(parser);
                    parser.require(XmlPullParser.END_TAG, namespace, "string");

                    entries.add(value);
                }
            }

            editor.putStringSet(keyName, entries);
        }

        /**
         * Moves one event forward. If that event is text, it is returned and the parser moves to
         * the following tag. Otherwise "" is returned and the parser stays on that event. Example:
         * <string name="a">hi</string> gives "hi" with the parser on </string>. <string name="a"/>
         * gives "" with the parser on its END_TAG.
         */
        private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            String result = "";

            // The parser has already decoded entities, so the returned text is plain, for example
            // "&amp;" becomes "&".
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }

            return result;
        }

        /**
         * Reads a self-closing <boolean name=".." value=".."/>. nextTag moves onto its END_TAG,
         * which is where readMap expects each reader to leave the parser.
         */
        private void readBoolean(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, namespace, "boolean");

            String stringValue = parser.getAttributeValue(null, "value");
            String keyName = parser.getAttributeValue(null, "name");

            parser.nextTag();

            // parseBoolean is true only for "true", in any letter case. Any other text, or a
            // missing attribute, stores false.
            boolean value = Boolean.parseBoolean(stringValue);

            editor.putBoolean(keyName, value);
        }

        /**
         * A missing or non-numeric value makes parseFloat throw. That aborts the whole import
         * before apply, so no entry is stored.
         */
        private void readFloat(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, namespace, "float");

            String stringValue = parser.getAttributeValue(null, "value");
            String keyName = parser.getAttributeValue(null, "name");

            parser.nextTag();

            float value = Float.parseFloat(stringValue);

            editor.putFloat(keyName, value);
        }

        /**
         * Example: value="2147483648" is one past Integer.MAX_VALUE, so parseInt throws
         * NumberFormatException and the whole import stops.
         */
        private void readInt(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, namespace, "int");

            String stringValue = parser.getAttributeValue(null, "value");
            String keyName = parser.getAttributeValue(null, "name");

            parser.nextTag();

            int value = Integer.parseInt(stringValue);

            editor.putInt(keyName, value);
        }

        /**
         * Same pattern as readInt, but the value must fit in a long.
         */
        private void readLong(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, namespace, "long");

            String stringValue = parser.getAttributeValue(null, "value");
            String keyName = parser.getAttributeValue(null, "name");

            parser.nextTag();

            long value = Long.parseLong(stringValue);

            editor.putLong(keyName, value);
        }

        /**
         * The text is read with readText, so an empty or self-closing <string> stores "".
         */
        private void readString(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, namespace, "string");

            String keyName = parser.getAttributeValue(null, "name");
            String value = readText(parser);

            // readText has to leave the parser on </string> for this check to pass. Anything else
            // throws and aborts the import.
            parser.require(XmlPullParser.END_TAG, namespace, "string");

            editor.putString(keyName, value);
        }

        /**
         * Consumes an element together with everything nested inside it. Example: starting on <x>
         * of <x><y/></x>, depth goes 1, 2 (at <y>), 1 (at </y>), 0 (at </x>). The parser then
         * rests on </x>. Text events do not change depth.
         */
        private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }

            int depth = 1;

            // The loop assumes well-formed nesting. End of document yields neither tag event, so
            // depth alone ends the loop.
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }

        /**
         * Reads the whole document into a fresh editor, closes the stream, then applies. If
         * parsing throws, the stream is still closed in finally, apply is never reached, and no
         * value changes. Keys absent from the stream keep their current values.
         */
        public void importPrefs(InputStream in, SharedPreferences sharedPrefs) throws IOException, XmlPullParserException {
            prefs = sharedPrefs;
            editor = prefs.edit();

            try {
                XmlPullParser parser = Xml.newPullParser();
                // Namespaces are off, so tag names are compared exactly as written in the file.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                // Skips the XML declaration and whitespace to reach the root START_TAG. readMap
                // then requires that tag to be <map>.
                parser.nextTag();
                readMap(parser);
            } finally {
                in.close();
            }

            // apply writes asynchronously; reads through the same SharedPreferences object see the
            // new values right away.
            editor.apply();
        }

        /**
         * Dispatches each direct child of <map> by tag name; unknown names keep prefType -1 and
         * are skipped. Every reader leaves the parser on its element's END_TAG, so the next() call
         * in the loop moves past it. Example: <map><int name="n" value="3"/><foo/></map> stores
         * n=3 and ignores foo.
         */
        private void readMap(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, namespace, "map");

            // The loop ends on the first END_TAG seen after a child has been fully consumed, which
            // is </map>.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                int prefType = -1;

                switch (parser.getName()) {
                    case "int":
                        prefType = 0;
                        break;
                    case "long":
                        prefType = 1;
                        break;
                    case "float":
                        prefType = 2;
                        break;
                    case "boolean":
                        prefType = 3;
                        break;
                    case "string":
                        prefType = 4;
                        break;
                    case "set":
                        prefType = 5;
                        break;
                }

                // The second switch turns the tag code into a reader call. Code -1 means an
                // unrecognised tag, which goes to skipElement.
                switch (prefType) {
                    case 0:
                        readInt(parser);
                        break;
                    case 1:
                        readLong(parser);
                        break;
                    case 2:
                        readFloat(parser);
                        break;
                    case 3:
                        readBoolean(parser);
                        break;
                    case 4:
                        readString(parser);
                        break;
                    case 5:
                        readStringSet(parser);
                        break;
                    default:
                        skipElement(parser);
                        break;
                }
            }
        }
    }

    /**
     * Fetches the URL's body as text. Only the connect phase is bounded, at 5000 ms. A
     * SocketTimeoutException is rethrown to the caller. Every other failure returns null, such as
     * a malformed URL or an error status that makes getInputStream throw.
     */
    public static String downloadText(String url) throws SocketTimeoutException {
        try {
            URLConnection connection = new URL(url).openConnection();

            connection.setConnectTimeout(5000);

            InputStream is = connection.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] byteChunk = new byte[1024];
            int n;

            try {
                while ((n = is.read(byteChunk, 0, byteChunk.length)) != -1) {
                    baos.write(byteChunk, 0, n);
                }
            } finally {
                is.close();
            }

            baos.flush();

            // ByteArrayOutputStream.toString() decodes with the platform default charset, which is
            // UTF-8 on Android.
            return (baos.toString());
        } catch (SocketTimeoutException ste) {
            // SocketTimeoutException reaches the caller (declared), while every other failure
            // returns null.
            throw sneakyThrow(ste);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Same flow and failure rules as downloadText, but returns the raw bytes undecoded.
     */
    public static byte[] downloadBytes (String url) throws SocketTimeoutException {
        try {
            URLConnection connection = new URL(url).openConnection();

            connection.setConnectTimeout(5000);

            InputStream is = connection.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] byteChunk = new byte[1024];
            int n;

            try {
                while ( (n = is.read(byteChunk, 0, byteChunk.length)) != -1 ) {
                    baos.write(byteChunk, 0, n);
                }
            } finally {
                is.close();
            }

            baos.flush();

            return(baos.toByteArray());
        } catch (SocketTimeoutException ste) {
            // Socket timeouts are propagated to the caller
            throw sneakyThrow(ste);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reads assets/json/<fileName> and decodes it as UTF-8. Returns null on any IOException, such
     * as a missing asset.
     */
    public static String readAssetJson(Context context, String fileName) {
        String json;

        try {
            InputStream is = context.getAssets().open("json/" + fileName);

            // The buffer is sized from available(), and a single read call fills it.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        return json;
    }

    /**
     * Looks the package up with PackageManager. A NameNotFoundException means not installed, and
     * the method returns false.
     */
    static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();

        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);

            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Picks the largest unit with a non-zero whole count and truncates the rest. Examples:
     * 5,400,000 ms is 1.5 hours and gives "1 h"; 59,999 ms gives "59 sec"; 0 gives "0 sec".
     */
    public static String formatDuration(long duration) {
        if ( TimeUnit.MILLISECONDS.toDays(duration) > 0 ) {
            return String.format("%d d",
                    TimeUnit.MILLISECONDS.toDays(duration)
            );
        } else if ( TimeUnit.MILLISECONDS.toHours(duration) > 0 ) {
            return String.format("%d h",
                    TimeUnit.MILLISECONDS.toHours(duration)
            );
        } else if ( TimeUnit.MILLISECONDS.toMinutes(duration) > 0 ) {
            return String.format("%d min",
                    TimeUnit.MILLISECONDS.toMinutes(duration)
            );
        }

        return String.format("%d sec",
                TimeUnit.MILLISECONDS.toSeconds(duration)
        );
    }

    /**
     * Returns the app's label plus its icon, drawn on colour i_bg and encoded as a square
     * imageSize JPEG. The result is null when anything throws, for example when the package is not
     * installed.
     */
    static AppInfo loadAppInfo(Context context, String packageName, int imageSize, int i_bg) {

        try {
            PackageManager pm = context.getPackageManager();
            AppInfo result = new AppInfo();

            ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            // getApplicationLabel falls back to the package name when the app declares no label.
            result.label = pm.getApplicationLabel(ai).toString();

            Drawable ico = pm.getApplicationIcon(packageName);

            if (ico != null) {
                Bitmap bmp = drawableToBitmap(ico, i_bg);

                if (bmp != null) {
                    result.icon = encodeSquareJpeg(bmp, i_bg, imageSize);
                }
            }

            return result;
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * Reads a string meta-data entry from this app's own manifest. Returns null when the key is
     * absent, no meta-data exists, or the value is not a String.
     */
    public static String readMetaData(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (ai.metaData != null) {
                // Bundle.getString yields null when the value under key is a different type.
                return ai.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return null;
    }

    /**
     * A BitmapDrawable with a bitmap is returned as that same bitmap, and i_bg is not applied. Any
     * other drawable is drawn over a fresh ARGB_8888 bitmap filled with i_bg, at its intrinsic
     * size.
     */
    public static Bitmap drawableToBitmap (Drawable drawable, int i_bg) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;

            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap_bg = null;

        // Drawables without an intrinsic size, such as a plain ColorDrawable that reports -1, get
        // a 1x1 bitmap. Drawing fills that single pixel.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap_bg = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        } else {
            bitmap_bg = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        // Filling the bitmap first means transparent parts of the drawable show i_bg.
        bitmap_bg.eraseColor(i_bg);

        Canvas canvas = new Canvas(bitmap_bg);

        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap_bg;
    }

    /**
     * Scales b to fit inside a boxWidth by boxHeight box filled with i_bg, keeping b's aspect
     * ratio. Compresses the result to JPEG and returns it as Base64 with no line breaks. Returns
     * null when b is null.
     */
    public static String encodeScaledJpeg(Bitmap b, int i_bg, int boxWidth, int boxHeight) {
        if (b == null) {
            return null;
        }

        Bitmap bmp = Bitmap.createBitmap(boxWidth, boxHeight, b.getConfig());

        bmp.eraseColor(i_bg);

        float scaledWidth = boxWidth;
        float scaledHeight = boxHeight;

        // Example: a 200x100 source has ratio 2.0. In a 76x76 box the height becomes 76 / 2 = 38,
        // so the image covers 76x38 at the top and the rest shows i_bg.
        float ratio = (float)b.getWidth() / (float)b.getHeight();

        // A portrait source (ratio below 1) fills the box height and narrows. Square and landscape
        // sources fill the width.
        if (ratio < 1.0) {
            scaledWidth = scaledHeight * ratio;
        } else {
            scaledHeight = scaledWidth / ratio;
        }

        Rect rectFrom = new Rect(0, 0, b.getWidth(), b.getHeight());
        // The target rectangle is anchored at 0,0, so the scaled image sits in the top-left corner
        // and is not centred. The int casts drop fractions, so 37.9 becomes 37.
        Rect rectTo = new Rect(0, 0, (int)scaledWidth, (int)scaledHeight);

        Canvas canvas = new Canvas(bmp);

        canvas.drawBitmap(b, rectFrom, rectTo, null);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // JPEG has no alpha channel, which the i_bg fill above accounts for.
        bmp.compress(Bitmap.CompressFormat.JPEG, jpegQuality, baos);
        byte[] byteArray = baos.toByteArray();

        return (Base64.encodeToString(byteArray, Base64.NO_WRAP));
    }

    public static String encodeSquareJpeg(Bitmap b, int i_bg, int boxSize) {
        return encodeScaledJpeg(b, i_bg, boxSize, boxSize);
    }

    /**
     * Same as encodeSquareJpeg with the current thumbnailSize as the box side.
     */
    static String encodeThumbnail(Bitmap b, int i_bg) {
        return encodeSquareJpeg(b, i_bg, thumbnailSize);
    }

    /**
     * Draws the drawable at its intrinsic size and returns Base64 PNG with no line breaks. A
     * drawable without an intrinsic size makes createBitmap throw, which is caught and gives "".
     */
    static String encodeDrawablePng(Drawable drawable) {
        try {
            Bitmap bmp_to_enc = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp_to_enc);

            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            bmp_to_enc.compress(Bitmap.CompressFormat.PNG, jpegQuality, baos);

            byte[] byteArray = baos.toByteArray();

            return (Base64.encodeToString(byteArray, Base64.NO_WRAP));
        } catch (Throwable err) {
        }

        return "";
    }

    /**
     * Returns "" on any failure, for example a null bitmap.
     */
    static String encodeBitmapPng(Bitmap bmp) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, jpegQuality, baos);
            byte[] byteArray = baos.toByteArray();

            return (Base64.encodeToString(byteArray, Base64.NO_WRAP));
        } catch (Throwable err) {
        }

        return "";
    }

    /**
     * Writes two upper-case hex digits per byte, so the output is twice the input length.
     */
    private static String toHexString(byte[] bytes) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];

        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;

            // Example: byte -81 masks to v=175. 175 >>> 4 = 10 gives 'A' and 175 & 0x0F = 15 gives
            // 'F', so the pair is "AF".
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * Streams the file through MD5 in 1 KB chunks and returns 32 upper-case hex digits. Returns
     * null on any failure, such as a missing file. The stream is closed in finally.
     */
    static String fileMd5(String filePath) {
        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(filePath);

            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;

            // read returns -1 at end of file. Reads of 0 bytes are simply skipped.
            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                if (numRead > 0) {
                    digest.update(buffer, 0, numRead);
                }
            }

            byte [] md5Bytes = digest.digest();

            return toHexString(md5Bytes);
        } catch (Exception e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Streams the file in 10 KB chunks through a Base64OutputStream with no line breaks. Returns
     * "" if the file is missing or any read fails.
     */
    static String base64OfFile(String path) {
        String result = "";
        InputStream in;

        try {
            in = new FileInputStream(path);

            byte[] inBuffer = new byte[10240];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Base64OutputStream b64OutStream = new Base64OutputStream(out, Base64.NO_WRAP);

            int c = 0;

            try {
                while ((c = in.read(inBuffer)) != -1) {
                    b64OutStream.write(inBuffer, 0, c);
                }
            } finally {
                in.close();
            }

            // Closing writes the last buffered partial group and its padding. out is read only
            // after that, and result is set only on this success path.
            b64OutStream.close();
            result = out.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds a multi-line report. It holds the simple class name, then the message and the cause
     * (via toString) when present, then each stack frame indented by three spaces. Every line ends
     * in "\n". Frames of the cause are not included.
     */
    public static String describeThrowable(Throwable t) {
        StringBuilder resultSb = new StringBuilder();

        resultSb.append(t.getClass().getSimpleName());
        resultSb.append("\n");

        if (t.getMessage() != null) {
            resultSb.append("Message: ");
            resultSb.append(t.getMessage());
            resultSb.append("\n");
        }

        if (t.getCause() != null) {
            resultSb.append("Cause: ");
            // Appending the Throwable itself uses its toString, which is the cause's class name
            // followed by its message.
            resultSb.append(t.getCause());
            resultSb.append("\n");
        }

        for (StackTraceElement ste : t.getStackTrace()) {
            resultSb.append("   ");
            resultSb.append(ste.toString());
            resultSb.append("\n");
        }

        return resultSb.toString();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception object is thrown
        // unchanged. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(...)", which tells the compiler that branch ends there.
        throw (T) thrown;
    }
}
