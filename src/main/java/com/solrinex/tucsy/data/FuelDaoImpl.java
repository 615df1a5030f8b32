/*
 * Reads and writes Trip objects in the SQLite table Fuel through Room, mapping each Trip field to
 * a column by name. startTimestamp goes to timestamp, endTimestamp to km, avgConsumption to
 * expense, avgSpeed to litres and totalFuelUsage to price_per_litre. encodedLocationHistory goes
 * to brand, the start coordinates to latitude and longitude, speedHistory to address, idleTime to
 * km_since_last_fuel, hardBrakesCount to tank_fill and hardAccelsCount to self. The constructor
 * builds the insert adapter and the reusable delete statements once; each write wraps its
 * statement in a transaction, and each read builds Trip objects from a cursor using the same
 * mapping.
 */
package com.solrinex.tucsy.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class FuelDaoImpl implements TripDao {
    /**
     * Every statement and query in this class runs against this database, which also owns the
     * transactions and the invalidation tracker used by the live query.
     */
    private final androidx.room.RoomDatabase __db;

    /**
     * Holds the compiled insert statement so that repeated inserts reuse it.
     */
    private final androidx.room.EntityInsertionAdapter<Trip> __insertionAdapterOfTrip;

    /**
     * Each SharedSQLiteStatement hands out a compiled statement that callers must acquire before
     * use and release after it.
     */
    private final androidx.room.SharedSQLiteStatement __preparedStmtOfDeleteAll;

    private final androidx.room.SharedSQLiteStatement __preparedStmtOfDeleteByTimestamp;

    public FuelDaoImpl(final androidx.room.RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfTrip = new androidx.room.EntityInsertionAdapter<Trip>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE means that a new row colliding with an existing one on a unique or
                // primary key constraint replaces that row instead of making the insert fail.
                return "INSERT OR REPLACE INTO `Fuel` (`timestamp`,`km`,`expense`,`litres`,`price_per_litre`,`brand`,`latitude`,`longitude`,`address`,`km_since_last_fuel`,`tank_fill`,`self`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, Trip value) {
                // Bind indices follow the column list in createQuery, so adding or reordering a
                // column means changing both together; for example, index 10 must stay
                // km_since_last_fuel and receive idleTime.
                stmt.bindLong(1, value.startTimestamp);
                stmt.bindLong(2, value.endTimestamp);
                stmt.bindDouble(3, value.avgConsumption);
                stmt.bindDouble(4, value.avgSpeed);
                stmt.bindDouble(5, value.totalFuelUsage);
                // Null text fields are bound with bindNull so they are stored as SQL NULL.
                if (value.encodedLocationHistory == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.encodedLocationHistory);
                }
                stmt.bindDouble(7, value.startLatitude);
                stmt.bindDouble(8, value.startLongitude);
                if (value.speedHistory == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.speedHistory);
                }
                stmt.bindLong(10, value.idleTime);
                stmt.bindLong(11, value.hardBrakesCount);
                stmt.bindLong(12, value.hardAccelsCount);
            }
        };
        new androidx.room.EntityDeletionOrUpdateAdapter<Trip>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `Fuel` WHERE `timestamp` = ?";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, Trip value) {
                stmt.bindLong(1, value.startTimestamp);
            }
        };
        new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM Fuel WHERE (timestamp<?)";
                return _query;
            }
        };
        // With no WHERE clause, this removes every row in Fuel.
        this.__preparedStmtOfDeleteAll = new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM Fuel";
                return _query;
            }
        };
        // deleteByStartTimestamp binds the single placeholder to the exact timestamp to match.
        this.__preparedStmtOfDeleteByTimestamp = new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM Fuel WHERE (timestamp=?)";
                return _query;
            }
        };
    }

    @Override
    public void insert(final Trip fuel) {
        // The steps run in this order on every write. endTransaction() sits in finally so it runs even when the
        // insert throws, and setTransactionSuccessful() is reached only when the insert succeeds.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfTrip.insert(fuel);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        this.__db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction begins and held until the transaction
        // has ended.
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Release sits after endTransaction in the same finally block, so the statement is
            // handed back even when the delete throws.
            this.__preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public void deleteByStartTimestamp(final long timestamp) {
        this.__db.assertNotSuspendingTransaction();
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteByTimestamp.acquire();
        int _argIndex = 1;
        // The timestamp must equal the stored value exactly; if no row matches, the delete changes
        // nothing and raises no error.
        _stmt.bindLong(_argIndex, timestamp);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            this.__preparedStmtOfDeleteByTimestamp.release(_stmt);
        }
    }

    @Override
    public Trip[] getLastFuels(final int max) {
        final String _sql = "SELECT * FROM Fuel ORDER BY timestamp DESC LIMIT ?";
        // The query is acquired with room for one argument, which is the LIMIT value bound next.
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // LIMIT keeps only the first max rows after sorting newest first, so with five rows and
        // max 3 the three largest timestamps come back. In SQLite a negative limit means no limit,
        // and 0 returns an empty array.
        _statement.bindLong(_argIndex, max);
        this.__db.assertNotSuspendingTransaction();
        Trip[] _result;
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
            // Columns are looked up by name rather than by position, so the column order of SELECT
            // * does not matter; a missing column throws instead of reading the wrong one.
            final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfEndTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "km");
            final int _cursorIndexOfAvgConsumption = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "expense");
            final int _cursorIndexOfAvgSpeed = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "litres");
            final int _cursorIndexOfTotalFuelUsage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "price_per_litre");
            final int _cursorIndexOfEncodedLocationHistory = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "brand");
            final int _cursorIndexOfStartLatitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
            final int _cursorIndexOfStartLongitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
            final int _cursorIndexOfSpeedHistory = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "address");
            final int _cursorIndexOfIdleTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "km_since_last_fuel");
            final int _cursorIndexOfHardBrakesCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "tank_fill");
            final int _cursorIndexOfHardAccelsCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "self");
            // The array is sized from the row count before iterating, so every slot is filled and
            // an empty table yields a zero-length array rather than null.
            _result = new Trip[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                final Trip _item;
                _item = new Trip();
                _item.startTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                _item.endTimestamp = _cursor.getLong(_cursorIndexOfEndTimestamp);
                _item.avgConsumption = _cursor.getFloat(_cursorIndexOfAvgConsumption);
                _item.avgSpeed = _cursor.getFloat(_cursorIndexOfAvgSpeed);
                _item.totalFuelUsage = _cursor.getFloat(_cursorIndexOfTotalFuelUsage);
                _item.encodedLocationHistory = _cursor.getString(_cursorIndexOfEncodedLocationHistory);
                _item.startLatitude = _cursor.getDouble(_cursorIndexOfStartLatitude);
                _item.startLongitude = _cursor.getDouble(_cursorIndexOfStartLongitude);
                _item.speedHistory = _cursor.getString(_cursorIndexOfSpeedHistory);
                _item.idleTime = _cursor.getLong(_cursorIndexOfIdleTime);
                _item.hardBrakesCount = _cursor.getInt(_cursorIndexOfHardBrakesCount);
                _item.hardAccelsCount = _cursor.getInt(_cursorIndexOfHardAccelsCount);
                _result[_index] = _item;
                _index ++;
            }
        } finally {
            // Closing the cursor and releasing the query in finally frees both even if reading a
            // row throws.
            _cursor.close();
            _statement.release();
        }
        return _result;
    }

    @Override
    public long getMaxKm() {
        // MAX over an empty table is NULL, which IFNULL turns into 0; with km values 1200 and 1500
        // the result is 1500.
        final String _sql = "SELECT IFNULL(MAX(km),0) from Fuel";
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
            long _result;
            // An aggregate query without GROUP BY returns one row, so this branch normally runs;
            // the 0 fallback covers only a cursor with no rows.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
            } else {
                _result = 0L;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public LiveData<List<Trip>> getAllFuelsLive() {
        final String _sql = "SELECT * FROM Fuel ORDER BY timestamp DESC";
        // Unlike the other reads, this query is acquired once and reused by every run of call(),
        // so it is not released after each run.
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
        // The callable runs when the LiveData becomes active and again whenever the Fuel table is
        // marked changed while it is observed, so inserts and deletes made here push a fresh list
        // to observers. false means it runs outside a transaction.
        return this.__db.getInvalidationTracker().createLiveData(new String[] { "Fuel" }, false, new Callable<List<Trip>>() {
            @Override
            public List<Trip> call() throws Exception {
                final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    final int _cursorIndexOfEndTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "km");
                    final int _cursorIndexOfAvgConsumption = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "expense");
                    final int _cursorIndexOfAvgSpeed = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "litres");
                    final int _cursorIndexOfTotalFuelUsage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "price_per_litre");
                    final int _cursorIndexOfEncodedLocationHistory = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "brand");
                    final int _cursorIndexOfStartLatitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
                    final int _cursorIndexOfStartLongitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
                    final int _cursorIndexOfSpeedHistory = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "address");
                    final int _cursorIndexOfIdleTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "km_since_last_fuel");
                    final int _cursorIndexOfHardBrakesCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "tank_fill");
                    final int _cursorIndexOfHardAccelsCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "self");
                    // Each run builds a new list, so observers receive a fresh object after every
                    // change rather than a mutated one.
                    final List<Trip> _result = new ArrayList<Trip>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Trip _item;
                        _item = new Trip();
                        _item.startTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                        _item.endTimestamp = _cursor.getLong(_cursorIndexOfEndTimestamp);
                        _item.avgConsumption = _cursor.getFloat(_cursorIndexOfAvgConsumption);
                        _item.avgSpeed = _cursor.getFloat(_cursorIndexOfAvgSpeed);
                        _item.totalFuelUsage = _cursor.getFloat(_cursorIndexOfTotalFuelUsage);
                        _item.encodedLocationHistory = _cursor.getString(_cursorIndexOfEncodedLocationHistory);
                        _item.startLatitude = _cursor.getDouble(_cursorIndexOfStartLatitude);
                        _item.startLongitude = _cursor.getDouble(_cursorIndexOfStartLongitude);
                        _item.speedHistory = _cursor.getString(_cursorIndexOfSpeedHistory);
                        _item.idleTime = _cursor.getLong(_cursorIndexOfIdleTime);
                        _item.hardBrakesCount = _cursor.getInt(_cursorIndexOfHardBrakesCount);
                        _item.hardAccelsCount = _cursor.getInt(_cursorIndexOfHardAccelsCount);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The shared query is released only when the garbage collector finalizes this
            // callable, which ties its lifetime to the LiveData holding it.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }
}
