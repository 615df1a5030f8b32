package com.solrinex.tucsy.data;

import android.content.Context;

import androidx.room.RoomDatabase;

/**
 * Fuel (refuel) records, in table Fuel.
 */
public abstract class FuelDB extends RoomDatabase {
    private static final String databaseName = "fuel.db";

    public abstract TripDao getFuelDao();

    public static FuelDB getInstance(Context context) {
        return DatabaseFiles.getInstance(context, FuelDB.class, databaseName);
    }

    public static boolean backupDatabase(Context context) {
        return DatabaseFiles.copy(context, FuelDB.class, databaseName, false);
    }

    public static boolean restoreDatabase(Context context) {
        return DatabaseFiles.copy(context, FuelDB.class, databaseName, true);
    }
}
