/*
 * Resolves the launcher intent from the package manager, loads its activity class by name and
 * brings it through Robolectric's setup. It then checks the status screen: StatusFragment in
 * main_content, plus the banner and the start button. Because the class comes from the launch
 * intent, the test follows whichever activity the manifest marks as the launcher.
 */
package com.solrinex.tucsy;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherIntentShowsTheStatusScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        @SuppressWarnings("unchecked")
        Class<? extends AppCompatActivity> launched =
                (Class<? extends AppCompatActivity>) Class.forName(launch.getComponent().getClassName());
        // The launch intent is passed to the activity so that it gets the same extras and flags as
        // on a real launch.
        AppCompatActivity activity = Robolectric.buildActivity(launched, launch).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof StatusFragment);
        assertNotNull(activity.findViewById(R.id.tucsy_banner));
        assertNotNull(activity.findViewById(R.id.start_net_service));
    }
}
