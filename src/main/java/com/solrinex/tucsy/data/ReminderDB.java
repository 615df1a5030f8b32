/*
 * Room database for reminders, reached only through DatabaseFiles. getInstance, backup and restore
 * all pass the same class and file name, and backup and restore differ only in the final flag
 * given to copy.
 */
package com.solrinex.tucsy.data;

import android.content.Context;

import androidx.room.RoomDatabase;

/**
 * Reminders due by date or by km, in table Reminder.
 */
public abstract class ReminderDB extends RoomDatabase {
    private static final String databaseName = "reminders.db";

    public abstract ReminderDao getReminderDao();

    public static ReminderDB getInstance(Context context) {
        return DatabaseFiles.getInstance(context, ReminderDB.class, databaseName);
    }

    public static boolean backupDatabase(Context context) {
        return DatabaseFiles.copy(context, ReminderDB.class, databaseName, false);
    }

    public static boolean restoreDatabase(Context context) {
        return DatabaseFiles.copy(context, ReminderDB.class, databaseName, true);
    }
}
