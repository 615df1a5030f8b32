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

/**
 * Room-backed FuelDB: Refuel records in table Fuel, one Trip per row (FuelDaoImpl pairs its fields with the columns). In the style of TripDB_Impl.
 */
public final class FuelDB_Impl extends FuelDB {
    private volatile TripDao fuelDaoInstance;

    @Override
    public TripDao getFuelDao() {
        if (fuelDaoInstance != null) {
            return fuelDaoInstance;
        }
        synchronized (this) {
            if (fuelDaoInstance == null) {
                fuelDaoInstance = new FuelDaoImpl(this);
            }
            return fuelDaoInstance;
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        HashMap<String, String> shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "Fuel");
    }

    @Override
    public void clearAllTables() {
        SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
        beginTransaction();
        try {
            _db.execSQL("DELETE FROM `Fuel`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        RoomOpenHelper callback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Fuel` (`timestamp` INTEGER NOT NULL, `km` INTEGER NOT NULL, `expense` REAL NOT NULL, `litres` REAL NOT NULL, `price_per_litre` REAL NOT NULL, `brand` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `address` TEXT, `km_since_last_fuel` INTEGER NOT NULL, `tank_fill` INTEGER NOT NULL, `self` INTEGER NOT NULL, PRIMARY KEY(`timestamp`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd19693660abfc62d6c1e4912e589a6da')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `Fuel`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                FuelDB_Impl.this.mDatabase = _db;
                FuelDB_Impl.this.internalInitInvalidationTracker(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                HashMap<String, TableInfo.Column> _columnsFuel = new HashMap<>(12);
                _columnsFuel.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 1, null, 1));
                _columnsFuel.put("km", new TableInfo.Column("km", "INTEGER", true, 0, null, 1));
                _columnsFuel.put("expense", new TableInfo.Column("expense", "REAL", true, 0, null, 1));
                _columnsFuel.put("litres", new TableInfo.Column("litres", "REAL", true, 0, null, 1));
                _columnsFuel.put("price_per_litre", new TableInfo.Column("price_per_litre", "REAL", true, 0, null, 1));
                _columnsFuel.put("brand", new TableInfo.Column("brand", "TEXT", false, 0, null, 1));
                _columnsFuel.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, 1));
                _columnsFuel.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, 1));
                _columnsFuel.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, 1));
                _columnsFuel.put("km_since_last_fuel", new TableInfo.Column("km_since_last_fuel", "INTEGER", true, 0, null, 1));
                _columnsFuel.put("tank_fill", new TableInfo.Column("tank_fill", "INTEGER", true, 0, null, 1));
                _columnsFuel.put("self", new TableInfo.Column("self", "INTEGER", true, 0, null, 1));
                TableInfo _infoFuel = new TableInfo("Fuel", _columnsFuel, new HashSet<>(0), new HashSet<>(0));
                TableInfo _existingFuel = TableInfo.read(_db, "Fuel");
                if (!_infoFuel.equals(_existingFuel)) {
                    return new RoomOpenHelper.ValidationResult(false, "Fuel(com.solrinex.tucsy.data.Trip).\n Expected:\n" + _infoFuel + "\n Found:\n" + _existingFuel);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "d19693660abfc62d6c1e4912e589a6da", "60964b05c1f96ea3eafc9d90a0bb12e2");
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        builder.name(configuration.name);
        builder.callback(callback);
        return configuration.sqliteOpenHelperFactory.create(builder.build());
    }
}
