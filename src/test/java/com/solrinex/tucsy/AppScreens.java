/*
 * Drives the app's UI in Robolectric tests the way a user would. launch starts MainActivity from
 * the launcher intent, tab and confirm click views, and follow turns the intent a click recorded
 * into the next activity. Each step ends with idle, so queued and shortly delayed main-thread work
 * has run before the test looks. trip builds a Trip2 row in the layout the app stores.
 */
package com.solrinex.tucsy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.solrinex.tucsy.data.Trip2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Opens the app's screens the way the app itself does: the launcher, its tabs, the activities they start. */
final class AppScreens {
    private AppScreens() {
    }

    /** The main activity, started from the launcher intent. */
    static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the manifest's launcher entry, so the test also breaks if MainActivity stops being
        // the launch target.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return activity;
    }

    /** Taps a tab of the bottom navigation. */
    static void tab(MainActivity activity, int itemId) {
        activity.findViewById(itemId).performClick();
        idle();
    }

    /** Starts the activity that the last tap asked for, with the intent it was asked with. */
    static <T extends AppCompatActivity> T follow(AppCompatActivity from, Class<T> expected) {
        // Takes the intent off the recorded start list, so each started activity can be followed
        // only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected a start of " + expected.getName() + ", got " + intent);
        }
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    /** Answers the dialog in front with its positive button. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * A finished trip as the app stores it. Trip2's fields stand for other columns (see
     * TripDaoImpl): tripId is the start time, startKm the end time, startTimestamp and
     * endTimestamp the start and end km, endPlace and label the start and end locality.
     */
    static Trip2 trip(long start, long minutes, long startKm, long endKm, String from, String to) {
        Trip2 trip = new Trip2();
        trip.tripId = start;
        // startKm holds the end time in milliseconds: trip(1000, 30, ...) stores 1000 + 30 * 60000
        // = 1801000.
        trip.startKm = start + minutes * 60000;
        trip.startTimestamp = startKm;
        trip.endTimestamp = endKm;
        trip.endPlace = from;
        trip.label = to;
        return trip;
    }

    static void idle() {
        // 1100 ms of main-looper time also runs tasks posted with delays up to that long, not only
        // the ones due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }
}
