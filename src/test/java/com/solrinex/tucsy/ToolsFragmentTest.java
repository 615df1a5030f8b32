/*
 * Checks the tools tab. Find my car opens nothing until a last location is saved, then opens the
 * maps app with a walking route to it. The other four buttons each open their own screen. Through
 * TestSupport, Room work runs on the test's thread and the databases are closed after each test.
 */
package com.solrinex.tucsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolsFragmentTest {
    @Before
    public void inline() {
        TestSupport.runTasksInline();
    }

    @After
    public void close() throws Exception {
        TestSupport.closeDatabases();
    }

    @Test
    public void findsTheCarAndOpensTheToolScreens() {
        MainActivity activity = AppScreens.launch();
        AppScreens.tab(activity, R.id.nav_tools);

        // No location saved yet: nothing opens
        activity.findViewById(R.id.find_my_car).performClick();
        // With neither coordinate saved, the click starts no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The last location the app saved opens in the maps app, walking
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putFloat("last_location_lat", 45.5f).putFloat("last_location_lon", 9.25f).commit();
        // The coordinates are stored as floats; 45.5 and 9.25 are exact binary fractions, so they
        // print with no rounding digits and the query reads q=45.5,9.25.
        activity.findViewById(R.id.find_my_car).performClick();
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("google.navigation:q=45.5,9.25&mode=w", maps.getData().toString());
        // The intent names the maps app's package, so only that app may handle it.
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        // South of the equator and west of Greenwich too
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putFloat("last_location_lat", -34.5f).putFloat("last_location_lon", -58.25f).commit();
        activity.findViewById(R.id.find_my_car).performClick();
        // Negative values keep their minus sign in the query, with the latitude still first.
        assertEquals("google.navigation:q=-34.5,-58.25&mode=w", shadowOf(activity).getNextStartedActivity().getData().toString());

        // Each tool button is followed to the screen it must open, one at a time.
        activity.findViewById(R.id.insert_refuel).performClick();
        AppScreens.follow(activity, FuelHistoryActivity.class);
        activity.findViewById(R.id.insert_note).performClick();
        AppScreens.follow(activity, NotesActivity.class);
        activity.findViewById(R.id.music).performClick();
        AppScreens.follow(activity, MusicActivity.class);
        activity.findViewById(R.id.news).performClick();
        AppScreens.follow(activity, NewsActivity.class);
    }
}
