/*
 * Drives the hidden debug screen end to end under Robolectric. Banner taps on MainActivity reveal
 * the open_debug entry, and the intent it starts launches DebugActivity. The test then checks the
 * source filter on the live log, clicks every button on the screen, answers the reply notification
 * one of them posts, and inspects the activities the clicks started. MainActivity keeps its unlock
 * state in statics, and the databases stay open between tests, so tearDown resets both.
 */
package com.solrinex.tucsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.RemoteInput;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {
    @After
    public void tearDown() throws Exception {
        // The unlock flag and tap count are statics that outlive a test in the same JVM; left set,
        // a later test would start with the debug entry already visible or part-way unlocked.
        MainActivity.debugUnlocked = false;
        MainActivity.bannerTaps = 0;
        TestSupport.closeDatabases();
    }

    /**
     * Depth-first walk that collects every Button, nested layouts included, in child order.
     */
    private static void buttons(View view, List<Button> found) {
        if (view instanceof Button) found.add((Button) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) buttons(((ViewGroup) view).getChildAt(i), found);
    }

    @Test
    public void unlockedDebugScreenShowsTheLogAndRunsItsTests() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View openDebug = main.findViewById(R.id.open_debug);
        assertEquals(View.GONE, openDebug.getVisibility());
        // Seven clicks on the banner must be enough to turn the hidden entry visible.
        for (int tap = 0; tap < 7; tap++) main.findViewById(R.id.tucsy_banner).performClick();
        assertEquals(View.VISIBLE, openDebug.getVisibility());
        openDebug.performClick();
        // The debug screen is built from the intent the main activity actually started, so it gets
        // exactly the extras the button sent.
        ActivityController<DebugActivity> controller = Robolectric.buildActivity(DebugActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        DebugActivity debug = controller.get();
        TextView log = debug.findViewById(R.id.textView);

        // The live log, filtered on one source
        Spinner filter = debug.findViewById(R.id.log_filter);
        // Picks the "Mirroring" entry by its label, not by a fixed position, and the idle that
        // follows lets the selection listener run before anything is logged.
        for (int i = 0; i < filter.getCount(); i++) if (filter.getItemAtPosition(i).equals("Mirroring")) filter.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
        AppLogger.info(app, "NetworkService", "not shown");
        AppLogger.info(app, "Mirroring", "shown");
        // Log lines reach the TextView only after the main looper runs, and the NetworkService
        // line must be filtered out, leaving one line.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mirroring:#INFO: shown\n", log.getText().toString());
        // The filter is set back to position 0 so the later check for the StatusReceiver line can
        // see entries from every source.
        filter.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        // Every test button runs
        List<Button> all = new ArrayList<>();
        buttons(debug.getWindow().getDecorView(), all);
        // The debug layout holds 40 buttons, so adding or removing a test button changes this
        // count.
        assertEquals(40, all.size());
        List<Intent> activities = new ArrayList<>();
        for (Button button : all) {
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every activity each click started, so the later searches cover all of them
            // and not only the last.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) activities.add(started);
        }
        // A test notification whose reply reaches the app's receiver, which removes it
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // One of the button clicks posts notification 8, and its first action is the reply.
        Notification posted = shadowOf(notifications).getNotification(8);
        Notification.Action reply = posted.actions[0];
        Intent answer = new Intent();
        Bundle typed = new Bundle();
        typed.putCharSequence("reply", "ok");
        // Puts the "reply" result into the fill-in intent the way the system does when a reply is
        // typed, so the receiver behind the action reads "ok".
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("reply").build()}, answer, typed);
        reply.actionIntent.send(app, 0, answer);
        shadowOf(Looper.getMainLooper()).idle();
        // Handling the reply must cancel the notification.
        assertNull(shadowOf(notifications).getNotification(8));
        // Screen capture asked of the main screen at 1024x800; Play Music asked for a song
        Intent capture = activities.stream().filter(i -> i.hasExtra("screen_width")).findFirst().get();
        assertTrue(capture.getBooleanExtra("active", false));
        assertEquals(800, capture.getIntExtra("screen_height", 0));
        assertNotNull(activities.stream().filter(i -> "com.google.android.music".equals(i.getPackage())
                && i.hasExtra(android.provider.MediaStore.EXTRA_MEDIA_TITLE)).findFirst().orElse(null));
        // The simulated car Bluetooth connection reached the status receiver, which logged it
        assertTrue(log.getText().toString().contains("StatusReceiver:#INFO: Tucson connected"));

        // Destroying the activity must switch log capture off, because isLogEnabled is static and
        // a leftover true would leak into other tests.
        controller.pause().stop().destroy();
        assertTrue(!DebugActivity.isLogEnabled());
    }
}
