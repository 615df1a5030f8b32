/*
 * Gives Room the concrete TripDB: one Trip table keyed by startTimestamp, a lazily built
 * TripDaoImpl, change tracking for that table and an open helper that creates, checks and clears
 * it. On a fresh file, the delegate passed to RoomOpenHelper creates Trip and stamps
 * room_master_table. On each open, it stores the database and starts the invalidation tracker
 * before running registered callbacks. It also compares the real Trip columns with the 26 it
 * expects. tripDao and clearAllTables both work through this same instance.
 */
package com.solrinex.tucsy.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class TripDB_Impl extends TripDB {
    /**
     * volatile ensures that a DAO published under the lock is seen fully built by threads that
     * read it without the lock.
     */
    private volatile TripDao3 tripDaoInstance;

    @Override
    public TripDao3 tripDao() {
        if (tripDaoInstance != null) {
            return tripDaoInstance;
        }

        // The null test is repeated under the lock because another thread may have set the field
        // after the unlocked check.
        synchronized (this) {
            if (tripDaoInstance == null) {
                tripDaoInstance = new TripDaoImpl(this);
            }
            return tripDaoInstance;
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        HashMap<String, String> shadowTablesMap = new HashMap(0);
        HashMap<String, Set<String>> viewTables = new HashMap(0);
        // Only Trip is listed, so observers are notified only of writes to that table.
        return new InvalidationTracker(this, shadowTablesMap, viewTables, new String[]{"Trip"});
    }

    @Override
    public void clearAllTables() {
        SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
        beginTransaction();
        try {
            // This clears the rows but keeps the table. If the statement throws, the transaction
            // is not marked successful and endTransaction undoes it.
            _db.execSQL("DELETE FROM `Trip`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // 6 is the schema version given to the delegate. The first string after it is the identity
        // hash written into room_master_table, and the second is the legacy hash accepted for
        // older files.
        RoomOpenHelper callback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // startTimestamp is the primary key, so no two trips may share a start time. Every
                // numeric column is NOT NULL, while the addresses, localities, encoeddMap and the
                // three history columns may be NULL.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Trip` (`startTimestamp` INTEGER NOT NULL, `startKM` INTEGER NOT NULL, `endTimestamp` INTEGER NOT NULL, `endKM` INTEGER NOT NULL, `startLocationAddress` TEXT, `startLocationLocality` TEXT, `endLocationAddress` TEXT, `endLocationLocality` TEXT, `encoeddMap` TEXT, `avgConsumption` REAL NOT NULL, `avgSpeed` REAL NOT NULL, `idleTime` INTEGER NOT NULL, `driveQuality` INTEGER NOT NULL, `rgnLenghtKM` INTEGER NOT NULL, `hardBrakesCount` INTEGER NOT NULL, `hardAccelsCount` INTEGER NOT NULL, `encodedLocationHistory` TEXT, `speedHistory` TEXT, `consumptionHistory` TEXT, `rgnStartKM` INTEGER NOT NULL, `startLatitude` REAL NOT NULL, `startLongitude` REAL NOT NULL, `endLatitude` REAL NOT NULL, `endLongitude` REAL NOT NULL, `estimatedCost` REAL NOT NULL, `totalFuelUsage` REAL NOT NULL, PRIMARY KEY(`startTimestamp`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The stored hash must equal the identity hash passed to RoomOpenHelper, or a
                // later open treats the file as a different schema.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fbcfa7372487968004f6612f88e33935')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Runs on a destructive migration. Trip is dropped before the callbacks are told,
                // and RoomOpenHelper then recreates it through createAllTables.
                _db.execSQL("DROP TABLE IF EXISTS `Trip`");
                if (TripDB_Impl.this.mCallbacks != null) {
                    int _size = TripDB_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        TripDB_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                // Runs only for a new file, after createAllTables, so registered callbacks see the
                // fresh Trip table.
                if (TripDB_Impl.this.mCallbacks != null) {
                    int _size = TripDB_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        TripDB_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Order matters: mDatabase and the tracker are ready before the callbacks, which
                // may query or observe Trip.
                TripDB_Impl.this.mDatabase = _db;
                TripDB_Impl.this.internalInitInvalidationTracker(_db);
                if (TripDB_Impl.this.mCallbacks != null) {
                    int _size = TripDB_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        TripDB_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Runs before any migration step, so FTS sync triggers are gone before tables
                // change.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // The capacity of 26 matches the column count. Each Column lists the name, type,
                // not-null flag, primary-key position (1 only for startTimestamp), default value
                // and origin.
                HashMap<String, TableInfo.Column> _columnsTrip = new HashMap(26);
                _columnsTrip.put("startTimestamp", new TableInfo.Column("startTimestamp", "INTEGER", true, 1, null, 1));
                _columnsTrip.put("startKM", new TableInfo.Column("startKM", "INTEGER", true, 0, null, 1));
                _columnsTrip.put("endTimestamp", new TableInfo.Column("endTimestamp", "INTEGER", true, 0, null, 1));
                _columnsTrip.put("endKM", new TableInfo.Column("endKM", "INTEGER", true, 0, null, 1));
                _columnsTrip.put("startLocationAddress", new TableInfo.Column("startLocationAddress", "TEXT", false, 0, null, 1));
                _columnsTrip.put("startLocationLocality", new TableInfo.Column("startLocationLocality", "TEXT", false, 0, null, 1));
                _columnsTrip.put("endLocationAddress", new TableInfo.Column("endLocationAddress", "TEXT", false, 0, null, 1));
                _columnsTrip.put("endLocationLocality", new TableInfo.Column("endLocationLocality", "TEXT", false, 0, null, 1));
                _columnsTrip.put("encoeddMap", new TableInfo.Column("encoeddMap", "TEXT", false, 0, null, 1));
                _columnsTrip.put("avgConsumption", new TableInfo.Column("avgConsumption", "REAL", true, 0, null, 1));
                _columnsTrip.put("avgSpeed", new TableInfo.Column("avgSpeed", "REAL", true, 0, null, 1));
                _columnsTrip.put("idleTime", new TableInfo.Column("idleTime", "INTEGER", true, 0, null, 1));
                _columnsTrip.put("driveQuality", new TableInfo.Column("driveQuality", "INTEGER", true, 0, null, 1));
                _columnsTrip.put("rgnLenghtKM", new TableInfo.Column("rgnLenghtKM", "INTEGER", true, 0, null, 1));
                _columnsTrip.put("hardBrakesCount", new TableInfo.Column("hardBrakesCount", "INTEGER", true, 0, null, 1));
                _columnsTrip.put("hardAccelsCount", new TableInfo.Column("hardAccelsCount", "INTEGER", true, 0, null, 1));
                _columnsTrip.put("encodedLocationHistory", new TableInfo.Column("encodedLocationHistory", "TEXT", false, 0, null, 1));
                _columnsTrip.put("speedHistory", new TableInfo.Column("speedHistory", "TEXT", false, 0, null, 1));
                _columnsTrip.put("consumptionHistory", new TableInfo.Column("consumptionHistory", "TEXT", false, 0, null, 1));
                _columnsTrip.put("rgnStartKM", new TableInfo.Column("rgnStartKM", "INTEGER", true, 0, null, 1));
                _columnsTrip.put("startLatitude", new TableInfo.Column("startLatitude", "REAL", true, 0, null, 1));
                _columnsTrip.put("startLongitude", new TableInfo.Column("startLongitude", "REAL", true, 0, null, 1));
                _columnsTrip.put("endLatitude", new TableInfo.Column("endLatitude", "REAL", true, 0, null, 1));
                _columnsTrip.put("endLongitude", new TableInfo.Column("endLongitude", "REAL", true, 0, null, 1));
                _columnsTrip.put("estimatedCost", new TableInfo.Column("estimatedCost", "REAL", true, 0, null, 1));
                _columnsTrip.put("totalFuelUsage", new TableInfo.Column("totalFuelUsage", "REAL", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysTrip = new HashSet(0);
                HashSet<TableInfo.Index> _indicesTrip = new HashSet(0);
                TableInfo _infoTrip = new TableInfo("Trip", _columnsTrip, _foreignKeysTrip, _indicesTrip);
                // Reads the columns, foreign keys and indexes that the open file actually has for
                // Trip.
                TableInfo _existingTrip = TableInfo.read(_db, "Trip");
                // A mismatch, such as a missing column or changed nullability, fails validation
                // with both table descriptions in the message.
                if (!_infoTrip.equals(_existingTrip)) {
                    return new RoomOpenHelper.ValidationResult(false, "Trip(com.solrinex.tucsy.data.Trip).\n Expected:\n" + _infoTrip + "\n Found:\n" + _existingTrip);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "fbcfa7372487968004f6612f88e33935", "94d89ee056354efa5ead49b13528b95f");
        // The low-level helper gets the configured file name and the callback above, and the
        // configuration's factory builds it.
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        builder.name(configuration.name);
        builder.callback(callback);
        return configuration.sqliteOpenHelperFactory.create(builder.build());
    }
}
