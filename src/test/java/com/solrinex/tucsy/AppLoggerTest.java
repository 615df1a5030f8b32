/*
 * Checks AppLogger end to end under Robolectric. Preferences are stored, AppLogger.loadPreferences
 * applies them to the logger's static state, and each logging call is then checked in logcat, in
 * the log file and the error file in the app's files directory, and in the debug screen's text
 * view. The first test covers routing by source filter; the second covers the filter's parsing
 * rules and the privacy mask. tearDown resets the static settings so each test starts from the
 * defaults.
 */
package com.solrinex.tucsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppLoggerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void tearDown() {
        // The logger's settings are static: back to a new process's
        prefs.edit().clear().putBoolean("save_log_file", false).putBoolean("log_privacy_mask", false).commit();
        // The values were written with commit, not apply, so they are on disk when loadPreferences
        // reads them back into the static settings.
        AppLogger.loadPreferences(app);
    }

    private List<String> lines(String file) throws Exception {
        File f = new File(app.getFilesDir(), file);
        // A file that was never written counts as empty, so an assertion on its size fails plainly
        // instead of throwing.
        return f.exists() ? Files.readAllLines(f.toPath()) : Collections.emptyList();
    }

    @Test
    public void logsWhereTheSettingsSay() throws Exception {
        // The settings as the general screen stores them, read when the link service starts
        prefs.edit().putBoolean("save_log_file", true)
                .putStringSet("log_tags_filter", Collections.singleton("Mirroring;AccessibilityService")).commit();
        // A single set entry holding two sources separated by ';' lets both through.
        AppLogger.loadPreferences(app);
        // Set up before the logging calls, so its text view collects these messages.
        ActivityController<DebugActivity> debug = Robolectric.buildActivity(DebugActivity.class).setup();

        AppLogger.info(app, "Mirroring", "mirroring started");
        new AppLogger(app).debug("AccessibilityService", "service connected");
        AppLogger.warning(app, "NetworkService", "client gone");
        AppLogger.error(app, "NetworkService", "server failed");
        AppLogger.error(app, "Mirroring", "capture failed");
        // Lets any main-thread work posted by the logging calls run before the debug screen's text
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Logcat gets everything
        List<String> logcat = ShadowLog.getLogs().stream().map(log -> log.tag + ": " + log.msg).collect(Collectors.toList());
        assertTrue(logcat.contains("Tucsy/NetworkService: client gone"));
        assertTrue(logcat.contains("Tucsy/Mirroring: mirroring started"));
        // The log file and the debug screen only the sources chosen
        List<String> log = lines("tucsy.log");
        // Five calls, three of them from filtered sources: both NetworkService lines are left out
        // of this file.
        assertEquals(3, log.size());
        assertTrue(log.get(0).endsWith(" - INFO[Mirroring]: mirroring started"));
        assertTrue(log.get(1).endsWith(" - DEBUG[AccessibilityService]: service connected"));
        assertTrue(log.get(2).endsWith(" - ERROR[Mirroring]: capture failed"));
        String feed = ((TextView) debug.get().findViewById(R.id.textView)).getText().toString();
        // Newest first, as "source:#LEVEL: message" lines, holding the same three entries as the
        // log file.
        assertEquals("Mirroring:#ERROR: capture failed\nAccessibilityService:#DEBUG: service connected\n"
                + "Mirroring:#INFO: mirroring started\n", feed);
        // The error file every error, once
        List<String> errors = lines("tucsy_errors.log");
        // The error file ignores the source filter, so the NetworkService error is included; the
        // warning is not, since it is not an error.
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).endsWith(" - ERROR[NetworkService]: server failed"));
        assertTrue(errors.get(1).endsWith(" - ERROR[Mirroring]: capture failed"));
        // Finishes the activity's lifecycle so it does not stay resumed into the next test.
        debug.pause().stop().destroy();
    }

    @Test
    public void filterAndMaskRules() throws Exception {
        // No filter stored, or an empty one: every source passes; an entry may name several
        prefs.edit().putBoolean("save_log_file", true).commit();
        AppLogger.loadPreferences(app);
        AppLogger.info(app, "A", "1");
        prefs.edit().putStringSet("log_tags_filter", new HashSet<>()).commit();
        AppLogger.loadPreferences(app);
        AppLogger.info(app, "B", "2");
        prefs.edit().putStringSet("log_tags_filter", new HashSet<>(List.of("C;D", "E"))).commit();
        AppLogger.loadPreferences(app);
        // "C;D" used as a tag matches no entry, because entries are split on ';' and tags are
        // compared whole; F is named nowhere.
        for (String tag : new String[]{"C", "D", "E", "F", "C;D"}) AppLogger.info(app, tag, tag);
        String log = String.join("\n", lines("tucsy.log"));
        assertTrue(log.contains("[A]: 1") && log.contains("[B]: 2"));
        assertTrue(log.contains("[C]: C") && log.contains("[D]: D") && log.contains("[E]: E"));
        assertFalse(log.contains("[F]") || log.contains("[C;D]"));

        // The mask keeps the length; off, the text stays; null is empty either way
        assertEquals("abc", AppLogger.maskPrivacy("abc"));
        prefs.edit().putBoolean("log_privacy_mask", true).commit();
        AppLogger.loadPreferences(app);
        assertEquals("*****", AppLogger.maskPrivacy("Mario"));
        assertEquals("", AppLogger.maskPrivacy(null));
        assertEquals("", AppLogger.maskPrivacy(""));
    }
}
