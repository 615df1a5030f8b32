/*
 * Two static helpers for the Robolectric tests. runTasksInline, called before a test, makes Room,
 * LiveData and AsyncTask work finish before the call that started it returns. closeDatabases,
 * called after, closes the database singletons and undoes that executor change.
 */
package com.solrinex.tucsy;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;
import androidx.room.RoomDatabase;

import com.solrinex.tucsy.data.TripDB;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Map;

/** What the tests share: work run on the calling thread, and the app's databases closed between tests. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Room's queries and LiveData refreshes, and AsyncTasks, run on the calling thread. */
    public static void runTasksInline() {
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            @Override public void executeOnDiskIO(Runnable runnable) { runnable.run(); }
            @Override public void postToMainThread(Runnable runnable) { runnable.run(); }
            // Always reporting the main thread lets LiveData updates made from any thread pass its
            // main-thread check.
            @Override public boolean isMainThread() { return true; }
        });
        // AsyncTask background work runs inline as well.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Closes and forgets the database singletons, which outlive a test's application. */
    public static void closeDatabases() throws Exception {
        Field tripInstance = TripDB.class.getDeclaredField("instance");
        tripInstance.setAccessible(true);
        TripDB tripDB = (TripDB) tripInstance.get(null);
        // No instance means no trip database was opened in this test; the field is cleared either
        // way.
        if (tripDB != null) tripDB.close();
        tripInstance.set(null, null);
        // The DatabaseFiles class is found by name and its map of open databases read by
        // reflection; every value must be a RoomDatabase or the cast fails.
        Field instances = Class.forName("com.solrinex.tucsy.data.DatabaseFiles").getDeclaredField("instances");
        instances.setAccessible(true);
        Map<?, ?> open = (Map<?, ?>) instances.get(null);
        for (Object db : open.values()) ((RoomDatabase) db).close();
        open.clear();
        // A null delegate gives Room and LiveData back their default executor.
        ArchTaskExecutor.getInstance().setDelegate(null);
    }
}
