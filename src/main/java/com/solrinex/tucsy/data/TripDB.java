/*
 * Holds the single TripDB instance for the trips database, plus routines that copy its file to and
 * from a Tucsy folder on external storage. getInstance builds the database lazily, with the
 * registered migrations and main-thread queries allowed. backupDatabase and restoreDatabase close
 * and drop that instance, copy the file and clear backupInProgress on every return. While that
 * flag is set, getInstance returns null, so callers must handle null during a copy.
 */
package com.solrinex.tucsy.data;

import android.content.Context;
import android.os.Environment;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public abstract class TripDB extends RoomDatabase {
    /**
     * This is null until the first getInstance call and again after a backup or restore closes it.
     * The next getInstance then reopens the file.
     */
    private static TripDB instance;
    private static String databaseName = "trips.db";
    public abstract TripDao3 tripDao();

    /**
     * These migrations only add columns or a view, so existing rows keep their data. The three
     * history columns are nullable TEXT and start as NULL.
     */
    private static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE 'Trip' ADD COLUMN 'encodedLocationHistory' TEXT");
            database.execSQL("ALTER TABLE 'Trip' ADD COLUMN 'speedHistory' TEXT");
            database.execSQL("ALTER TABLE 'Trip' ADD COLUMN 'consumptionHistory' TEXT");
        }
    };
    private static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Existing trips get rgnStartKM -1. The rgnTrips view added in version 7 leaves them
            // out through its rgnStartKM > 0 filter.
            database.execSQL("ALTER TABLE 'Trip' ADD COLUMN 'rgnStartKM' INTEGER NOT NULL DEFAULT -1");
        }
    };
    private static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Trips stored before version 5 get 0.0 for all four coordinates.
            database.execSQL("ALTER TABLE 'Trip' ADD COLUMN 'startLatitude' REAL NOT NULL DEFAULT 0.0");
            database.execSQL("ALTER TABLE 'Trip' ADD COLUMN 'startLongitude' REAL NOT NULL DEFAULT 0.0");
            database.execSQL("ALTER TABLE 'Trip' ADD COLUMN 'endLatitude' REAL NOT NULL DEFAULT 0.0");
            database.execSQL("ALTER TABLE 'Trip' ADD COLUMN 'endLongitude' REAL NOT NULL DEFAULT 0.0");
        }
    };
    private static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE 'Trip' ADD COLUMN 'estimatedCost' REAL NOT NULL DEFAULT 0.0");
            database.execSQL("ALTER TABLE 'Trip' ADD COLUMN 'totalFuelUsage' REAL NOT NULL DEFAULT 0.0");
        }
    };
    private static final Migration MIGRATION_6_7 = new Migration(6, 7) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE VIEW IF NOT EXISTS rgnTrips AS SELECT * FROM Trip WHERE rgnStartKM > 0");
        }
    };
    // Not registered with the database builder.
    private static final Migration MIGRATION_7_8 = new Migration(7, 8) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("INSERT INTO RgnInfo SELECT rgnStartKM,startTimestamp,rgnStartKM+rgnLenghtKM,endTimestamp,startTimestamp,COALESCE(((rgnStartKM+rgnLenghtKM)<endKM),1) FROM Trip WHERE rgnStartKM > 0");
        }
    };
    /**
     * All three static methods share this flag. It is set while a copy runs and cleared on every
     * return path of the copy methods.
     */
    private static boolean backupInProgress = false;

    public static TripDB getInstance(Context context) {
        if(backupInProgress){
            return null;
        }
        if (instance == null) {
            // The application context is used so the instance does not keep a reference to the
            // caller's context.
            RoomDatabase.Builder<TripDB> builder = Room.databaseBuilder(context.getApplicationContext(), TripDB.class, databaseName);
            builder.addMigrations(MIGRATION_2_3);
            builder.addMigrations(MIGRATION_3_4);
            builder.addMigrations(MIGRATION_4_5);
            builder.addMigrations(MIGRATION_5_6);
            builder.addMigrations(MIGRATION_6_7);
            // Without this, Room throws when a DAO call is made on the main thread.
            builder.allowMainThreadQueries();
            instance = (TripDB) builder.build();
        }
        return instance;
    }

    public static boolean backupDatabase(Context context){
        // A second call made while a copy runs reports success without copying anything.
        if(backupInProgress)
            return true;
        backupInProgress = true;
        if(instance != null){
            // The open instance is closed first so the file is not in use while it is copied.
            instance.close();
            instance = null;
        }
        String currentDBPath = context.getDatabasePath(databaseName).getAbsolutePath();
        try{
            File sd = new File(Environment.getExternalStorageDirectory(), "/Tucsy");
            if (!sd.exists()) {
                if (!sd.mkdirs()) {
                    backupInProgress = false;
                    return false;
                }
            }
            // For databaseName trips.db this gives trips.backup inside the Tucsy folder.
            String backupDBPath = databaseName.replace(".db", ".backup");
            File currentDB = new File(currentDBPath);
            File backupDB = new File(sd, backupDBPath);
            // The old backup is removed first. If the database file does not exist, nothing new is
            // written, no backup is left, and the method still returns true.
            if (backupDB.exists()) {
                backupDB.delete();
            }
            if (currentDB.exists()) {
                try (FileChannel src = new FileInputStream(currentDB).getChannel();
                     FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
            }
        }catch(Throwable ignored){
            // Any exception or error during the copy clears the flag and returns false.
            backupInProgress = false;
            return false;
        }
        backupInProgress = false;
        return true;
    }
    public static boolean restoreDatabase(Context context){
        if(backupInProgress)
            return true;
        backupInProgress = true;
        if(instance != null){
            instance.close();
            instance = null;
        }

        String currentDBPath = context.getDatabasePath(databaseName).getAbsolutePath();

        try{
            File sd = new File(Environment.getExternalStorageDirectory(), "/Tucsy");
            if (!sd.exists()) {
                if (!sd.mkdirs()){
                    backupInProgress = false;
                    return false;
                }
            }
            String backupDBPath = databaseName.replace(".db", ".backup");
            File currentDB = new File(currentDBPath);
            File backupDB = new File(sd, backupDBPath);
            // Without a backup file, the current database is left untouched and true is returned.
            if (backupDB.exists()) {
                if (currentDB.exists()) {
                    currentDB.delete();
                }

                // The next getInstance opens the restored file, and Room's version check and
                // schema validation then apply to it.
                try (FileChannel src = new FileInputStream(backupDB).getChannel();
                     FileChannel dst = new FileOutputStream(currentDB).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
            }
        }
        catch(Throwable ignored){
            backupInProgress = false;
            return false;
        }
        backupInProgress = false;
        return true;
    }
}
