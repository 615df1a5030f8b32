/*
 * Checks ServicesStarterService as a JobIntentService: work queued on it under job id 7 becomes a
 * pending job aimed at it, and handling that work starts the service named in the intent with its
 * extras.
 */
package com.solrinex.tucsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicesStarterServiceTest {
    @Test
    public void startsTheServiceItIsHanded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName starter = new ComponentName(app, ServicesStarterService.class);
        // A job service: the system binds it only with the job permission
        assertEquals(Manifest.permission.BIND_JOB_SERVICE, app.getPackageManager().getServiceInfo(starter, 0).permission);

        Intent work = new Intent(app, LocationService.class).putExtra("stop", true);
        JobIntentService.enqueueWork(app, ServicesStarterService.class, 7, work);
        // getPendingJob finds the job only under the same id 7 that enqueueWork was given.
        JobInfo job = ((JobScheduler) app.getSystemService(Application.JOB_SCHEDULER_SERVICE)).getPendingJob(7);
        assertEquals(starter, job.getService());

        // The job runs its work on the service
        ServicesStarterService service = Robolectric.buildService(ServicesStarterService.class).create().get();
        service.onHandleWork(work);
        // The started intent keeps its target class and the stop extra.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("stop", false));
    }
}
