/*
 * Runs OBD commands as a started Android service whose background thread drains a shared blocking
 * queue. enqueue, called from any thread, puts ObdJobs in, and the subclass's executeQueue takes
 * them out on the thread started in onCreate. onCreate must finish before enqueue or
 * showNotification are called, since it sets the context, logger and notification manager they
 * use. The static instance lets isRunning answer from anywhere without a binding, and onDestroy
 * interrupts the queue thread and clears that instance.
 */
package com.solrinex.tucsy.obd.io;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.solrinex.tucsy.AppLogger;
import com.solrinex.tucsy.MainActivity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Base of a service that runs OBD commands from a job queue. Subclasses queue ObdJobs with
 * enqueue, and executeQueue drains the queue on a thread of its own, started in onCreate and
 * interrupted in onDestroy.
 */
public abstract class ObdQueueService extends Service {
    private static final String CHANNEL_ID = "obd_connection";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while a created service has
     * not yet been destroyed.
     */
    static ObdQueueService instance = null;

    protected AppLogger log = new AppLogger();
    protected Context context;
    protected NotificationManager notificationManager;
    protected boolean connectionOpen = false;
    /**
     * Unbounded, so put never waits for space; it can fail only when the calling thread is
     * interrupted.
     */
    protected BlockingQueue<ObdJob> jobQueue = new LinkedBlockingQueue<>();
    protected long jobCounter = 0;
    private Thread queueThread;

    /**
     * True while a service instance exists and its connection is open.
     */
    public static boolean isRunning() {
        // Reads the field once, so the null check and the connection check see the same instance
        // even if onDestroy clears the field in between.
        ObdQueueService svc = instance;
        return svc != null && svc.connectionOpen;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        log.init(context);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        instance = this;
        queueThread = new Thread(() -> executeQueue());
        queueThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (queueThread != null) {
            // The interrupt is the only stop signal the queue thread gets; executeQueue has to
            // return when it sees it, or the thread outlives the service.
            queueThread.interrupt();
        }
        instance = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null: the service can only be started, not bound.
        return null;
    }

    /**
     * Puts the job at the end of the queue. A job that cannot be queued is marked QUEUE_ERROR.
     */
    public void enqueue(ObdJob job) {
        // Counted before the put, so a job that then fails to queue is still counted.
        ++jobCounter;
        try {
            jobQueue.put(job);
        } catch (InterruptedException e) {
            job.setState(ObdJob.JobState.QUEUE_ERROR);
            log.error("OBD-V2", "Failed to queue job " + job.getCommand().getName());
        }
    }

    /**
     * Takes the queued jobs and runs them until the thread is interrupted.
     */
    protected abstract void executeQueue();

    /**
     * Shows the connection notification, which opens the main screen. An ongoing one stays until
     * cancelled, any other is cancelled by a tap; nothing is posted unless notify is set.
     */
    protected void showNotification(String contentTitle, String contentText, int icon, boolean ongoing, boolean notify, boolean vibrate) {
        // Channels exist only from API 26 on; creating a channel that already exists again does
        // not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "OBD connection", NotificationManager.IMPORTANCE_LOW));
        }
        // FLAG_IMMUTABLE is required for PendingIntents when targeting API 31 or later; the intent
        // only opens the main activity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(icon)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis());
        if (ongoing) {
            builder.setOngoing(true);
        } else {
            builder.setAutoCancel(true);
        }
        if (vibrate) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        if (notify) {
            // The fixed ID makes each posted notification replace the previous one instead of
            // stacking.
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }
}
