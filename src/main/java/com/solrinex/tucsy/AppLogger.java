/*
 * Routes tagged log messages to three places: logcat, an optional app-private log file, and
 * DebugActivity. A shared static tag filter and switches read from default shared preferences
 * control the file and DebugActivity output. Each level method writes to logcat first, then calls
 * isTagEnabled, which loads preferences on its first use. Only enabled tags reach tucsy.log and
 * DebugActivity. Errors also go to tucsy_errors.log before the filter check, so they are kept
 * whatever the filter says. Instance methods forward to the static ones with the stored context,
 * so every instance shares one configuration.
 */
package com.solrinex.tucsy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AppLogger {
    /**
     * Null after the no-argument constructor until init supplies one; instance logging methods
     * pass it on as it is.
     */
    private Context context;

    /**
     * Filled from the log_tags_filter preference; when it is empty, every tag passes.
     */
    private static Set<String> tagsFilter = new HashSet<>();
    /**
     * Set once loadPreferences has run, so isTagEnabled loads preferences only on its first check.
     */
    private static boolean prefsLoaded;
    private static boolean saveToFile;
    private static boolean privacyMask = false;

    public AppLogger(Context appContext) {
        context = appContext;
    }

    /**
     * Rereads every switch, and each boolean keeps its current value when its key is absent. A
     * stored set entry may hold several tags joined by ';', so the entry "OBD;GPS" adds both OBD
     * and GPS. The filter is cleared first so that tags removed from preferences stop passing.
     */
    static void loadPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        saveToFile = prefs.getBoolean("save_log_file", saveToFile);
        privacyMask = prefs.getBoolean("log_privacy_mask", privacyMask);
        Set<String> tf = prefs.getStringSet("log_tags_filter", null);
        if (tf == null) {
            tagsFilter.clear();
        } else {
            tagsFilter.clear();
            for (String entry : tf) {
                String[] tfItem = entry.split(";");
                Collections.addAll(tagsFilter, tfItem);
            }
        }
        prefsLoaded = true;
    }

    private static void writeErrorLog(Context context, String level, String message) {
        Date curTime = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
        String prefix = sdf.format(curTime) + " - ";

        final String logFile = context.getFilesDir().getPath() + "/tucsy_errors.log";
        File f = new File(logFile);
        // Past 16 MiB (16,777,216 bytes) the file is deleted and started again rather than
        // trimmed.
        if (f.exists() && f.length() > 1024 * 1024 * 16) {
            // too large, purge!
            f.delete();
        }
        if (!f.exists()) {
            try {
                // When createNewFile returns false or throws an IOException, the entry is dropped
                // without a retry.
                if (!f.createNewFile()) {
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        try {
            BufferedWriter bfw = new BufferedWriter(new FileWriter(f, true));
            // The level follows the prefix with no separator, giving lines such as 10:15:30.250 -
            // ERROR[OBD]: timeout.
            bfw.append(prefix).append(level).append(message);
            bfw.newLine();
            bfw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void writeLog(Context context, String level, String message) {
        Date curTime = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
        String prefix = sdf.format(curTime) + " - ";

        // Nothing is written unless save_log_file was true at the last preference load.
        if (saveToFile) {
            final String logFile = context.getFilesDir().getPath() + "/tucsy.log";
            File f = new File(logFile);
            if (f.exists() && f.length() > 1024 * 1024 * 16) {
                // too large, purge!
                f.delete();
            }
            if (!f.exists()) {
                try {
                    if (!f.createNewFile()) {
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
            try {
                BufferedWriter bfw = new BufferedWriter(new FileWriter(f, true));
                bfw.append(prefix).append(level).append(message);
                bfw.newLine();
                bfw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ignores null and does nothing once a context is set, including one given to the other
     * constructor, so the first context wins. It stores the application context and reloads
     * preferences.
     */
    public void init(Context ctx) {
        if (ctx == null) {
            return;
        }
        if (this.context != null) {
            return;
        }
        context = ctx.getApplicationContext();
        loadPreferences(context);
    }

    public AppLogger() {
        context = null;
    }

    /**
     * Null becomes an empty string. With masking on, each character becomes one asterisk, so
     * "AB-123" returns "******" and only the length survives.
     */
    static String maskPrivacy(String orig) {
        if (orig == null) {
            return "";
        }
        if (!privacyMask) {
            return orig;
        }
        return TextUtils.join("", Collections.nCopies(orig.length(), "*"));
    }

    /**
     * A tag passes when the filter is empty or holds that exact string, since HashSet.contains is
     * case-sensitive.
     */
    private static boolean isTagEnabled(Context context, String tag) {
        if (!prefsLoaded) {
            loadPreferences(context);
        }
        if (tagsFilter.isEmpty()) {
            return true;
        }
        if (!tagsFilter.contains(tag)) {
            return false;
        }
        return true;
    }

    public void info(String tag, String message) {
        info(context, tag, message);
    }

    public void warning(String tag, String message) {
        warning(context, tag, message);
    }

    public void error(String tag, String message) {
        error(context, tag, message);
    }

    public void debug(String tag, String message) {
        debug(context, tag, message);
    }

    public static void info(Context context, String tag, String message) {
        // The logcat tag gets a Tucsy/ prefix and is written before filtering, so logcat sees
        // every message.
        Log.i("Tucsy/" + tag, message);
        if (!isTagEnabled(context, tag)) {
            return;
        }
        writeLog(context, "INFO", "[" + tag + "]: " + message);
        DebugActivity.sendLog(context, tag, "#INFO: " + message);
    }

    public static void warning(Context context, String tag, String message) {
        Log.w("Tucsy/" + tag, message);
        if (!isTagEnabled(context, tag)) {
            return;
        }
        writeLog(context, "WARNING", "[" + tag + "]: " + message);
        DebugActivity.sendLog(context, tag, "#WARNING: " + message);
    }

    public static void debug(Context context, String tag, String message) {
        Log.d("Tucsy/" + tag, message);
        if (!isTagEnabled(context, tag)) {
            return;
        }
        writeLog(context, "DEBUG", "[" + tag + "]: " + message);
        DebugActivity.sendLog(context, tag, "#DEBUG: " + message);
    }

    public static void error(Context context, String tag, String message) {
        Log.e("Tucsy/" + tag, message);
        // Written before the tag check, so errors from filtered-out tags still land in the error
        // file.
        writeErrorLog(context, "ERROR", "[" + tag + "]: " + message);
        if (!isTagEnabled(context, tag)) {
            return;
        }
        writeLog(context, "ERROR", "[" + tag + "]: " + message);
        DebugActivity.sendLog(context, tag, "#ERROR: " + message);
    }
}
