/*
 * Backs the reminder database, which has one table, Reminder, by giving Room what it needs to
 * open, create, check and clear it. createOpenHelper wraps a RoomOpenHelper. Its delegate builds
 * the table, stamps the schema identity, passes lifecycle events to registered callbacks and
 * compares the live table with the columns it expects. getReminderDao returns one lazily built
 * ReminderDaoImpl tied to this instance. The invalidation tracker watches only Reminder, so
 * observers learn of writes to it.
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

public final class ReminderDB_Impl extends ReminderDB {
    /**
     * The DAO is written once under the lock and read without it. volatile lets threads on the
     * unlocked path in getReminderDao see it fully built.
     */
    private volatile ReminderDao reminderDaoInstance;

    @Override
    public ReminderDao getReminderDao() {
        if (reminderDaoInstance != null) {
            return reminderDaoInstance;
        }

        // The null test is repeated under the lock, so two racing callers cannot each build a DAO.
        // The later caller returns the one the first stored.
        synchronized (this) {
            if (reminderDaoInstance == null) {
                reminderDaoInstance = new ReminderDaoImpl(this);
            }
            return reminderDaoInstance;
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        HashMap<String, String> shadowTablesMap = new HashMap(0);
        HashMap<String, Set<String>> viewTables = new HashMap(0);
        // Only the Reminder table is tracked. With empty shadow and view maps, a change notice
        // maps straight to that table name.
        return new InvalidationTracker(this, shadowTablesMap, viewTables, new String[]{"Reminder"});
    }

    @Override
    public void clearAllTables() {
        SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
        // If execSQL throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // delete back, which leaves the table as it was.
        beginTransaction();
        try {
            _db.execSQL("DELETE FROM `Reminder`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate is built for schema version 2. The two strings after it are the identity
        // hash and the legacy hash that RoomOpenHelper checks against room_master_table when an
        // existing file is opened.
        RoomOpenHelper callback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {

            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // id is AUTOINCREMENT, so SQLite never reuses the id of a deleted row. text is the
                // only column that may be NULL.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Reminder` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `insert_timestamp` INTEGER NOT NULL, `insert_km` INTEGER NOT NULL, `expire_timestamp` INTEGER NOT NULL, `expire_km` INTEGER NOT NULL, `text` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 holds the identity hash that later opens compare, so it must match the
                // hash passed to RoomOpenHelper below.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '24814267d39f5e85538087e10d327eb1')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Used when the schema is wiped rather than migrated. Registered callbacks are
                // told after the table is gone.
                _db.execSQL("DROP TABLE IF EXISTS `Reminder`");
                if (ReminderDB_Impl.this.mCallbacks != null) {
                    int _size = ReminderDB_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ReminderDB_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (ReminderDB_Impl.this.mCallbacks != null) {
                    int _size = ReminderDB_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ReminderDB_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The handle and the invalidation tracker are set up before the callbacks run, so
                // a callback that queries or observes Reminder finds a ready instance.
                ReminderDB_Impl.this.mDatabase = _db;
                ReminderDB_Impl.this.internalInitInvalidationTracker(_db);
                if (ReminderDB_Impl.this.mCallbacks != null) {
                    int _size = ReminderDB_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ReminderDB_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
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
                // Each Column gives the name, SQL type, not-null flag, primary-key position (1 for
                // id, 0 otherwise), default value and origin. The capacity of 6 matches the column
                // count.
                HashMap<String, TableInfo.Column> _columnsReminder = new HashMap(6);
                _columnsReminder.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsReminder.put("insert_timestamp", new TableInfo.Column("insert_timestamp", "INTEGER", true, 0, null, 1));
                _columnsReminder.put("insert_km", new TableInfo.Column("insert_km", "INTEGER", true, 0, null, 1));
                _columnsReminder.put("expire_timestamp", new TableInfo.Column("expire_timestamp", "INTEGER", true, 0, null, 1));
                _columnsReminder.put("expire_km", new TableInfo.Column("expire_km", "INTEGER", true, 0, null, 1));
                _columnsReminder.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysReminder = new HashSet(0);
                HashSet<TableInfo.Index> _indicesReminder = new HashSet(0);
                TableInfo _infoReminder = new TableInfo("Reminder", _columnsReminder, _foreignKeysReminder, _indicesReminder);
                TableInfo _existingReminder = TableInfo.read(_db, "Reminder");
                // Any difference in columns, types, nullability or keys fails validation. The
                // message prints the expected and the found table side by side.
                if (!_infoReminder.equals(_existingReminder)) {
                    return new RoomOpenHelper.ValidationResult(false, "Reminder(com.solrinex.tucsy.data.Reminder).\n Expected:\n" + _infoReminder + "\n Found:\n" + _existingReminder);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "24814267d39f5e85538087e10d327eb1", "8b65a3689d54b04a760e336a90c698f4");
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        builder.name(configuration.name);
        builder.callback(callback);
        return configuration.sqliteOpenHelperFactory.create(builder.build());
    }
}
