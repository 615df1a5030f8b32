package com.solrinex.tucsy.data;

import android.content.Context;
import android.os.Environment;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * The singletons of the databases that keep no code of their own for it (FuelDB, MediaInfoDB,
 * ReminderDB), and their whole-file copy to and from the Tucsy folder on external storage, as
 * TripDB does it: "x.db" is saved as "x.backup".
 */
final class DatabaseFiles {
    private static final Map<Class<?>, RoomDatabase> instances = new HashMap<>();

    private DatabaseFiles() {
    }

    static synchronized <T extends RoomDatabase> T getInstance(Context context, Class<T> type, String databaseName) {
        RoomDatabase instance = instances.get(type);
        if (instance == null) {
            // Main-thread queries as TripDB allows them: some callers read synchronously.
            instance = Room.databaseBuilder(context.getApplicationContext(), type, databaseName)
                    .allowMainThreadQueries()
                    .build();
            instances.put(type, instance);
        }
        return type.cast(instance);
    }

    /**
     * Closes the open database first; the next getInstance reopens it. Restoring with no backup
     * leaves the current file as it is. Returns false on any error.
     */
    static synchronized boolean copy(Context context, Class<?> type, String databaseName, boolean restore) {
        RoomDatabase instance = instances.remove(type);
        if (instance != null) {
            instance.close();
        }
        File currentDB = context.getDatabasePath(databaseName);
        try {
            File sd = new File(Environment.getExternalStorageDirectory(), "/Tucsy");
            if (!sd.exists() && !sd.mkdirs()) {
                return false;
            }
            File backupDB = new File(sd, databaseName.replace(".db", ".backup"));
            File from = restore ? backupDB : currentDB;
            File to = restore ? currentDB : backupDB;
            if (!from.exists()) {
                return true;
            }
            to.delete();
            try (FileChannel src = new FileInputStream(from).getChannel();
                 FileChannel dst = new FileOutputStream(to).getChannel()) {
                dst.transferFrom(src, 0, src.size());
            }
        } catch (Throwable ignored) {
            return false;
        }
        return true;
    }
}
