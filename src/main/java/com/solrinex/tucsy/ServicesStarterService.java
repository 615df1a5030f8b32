/*
 * Starts the service named by each queued intent with startService, from a JobIntentService
 * worker.
 */
package com.solrinex.tucsy;

import android.content.Intent;

import androidx.core.app.JobIntentService;

public class ServicesStarterService extends JobIntentService {
    @Override
    protected void onHandleWork(Intent intent) {
        startService(intent);
    }
}
