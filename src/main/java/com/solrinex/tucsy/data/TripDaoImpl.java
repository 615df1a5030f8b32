/*
 * Data access for a single SQLite table, Trip, built on Room's runtime classes. Writes go through
 * an INSERT OR REPLACE adapter, a delete adapter and two shared DELETE statements, and each write
 * runs inside its own transaction on the one database held in __db. Reads come in two kinds.
 * One-shot queries acquire a statement, run it, close the cursor and release the statement.
 * LiveData queries keep their statement and re-run it each time the invalidation tracker reports a
 * change to Trip. The insert binder and the whole-row readers share one fixed field-to-column
 * mapping, and both sides must change together.
 */
package com.solrinex.tucsy.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every field is final and set in the constructor, so one instance stays bound to the RoomDatabase
 * it was built with for its whole life.
 */
public final class TripDaoImpl implements TripDao3 {
  /**
   * Every query, transaction and LiveData in this class goes through this database; its
   * invalidation tracker is what drives the live queries.
   */
  private final RoomDatabase __db;

  /**
   * Created once and reused by insert(); the library acquires and releases its compiled statement
   * around each call.
   */
  private final EntityInsertionAdapter<Trip2> __insertionAdapterOfTrip2;

  /**
   * Removes rows by the startTimestamp column only, taking that value from the Trip2 passed in.
   */
  private final EntityDeletionOrUpdateAdapter<Trip2> __deletionAdapterOfTrip2;

  /**
   * Parameterless statement shared by every deleteAll() call; it must be released after each use.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Shared by every deleteById() call; its single placeholder is rebound on each call before it
   * runs.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  /**
   * Only builds the four statement holders; each one supplies its SQL through createQuery, and
   * nothing runs against the database here.
   */
  public TripDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // With OR REPLACE, a row that would break a uniqueness constraint on Trip is removed and the
    // new row written in its place, so insert() also overwrites an existing conflicting row.
    this.__insertionAdapterOfTrip2 = new EntityInsertionAdapter<Trip2>(__db) {
      @Override
      public String createQuery() {
        // There are 26 columns and 26 placeholders, and bind() fills them by position, so the n-th
        // placeholder gets the n-th listed column. Reordering this list changes which field lands
        // in which column.
        return "INSERT OR REPLACE INTO `Trip` (`startTimestamp`,`startKM`,`endTimestamp`,`endKM`,`startLocationAddress`,`startLocationLocality`,`endLocationAddress`,`endLocationLocality`,`encoeddMap`,`avgConsumption`,`avgSpeed`,`idleTime`,`driveQuality`,`rgnLenghtKM`,`hardBrakesCount`,`hardAccelsCount`,`encodedLocationHistory`,`speedHistory`,`consumptionHistory`,`rgnStartKM`,`startLatitude`,`startLongitude`,`endLatitude`,`endLongitude`,`estimatedCost`,`totalFuelUsage`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Trip2 value) {
        // Position 1 is the startTimestamp column, so tripId is stored there. The delete adapter,
        // deleteById and getTrip all match on that column, which makes tripId the value they look
        // up.
        stmt.bindLong(1, value.tripId);
        // Positions 2 to 4 put the startTimestamp field into startKM, startKm into endTimestamp
        // and endTimestamp into endKM. The readers below take each field back from the same
        // column, so a round trip restores the object.
        stmt.bindLong(2, value.startTimestamp);
        stmt.bindLong(3, value.startKm);
        stmt.bindLong(4, value.endTimestamp);
        // Each nullable String gets an explicit null check so that a null field is stored as SQL
        // NULL through bindNull and is never passed to bindString.
        if (value.startPlace == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.startPlace);
        }
        // endPlace is written to startLocationLocality, the column getTopPlaces counts as a start
        // location.
        if (value.endPlace == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.endPlace);
        }
        if (value.notes == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.notes);
        }
        // label is written to endLocationLocality. That column is the one getLikelyDestinations
        // groups on and getTopPlaces counts as an end location.
        if (value.label == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.label);
        }
        if (value.name == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.name);
        }
        // averageSpeed goes to avgConsumption, the column getTripStats averages into
        // avgTripConsumption. Doubles are bound here, but readers take them back with getFloat,
        // which narrows them to float precision.
        stmt.bindDouble(10, value.averageSpeed);
        stmt.bindDouble(11, value.maxSpeed);
        stmt.bindLong(12, value.durationMillis);
        stmt.bindLong(13, value.score);
        // brakeCount is written to rgnLenghtKM, the length column that
        // getAverageRegenerationLength, getRegenerationStats and the interrupted-regeneration
        // queries work on.
        stmt.bindLong(14, value.brakeCount);
        stmt.bindLong(15, value.accelerationCount);
        stmt.bindLong(16, value.turnCount);
        // routeName, vehicle and driver go to encodedLocationHistory, speedHistory and
        // consumptionHistory, in that order.
        if (value.routeName == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.routeName);
        }
        if (value.vehicle == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.vehicle);
        }
        if (value.driver == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.driver);
        }
        // Position 20 is rgnStartKM, so the endKm field is stored in rgnStartKM. The regeneration
        // queries that test rgnStartKM > 0 are therefore testing this value.
        stmt.bindLong(20, value.endKm);
        // The five score fields fill the latitude, longitude and estimatedCost columns in order.
        // overallScore lands in totalFuelUsage, which getFuelUsedSinceKm sums.
        stmt.bindDouble(21, value.brakeScore);
        stmt.bindDouble(22, value.accelerationScore);
        stmt.bindDouble(23, value.turnScore);
        stmt.bindDouble(24, value.speedScore);
        stmt.bindDouble(25, value.fuelScore);
        stmt.bindDouble(26, value.overallScore);
      }
    }
;
    // Every row whose startTimestamp equals the bound value is removed; the other fields of the
    // Trip2 are never consulted.
    this.__deletionAdapterOfTrip2 = new EntityDeletionOrUpdateAdapter<Trip2>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Trip` WHERE `startTimestamp` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Trip2 value) {
        // This is the only placeholder, and it gets tripId, the same value insert() wrote to
        // startTimestamp.
        stmt.bindLong(1, value.tripId);
      }
    }
;
    // Has no WHERE clause, so executing it empties the table.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Trip";
        return _query;
      }
    }
;
    // Uses the same condition as the delete adapter but takes a raw long, so a caller does not
    // need a Trip2 to delete.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Trip WHERE startTimestamp=?";
        return _query;
      }
    }
;
  }

  @Override
  public void insert(Trip2 trip) {
    // This is the library's check that a blocking call is not made while a suspending transaction
    // is in progress. It comes before beginTransaction so that a misuse fails before any
    // transaction is opened.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // setTransactionSuccessful() is reached only if the insert did not throw. endTransaction() runs on both paths.
    try {
      // The adapter binds the trip through bind() above and executes the INSERT OR REPLACE inside
      // the transaction just opened.
      __insertionAdapterOfTrip2.insert(trip);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<Trip2> getLatestTripLive() {
    final String _sql = "SELECT * FROM Trip ORDER BY startTimestamp DESC LIMIT 1";
    // The second argument is the placeholder count, which is zero because this SQL has no
    // parameters.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watching only "Trip" means any committed write to that table, including this class's insert
    // and delete methods, makes the callable run again. The false flag means the callable is not
    // wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Trip"}, false, new Callable<Trip2>() {
      @Override
      public Trip2 call() {
        // Passing false for maybeCopy and null for the cancellation signal gives a plain cursor
        // that cannot be cancelled.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are resolved by name on each run. getColumnIndexOrThrow throws if the
          // table lacks a named column, so renaming a column breaks every whole-row reader in this
          // class.
          final int _cursorIndexOfStartTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "startTimestamp");
          final int _cursorIndexOfStartKm = CursorUtil.getColumnIndexOrThrow(_cursor, "startKM");
          final int _cursorIndexOfEndTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "endTimestamp");
          final int _cursorIndexOfEndKm = CursorUtil.getColumnIndexOrThrow(_cursor, "endKM");
          final int _cursorIndexOfStartPlace = CursorUtil.getColumnIndexOrThrow(_cursor, "startLocationAddress");
          final int _cursorIndexOfEndPlace = CursorUtil.getColumnIndexOrThrow(_cursor, "startLocationLocality");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "endLocationAddress");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "endLocationLocality");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "encoeddMap");
          final int _cursorIndexOfAverageSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "avgConsumption");
          final int _cursorIndexOfMaxSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "avgSpeed");
          final int _cursorIndexOfDurationMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "idleTime");
          final int _cursorIndexOfScore = CursorUtil.getColumnIndexOrThrow(_cursor, "driveQuality");
          final int _cursorIndexOfBrakeCount = CursorUtil.getColumnIndexOrThrow(_cursor, "rgnLenghtKM");
          final int _cursorIndexOfAccelerationCount = CursorUtil.getColumnIndexOrThrow(_cursor, "hardBrakesCount");
          final int _cursorIndexOfTurnCount = CursorUtil.getColumnIndexOrThrow(_cursor, "hardAccelsCount");
          final int _cursorIndexOfRouteName = CursorUtil.getColumnIndexOrThrow(_cursor, "encodedLocationHistory");
          final int _cursorIndexOfVehicle = CursorUtil.getColumnIndexOrThrow(_cursor, "speedHistory");
          final int _cursorIndexOfDriver = CursorUtil.getColumnIndexOrThrow(_cursor, "consumptionHistory");
          final int _cursorIndexOfRgnStartKm = CursorUtil.getColumnIndexOrThrow(_cursor, "rgnStartKM");
          final int _cursorIndexOfBrakeScore = CursorUtil.getColumnIndexOrThrow(_cursor, "startLatitude");
          final int _cursorIndexOfAccelerationScore = CursorUtil.getColumnIndexOrThrow(_cursor, "startLongitude");
          final int _cursorIndexOfTurnScore = CursorUtil.getColumnIndexOrThrow(_cursor, "endLatitude");
          final int _cursorIndexOfSpeedScore = CursorUtil.getColumnIndexOrThrow(_cursor, "endLongitude");
          final int _cursorIndexOfFuelScore = CursorUtil.getColumnIndexOrThrow(_cursor, "estimatedCost");
          final int _cursorIndexOfOverallScore = CursorUtil.getColumnIndexOrThrow(_cursor, "totalFuelUsage");
          final Trip2 _result;
          if(_cursor.moveToFirst()) {
            _result = new Trip2();
            // Each field is read from the column bind() wrote it to; for example, tripId comes
            // from startTimestamp and startKm from endTimestamp. Editing this block without
            // editing bind(), or the reverse, scrambles fields on the round trip.
            _result.tripId = _cursor.getLong(_cursorIndexOfStartTimestamp);
            _result.startTimestamp = _cursor.getLong(_cursorIndexOfStartKm);
            _result.startKm = _cursor.getLong(_cursorIndexOfEndTimestamp);
            _result.endTimestamp = _cursor.getLong(_cursorIndexOfEndKm);
            _result.startPlace = _cursor.getString(_cursorIndexOfStartPlace);
            _result.endPlace = _cursor.getString(_cursorIndexOfEndPlace);
            _result.notes = _cursor.getString(_cursorIndexOfNotes);
            _result.label = _cursor.getString(_cursorIndexOfLabel);
            _result.name = _cursor.getString(_cursorIndexOfName);
            _result.averageSpeed = _cursor.getFloat(_cursorIndexOfAverageSpeed);
            _result.maxSpeed = _cursor.getFloat(_cursorIndexOfMaxSpeed);
            _result.durationMillis = _cursor.getLong(_cursorIndexOfDurationMillis);
            // score was written with bindLong but is read back with getInt, so only values within
            // int range come back unchanged.
            _result.score = _cursor.getInt(_cursorIndexOfScore);
            _result.brakeCount = _cursor.getLong(_cursorIndexOfBrakeCount);
            _result.accelerationCount = _cursor.getLong(_cursorIndexOfAccelerationCount);
            _result.turnCount = _cursor.getLong(_cursorIndexOfTurnCount);
            _result.routeName = _cursor.getString(_cursorIndexOfRouteName);
            _result.vehicle = _cursor.getString(_cursorIndexOfVehicle);
            _result.driver = _cursor.getString(_cursorIndexOfDriver);
            // endKm is read from rgnStartKM, mirroring position 20 of the insert binder.
            _result.endKm = _cursor.getLong(_cursorIndexOfRgnStartKm);
            _result.brakeScore = _cursor.getFloat(_cursorIndexOfBrakeScore);
            _result.accelerationScore = _cursor.getFloat(_cursorIndexOfAccelerationScore);
            _result.turnScore = _cursor.getFloat(_cursorIndexOfTurnScore);
            _result.speedScore = _cursor.getFloat(_cursorIndexOfSpeedScore);
            _result.fuelScore = _cursor.getFloat(_cursorIndexOfFuelScore);
            _result.overallScore = _cursor.getFloat(_cursorIndexOfOverallScore);
          } else {
            // moveToFirst fails only when no row matched, so the LiveData emits null rather than
            // an empty Trip2.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // call() re-runs the same _statement on every change to Trip. That is why release() on it is left
      // until the callable itself is finalized instead of being done in call()'s finally.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public float getAverageRegenerationLength() {
    // The inner query takes the rgnLenghtKM values of the 10 newest rows whose length is strictly
    // between 10 and 50. The outer AVG then covers every row whose value is in that set, older
    // rows included. Example: if the set is {20, 30} and the table holds three rows of 20 and one
    // of 30, the result is (20+20+20+30)/4 = 22.5.
    final String _sql = "SELECT AVG(rgnLenghtKM) FROM Trip WHERE rgnLenghtKM IN (SELECT rgnLenghtKM FROM Trip WHERE rgnLenghtKM>10 AND rgnLenghtKM<50 ORDER BY startTimestamp DESC LIMIT 10)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final float _result;
      // AVG without GROUP BY always returns one row, so moveToFirst succeeds even on an empty
      // table. When nothing qualifies, AVG is NULL and the Android cursor reads that as 0.0.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getFloat(0);
      } else {
        _result = 0.0f;
      }
      return _result;
    } finally {
      _cursor.close();
      // The statement goes back to the library's pool here, after the cursor is closed; it must
      // not be touched afterwards.
      _statement.release();
    }
  }

  @Override
  public LiveData<Trip2> getCurrentTripLive() {
    // Only rows with a positive endKM qualify, and among them the newest by startTimestamp is
    // chosen. endKM holds the endTimestamp field, so a row whose endTimestamp is still 0 is
    // skipped. getLatestTrip runs the same SQL once.
    final String _sql = "SELECT * FROM Trip WHERE endKM>0 ORDER BY startTimestamp DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Like getLatestTripLive, this re-runs on every committed change to Trip while the LiveData is
    // observed.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Trip"}, false, new Callable<Trip2>() {
      @Override
      public Trip2 call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStartTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "startTimestamp");
          final int _cursorIndexOfStartKm = CursorUtil.getColumnIndexOrThrow(_cursor, "startKM");
          final int _cursorIndexOfEndTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "endTimestamp");
          final int _cursorIndexOfEndKm = CursorUtil.getColumnIndexOrThrow(_cursor, "endKM");
          final int _cursorIndexOfStartPlace = CursorUtil.getColumnIndexOrThrow(_cursor, "startLocationAddress");
          final int _cursorIndexOfEndPlace = CursorUtil.getColumnIndexOrThrow(_cursor, "startLocationLocality");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "endLocationAddress");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "endLocationLocality");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "encoeddMap");
          final int _cursorIndexOfAverageSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "avgConsumption");
          final int _cursorIndexOfMaxSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "avgSpeed");
          final int _cursorIndexOfDurationMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "idleTime");
          final int _cursorIndexOfScore = CursorUtil.getColumnIndexOrThrow(_cursor, "driveQuality");
          final int _cursorIndexOfBrakeCount = CursorUtil.getColumnIndexOrThrow(_cursor, "rgnLenghtKM");
          final int _cursorIndexOfAccelerationCount = CursorUtil.getColumnIndexOrThrow(_cursor, "hardBrakesCount");
          final int _cursorIndexOfTurnCount = CursorUtil.getColumnIndexOrThrow(_cursor, "hardAccelsCount");
          final int _cursorIndexOfRouteName = CursorUtil.getColumnIndexOrThrow(_cursor, "encodedLocationHistory");
          final int _cursorIndexOfVehicle = CursorUtil.getColumnIndexOrThrow(_cursor, "speedHistory");
          final int _cursorIndexOfDriver = CursorUtil.getColumnIndexOrThrow(_cursor, "consumptionHistory");
          final int _cursorIndexOfRgnStartKm = CursorUtil.getColumnIndexOrThrow(_cursor, "rgnStartKM");
          final int _cursorIndexOfBrakeScore = CursorUtil.getColumnIndexOrThrow(_cursor, "startLatitude");
          final int _cursorIndexOfAccelerationScore = CursorUtil.getColumnIndexOrThrow(_cursor, "startLongitude");
          final int _cursorIndexOfTurnScore = CursorUtil.getColumnIndexOrThrow(_cursor, "endLatitude");
          final int _cursorIndexOfSpeedScore = CursorUtil.getColumnIndexOrThrow(_cursor, "endLongitude");
          final int _cursorIndexOfFuelScore = CursorUtil.getColumnIndexOrThrow(_cursor, "estimatedCost");
          final int _cursorIndexOfOverallScore = CursorUtil.getColumnIndexOrThrow(_cursor, "totalFuelUsage");
          final Trip2 _result;
          if(_cursor.moveToFirst()) {
            _result = new Trip2();
            _result.tripId = _cursor.getLong(_cursorIndexOfStartTimestamp);
            _result.startTimestamp = _cursor.getLong(_cursorIndexOfStartKm);
            _result.startKm = _cursor.getLong(_cursorIndexOfEndTimestamp);
            _result.endTimestamp = _cursor.getLong(_cursorIndexOfEndKm);
            _result.startPlace = _cursor.getString(_cursorIndexOfStartPlace);
            _result.endPlace = _cursor.getString(_cursorIndexOfEndPlace);
            _result.notes = _cursor.getString(_cursorIndexOfNotes);
            _result.label = _cursor.getString(_cursorIndexOfLabel);
            _result.name = _cursor.getString(_cursorIndexOfName);
            _result.averageSpeed = _cursor.getFloat(_cursorIndexOfAverageSpeed);
            _result.maxSpeed = _cursor.getFloat(_cursorIndexOfMaxSpeed);
            _result.durationMillis = _cursor.getLong(_cursorIndexOfDurationMillis);
            _result.score = _cursor.getInt(_cursorIndexOfScore);
            _result.brakeCount = _cursor.getLong(_cursorIndexOfBrakeCount);
            _result.accelerationCount = _cursor.getLong(_cursorIndexOfAccelerationCount);
            _result.turnCount = _cursor.getLong(_cursorIndexOfTurnCount);
            _result.routeName = _cursor.getString(_cursorIndexOfRouteName);
            _result.vehicle = _cursor.getString(_cursorIndexOfVehicle);
            _result.driver = _cursor.getString(_cursorIndexOfDriver);
            _result.endKm = _cursor.getLong(_cursorIndexOfRgnStartKm);
            _result.brakeScore = _cursor.getFloat(_cursorIndexOfBrakeScore);
            _result.accelerationScore = _cursor.getFloat(_cursorIndexOfAccelerationScore);
            _result.turnScore = _cursor.getFloat(_cursorIndexOfTurnScore);
            _result.speedScore = _cursor.getFloat(_cursorIndexOfSpeedScore);
            _result.fuelScore = _cursor.getFloat(_cursorIndexOfFuelScore);
            _result.overallScore = _cursor.getFloat(_cursorIndexOfOverallScore);
          } else {
            // Emitted when no row has a positive endKM, which includes an empty table.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public long getFirstTripTimestamp() {
    // MIN over the startTimestamp column, which holds each trip's tripId. COALESCE turns the NULL
    // from an empty table into 0.
    final String _sql = "SELECT COALESCE(min(startTimestamp),0) from Trip";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public TripTotals getRegenerationStats() {
    // The subquery keeps up to 10 newest rows with a positive length whose end point
    // rgnStartKM+rgnLenghtKM lies strictly below endKM. Example: start 100, length 20, endKM 150
    // qualifies because 120 < 150, while start 140 gives 160 and is excluded. Each aggregate is -1
    // when nothing qualifies. SQLite matches identifiers without regard to case, so StartTimestamp
    // is the startTimestamp column.
    final String _sql = "SELECT COALESCE(min(rgnLenghtKM),-1) AS minRgnLength, COALESCE(max(rgnLenghtKM),-1)  AS maxRgnLength, COALESCE(avg(rgnLenghtKM),-1)  AS avgRgnLength FROM (SELECT * FROM Trip WHERE (rgnLenghtKM>0) AND ((rgnStartKM+rgnLenghtKM)<endKM) order by StartTimestamp desc limit 10)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfMinRgnLength = CursorUtil.getColumnIndexOrThrow(_cursor, "minRgnLength");
      final int _cursorIndexOfMaxRgnLength = CursorUtil.getColumnIndexOrThrow(_cursor, "maxRgnLength");
      final int _cursorIndexOfAvgRgnLength = CursorUtil.getColumnIndexOrThrow(_cursor, "avgRgnLength");
      final TripTotals _result;
      if(_cursor.moveToFirst()) {
        _result = new TripTotals();
        // Min and max are read as long and the average as float, and the -1 sentinels pass through
        // unchanged.
        _result.minLength = _cursor.getLong(_cursorIndexOfMinRgnLength);
        _result.maxLength = _cursor.getLong(_cursorIndexOfMaxRgnLength);
        _result.avgLength = _cursor.getFloat(_cursorIndexOfAvgRgnLength);
      } else {
        // The aggregate always yields one row, so an empty table gives a TripTotals holding -1
        // values rather than null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public float getKmBetweenRegenerations() {
    // For each row A with rgnStartKM > 0, B is the row with the smallest later startTimestamp that
    // also has rgnStartKM > 0. Each pair gives B.rgnStartKM − A.rgnStartKM, the 10 pairs with the
    // largest A.rgnStartKM are averaged, and the result is -1 with fewer than two qualifying rows.
    // Example: values 1000, 1300, 1550 in time order give 300 and 250, averaging 275. The newest
    // row has no B and adds nothing.
    final String _sql = "SELECT IFNULL(AVG(rgnDistanceValue),-1) as rgnDistance FROM (SELECT A.startTimestamp, A.rgnStartKM, (B.rgnStartKM - A.rgnStartKM) AS rgnDistanceValue FROM Trip A CROSS JOIN Trip B WHERE A.rgnStartKM>0 AND B.rgnStartKM>0 AND B.startTimestamp IN (SELECT MIN(C.startTimestamp) FROM Trip C WHERE C.startTimestamp > A.startTimestamp AND C.rgnStartKM>0) ORDER BY A.rgnStartKM DESC LIMIT 10)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final float _result;
      if(_cursor.moveToFirst()) {
        // IFNULL has already replaced an empty average with -1, and the one aggregate row is
        // always present, so the 0.0 fallback below is not what callers see for "no data".
        _result = _cursor.getFloat(0);
      } else {
        _result = 0.0f;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<Long> getCurrentCarKmLive() {
    // MAX over endKM, the column holding each trip's endTimestamp field. COALESCE makes an empty
    // table yield 0, so observers get 0 rather than null.
    final String _sql = "SELECT COALESCE(MAX(endKM),0) FROM Trip";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The result is boxed as Long because that is the type this LiveData carries.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Trip"}, false, new Callable<Long>() {
      @Override
      public Long call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          if(_cursor.moveToFirst()) {
            final Long _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public long getLastTripId() {
    // Returns the largest startTimestamp column value, which is the largest stored tripId, or 0
    // for an empty table. This is the same column getFirstTripTimestamp takes the minimum of.
    final String _sql = "SELECT COALESCE(MAX(startTimestamp),0) FROM Trip";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Trip2 getLatestTrip() {
    // Same SQL as getCurrentTripLive, run once on the calling thread, which must not be inside a
    // suspending transaction.
    final String _sql = "SELECT * FROM Trip WHERE endKM>0 ORDER BY startTimestamp DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfStartTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "startTimestamp");
      final int _cursorIndexOfStartKm = CursorUtil.getColumnIndexOrThrow(_cursor, "startKM");
      final int _cursorIndexOfEndTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "endTimestamp");
      final int _cursorIndexOfEndKm = CursorUtil.getColumnIndexOrThrow(_cursor, "endKM");
      final int _cursorIndexOfStartPlace = CursorUtil.getColumnIndexOrThrow(_cursor, "startLocationAddress");
      final int _cursorIndexOfEndPlace = CursorUtil.getColumnIndexOrThrow(_cursor, "startLocationLocality");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "endLocationAddress");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "endLocationLocality");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "encoeddMap");
      final int _cursorIndexOfAverageSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "avgConsumption");
      final int _cursorIndexOfMaxSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "avgSpeed");
      final int _cursorIndexOfDurationMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "idleTime");
      final int _cursorIndexOfScore = CursorUtil.getColumnIndexOrThrow(_cursor, "driveQuality");
      final int _cursorIndexOfBrakeCount = CursorUtil.getColumnIndexOrThrow(_cursor, "rgnLenghtKM");
      final int _cursorIndexOfAccelerationCount = CursorUtil.getColumnIndexOrThrow(_cursor, "hardBrakesCount");
      final int _cursorIndexOfTurnCount = CursorUtil.getColumnIndexOrThrow(_cursor, "hardAccelsCount");
      final int _cursorIndexOfRouteName = CursorUtil.getColumnIndexOrThrow(_cursor, "encodedLocationHistory");
      final int _cursorIndexOfVehicle = CursorUtil.getColumnIndexOrThrow(_cursor, "speedHistory");
      final int _cursorIndexOfDriver = CursorUtil.getColumnIndexOrThrow(_cursor, "consumptionHistory");
      final int _cursorIndexOfRgnStartKm = CursorUtil.getColumnIndexOrThrow(_cursor, "rgnStartKM");
      final int _cursorIndexOfBrakeScore = CursorUtil.getColumnIndexOrThrow(_cursor, "startLatitude");
      final int _cursorIndexOfAccelerationScore = CursorUtil.getColumnIndexOrThrow(_cursor, "startLongitude");
      final int _cursorIndexOfTurnScore = CursorUtil.getColumnIndexOrThrow(_cursor, "endLatitude");
      final int _cursorIndexOfSpeedScore = CursorUtil.getColumnIndexOrThrow(_cursor, "endLongitude");
      final int _cursorIndexOfFuelScore = CursorUtil.getColumnIndexOrThrow(_cursor, "estimatedCost");
      final int _cursorIndexOfOverallScore = CursorUtil.getColumnIndexOrThrow(_cursor, "totalFuelUsage");
      final Trip2 _result;
      if(_cursor.moveToFirst()) {
        _result = new Trip2();
        _result.tripId = _cursor.getLong(_cursorIndexOfStartTimestamp);
        _result.startTimestamp = _cursor.getLong(_cursorIndexOfStartKm);
        _result.startKm = _cursor.getLong(_cursorIndexOfEndTimestamp);
        _result.endTimestamp = _cursor.getLong(_cursorIndexOfEndKm);
        _result.startPlace = _cursor.getString(_cursorIndexOfStartPlace);
        _result.endPlace = _cursor.getString(_cursorIndexOfEndPlace);
        _result.notes = _cursor.getString(_cursorIndexOfNotes);
        _result.label = _cursor.getString(_cursorIndexOfLabel);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.averageSpeed = _cursor.getFloat(_cursorIndexOfAverageSpeed);
        _result.maxSpeed = _cursor.getFloat(_cursorIndexOfMaxSpeed);
        _result.durationMillis = _cursor.getLong(_cursorIndexOfDurationMillis);
        _result.score = _cursor.getInt(_cursorIndexOfScore);
        _result.brakeCount = _cursor.getLong(_cursorIndexOfBrakeCount);
        _result.accelerationCount = _cursor.getLong(_cursorIndexOfAccelerationCount);
        _result.turnCount = _cursor.getLong(_cursorIndexOfTurnCount);
        _result.routeName = _cursor.getString(_cursorIndexOfRouteName);
        _result.vehicle = _cursor.getString(_cursorIndexOfVehicle);
        _result.driver = _cursor.getString(_cursorIndexOfDriver);
        _result.endKm = _cursor.getLong(_cursorIndexOfRgnStartKm);
        _result.brakeScore = _cursor.getFloat(_cursorIndexOfBrakeScore);
        _result.accelerationScore = _cursor.getFloat(_cursorIndexOfAccelerationScore);
        _result.turnScore = _cursor.getFloat(_cursorIndexOfTurnScore);
        _result.speedScore = _cursor.getFloat(_cursorIndexOfSpeedScore);
        _result.fuelScore = _cursor.getFloat(_cursorIndexOfFuelScore);
        _result.overallScore = _cursor.getFloat(_cursorIndexOfOverallScore);
      } else {
        // Returned when no row has endKM > 0, so callers must handle null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Trip2>> getAllTripsLive() {
    // Returns all rows, newest startTimestamp first; with no LIMIT, each re-run reads the whole
    // table.
    final String _sql = "SELECT * FROM Trip ORDER BY startTimestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"Trip"}, false, new Callable<List<Trip2>>() {
      @Override
      public List<Trip2> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStartTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "startTimestamp");
          final int _cursorIndexOfStartKm = CursorUtil.getColumnIndexOrThrow(_cursor, "startKM");
          final int _cursorIndexOfEndTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "endTimestamp");
          final int _cursorIndexOfEndKm = CursorUtil.getColumnIndexOrThrow(_cursor, "endKM");
          final int _cursorIndexOfStartPlace = CursorUtil.getColumnIndexOrThrow(_cursor, "startLocationAddress");
          final int _cursorIndexOfEndPlace = CursorUtil.getColumnIndexOrThrow(_cursor, "startLocationLocality");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "endLocationAddress");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "endLocationLocality");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "encoeddMap");
          final int _cursorIndexOfAverageSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "avgConsumption");
          final int _cursorIndexOfMaxSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "avgSpeed");
          final int _cursorIndexOfDurationMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "idleTime");
          final int _cursorIndexOfScore = CursorUtil.getColumnIndexOrThrow(_cursor, "driveQuality");
          final int _cursorIndexOfBrakeCount = CursorUtil.getColumnIndexOrThrow(_cursor, "rgnLenghtKM");
          final int _cursorIndexOfAccelerationCount = CursorUtil.getColumnIndexOrThrow(_cursor, "hardBrakesCount");
          final int _cursorIndexOfTurnCount = CursorUtil.getColumnIndexOrThrow(_cursor, "hardAccelsCount");
          final int _cursorIndexOfRouteName = CursorUtil.getColumnIndexOrThrow(_cursor, "encodedLocationHistory");
          final int _cursorIndexOfVehicle = CursorUtil.getColumnIndexOrThrow(_cursor, "speedHistory");
          final int _cursorIndexOfDriver = CursorUtil.getColumnIndexOrThrow(_cursor, "consumptionHistory");
          final int _cursorIndexOfRgnStartKm = CursorUtil.getColumnIndexOrThrow(_cursor, "rgnStartKM");
          final int _cursorIndexOfBrakeScore = CursorUtil.getColumnIndexOrThrow(_cursor, "startLatitude");
          final int _cursorIndexOfAccelerationScore = CursorUtil.getColumnIndexOrThrow(_cursor, "startLongitude");
          final int _cursorIndexOfTurnScore = CursorUtil.getColumnIndexOrThrow(_cursor, "endLatitude");
          final int _cursorIndexOfSpeedScore = CursorUtil.getColumnIndexOrThrow(_cursor, "endLongitude");
          final int _cursorIndexOfFuelScore = CursorUtil.getColumnIndexOrThrow(_cursor, "estimatedCost");
          final int _cursorIndexOfOverallScore = CursorUtil.getColumnIndexOrThrow(_cursor, "totalFuelUsage");
          // The list is presized to the cursor's row count, and the loop keeps the ORDER BY order.
          // An empty table yields an empty list, never null.
          final List<Trip2> _result = new ArrayList<Trip2>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Trip2 _item;
            _item = new Trip2();
            _item.tripId = _cursor.getLong(_cursorIndexOfStartTimestamp);
            _item.startTimestamp = _cursor.getLong(_cursorIndexOfStartKm);
            _item.startKm = _cursor.getLong(_cursorIndexOfEndTimestamp);
            _item.endTimestamp = _cursor.getLong(_cursorIndexOfEndKm);
            _item.startPlace = _cursor.getString(_cursorIndexOfStartPlace);
            _item.endPlace = _cursor.getString(_cursorIndexOfEndPlace);
            _item.notes = _cursor.getString(_cursorIndexOfNotes);
            _item.label = _cursor.getString(_cursorIndexOfLabel);
            _item.name = _cursor.getString(_cursorIndexOfName);
            _item.averageSpeed = _cursor.getFloat(_cursorIndexOfAverageSpeed);
            _item.maxSpeed = _cursor.getFloat(_cursorIndexOfMaxSpeed);
            _item.durationMillis = _cursor.getLong(_cursorIndexOfDurationMillis);
            _item.score = _cursor.getInt(_cursorIndexOfScore);
            _item.brakeCount = _cursor.getLong(_cursorIndexOfBrakeCount);
            _item.accelerationCount = _cursor.getLong(_cursorIndexOfAccelerationCount);
            _item.turnCount = _cursor.getLong(_cursorIndexOfTurnCount);
            _item.routeName = _cursor.getString(_cursorIndexOfRouteName);
            _item.vehicle = _cursor.getString(_cursorIndexOfVehicle);
            _item.driver = _cursor.getString(_cursorIndexOfDriver);
            _item.endKm = _cursor.getLong(_cursorIndexOfRgnStartKm);
            _item.brakeScore = _cursor.getFloat(_cursorIndexOfBrakeScore);
            _item.accelerationScore = _cursor.getFloat(_cursorIndexOfAccelerationScore);
            _item.turnScore = _cursor.getFloat(_cursorIndexOfTurnScore);
            _item.speedScore = _cursor.getFloat(_cursorIndexOfSpeedScore);
            _item.fuelScore = _cursor.getFloat(_cursorIndexOfFuelScore);
            _item.overallScore = _cursor.getFloat(_cursorIndexOfOverallScore);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public int getLastRegenerationInterrupted() {
    // Picks the newest row with positive rgnStartKM and startKM. It returns 1 when
    // rgnStartKM+rgnLenghtKM reaches or passes endKM and 0 otherwise; for example, 140+20 = 160 ≥
    // 150 gives 1. COALESCE turns a NULL comparison into 0.
    final String _sql = "SELECT COALESCE(((rgnStartKM+rgnLenghtKM)>=endKM),0) AS interrupted FROM Trip WHERE (rgnStartKM > 0) AND (startKM > 0) ORDER BY startTimestamp DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        // Unlike the plain aggregates, this query can return no row at all, and then the method
        // reports 0.
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void delete(Trip2 trip) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle() binds tripId into the startTimestamp condition and runs the DELETE inside the
      // open transaction.
      __deletionAdapterOfTrip2.handle(trip);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public TripStats getTripStats(long dateRange) {
    // Only rows since dateRange with startKM above -1 and endKM above startKM count. Example: two
    // rows with endKM−startKM of 12 and 30 give totalDistance 42 and avgTripDistance 21. The time
    // columns are summed and averaged the same way.
    final String _sql = "SELECT min(startTimestamp) as minTimestamp, sum(endKM-startKM) as totalDistance, sum(endTimestamp-startTimestamp) as totalTime, avg(endKM-startKM) as avgTripDistance,avg(endTimestamp-startTimestamp) as avgTripTime, avg(avgConsumption) as avgTripConsumption FROM Trip WHERE (startTimestamp >= ?) AND (startKM > -1) AND (endKM > startKM)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The bound value is an inclusive lower limit on the startTimestamp column, so it must be in
    // that column's units.
    _statement.bindLong(_argIndex, dateRange);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfMinTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "minTimestamp");
      final int _cursorIndexOfTotalDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "totalDistance");
      final int _cursorIndexOfTotalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "totalTime");
      final int _cursorIndexOfAvgTripDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "avgTripDistance");
      final int _cursorIndexOfAvgTripTime = CursorUtil.getColumnIndexOrThrow(_cursor, "avgTripTime");
      final int _cursorIndexOfAvgTripConsumption = CursorUtil.getColumnIndexOrThrow(_cursor, "avgTripConsumption");
      final TripStats _result;
      // The aggregate always returns one row. When nothing matches, every column is NULL, and the
      // cursor turns those into a TripStats of zeros rather than a null result.
      if(_cursor.moveToFirst()) {
        _result = new TripStats();
        _result.startTime = _cursor.getLong(_cursorIndexOfMinTimestamp);
        _result.distance = _cursor.getLong(_cursorIndexOfTotalDistance);
        _result.duration = _cursor.getLong(_cursorIndexOfTotalTime);
        _result.avgTripLength = _cursor.getFloat(_cursorIndexOfAvgTripDistance);
        _result.avgTripTime = _cursor.getFloat(_cursorIndexOfAvgTripTime);
        _result.consumption = _cursor.getFloat(_cursorIndexOfAvgTripConsumption);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getInterruptedRegenerationsSince(long dateRange) {
    // This uses the same sum-versus-endKM test as getLastRegenerationInterrupted. It is the
    // complement of the strict < test in getRegenerationStats. COUNT always returns one row, so an empty
    // match gives 0.
    final String _sql = "SELECT COUNT(*) FROM Trip WHERE ((rgnStartKM + rgnLenghtKM) >= endKM) AND (startKM > -1) AND (startTimestamp>=?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bound as an inclusive lower limit on startTimestamp, the same rule getTripStats uses.
    _statement.bindLong(_argIndex, dateRange);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Trip2 getTrip(long start) {
    // This is an exact match on the startTimestamp column, which insert() fills from tripId, so
    // start should be a tripId value.
    final String _sql = "SELECT * FROM Trip WHERE startTimestamp=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, start);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfStartTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "startTimestamp");
      final int _cursorIndexOfStartKm = CursorUtil.getColumnIndexOrThrow(_cursor, "startKM");
      final int _cursorIndexOfEndTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "endTimestamp");
      final int _cursorIndexOfEndKm = CursorUtil.getColumnIndexOrThrow(_cursor, "endKM");
      final int _cursorIndexOfStartPlace = CursorUtil.getColumnIndexOrThrow(_cursor, "startLocationAddress");
      final int _cursorIndexOfEndPlace = CursorUtil.getColumnIndexOrThrow(_cursor, "startLocationLocality");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "endLocationAddress");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "endLocationLocality");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "encoeddMap");
      final int _cursorIndexOfAverageSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "avgConsumption");
      final int _cursorIndexOfMaxSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "avgSpeed");
      final int _cursorIndexOfDurationMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "idleTime");
      final int _cursorIndexOfScore = CursorUtil.getColumnIndexOrThrow(_cursor, "driveQuality");
      final int _cursorIndexOfBrakeCount = CursorUtil.getColumnIndexOrThrow(_cursor, "rgnLenghtKM");
      final int _cursorIndexOfAccelerationCount = CursorUtil.getColumnIndexOrThrow(_cursor, "hardBrakesCount");
      final int _cursorIndexOfTurnCount = CursorUtil.getColumnIndexOrThrow(_cursor, "hardAccelsCount");
      final int _cursorIndexOfRouteName = CursorUtil.getColumnIndexOrThrow(_cursor, "encodedLocationHistory");
      final int _cursorIndexOfVehicle = CursorUtil.getColumnIndexOrThrow(_cursor, "speedHistory");
      final int _cursorIndexOfDriver = CursorUtil.getColumnIndexOrThrow(_cursor, "consumptionHistory");
      final int _cursorIndexOfRgnStartKm = CursorUtil.getColumnIndexOrThrow(_cursor, "rgnStartKM");
      final int _cursorIndexOfBrakeScore = CursorUtil.getColumnIndexOrThrow(_cursor, "startLatitude");
      final int _cursorIndexOfAccelerationScore = CursorUtil.getColumnIndexOrThrow(_cursor, "startLongitude");
      final int _cursorIndexOfTurnScore = CursorUtil.getColumnIndexOrThrow(_cursor, "endLatitude");
      final int _cursorIndexOfSpeedScore = CursorUtil.getColumnIndexOrThrow(_cursor, "endLongitude");
      final int _cursorIndexOfFuelScore = CursorUtil.getColumnIndexOrThrow(_cursor, "estimatedCost");
      final int _cursorIndexOfOverallScore = CursorUtil.getColumnIndexOrThrow(_cursor, "totalFuelUsage");
      final Trip2 _result;
      // Only the first returned row is used. If several rows share the value, which one comes
      // first is not fixed by this SQL.
      if(_cursor.moveToFirst()) {
        _result = new Trip2();
        _result.tripId = _cursor.getLong(_cursorIndexOfStartTimestamp);
        _result.startTimestamp = _cursor.getLong(_cursorIndexOfStartKm);
        _result.startKm = _cursor.getLong(_cursorIndexOfEndTimestamp);
        _result.endTimestamp = _cursor.getLong(_cursorIndexOfEndKm);
        _result.startPlace = _cursor.getString(_cursorIndexOfStartPlace);
        _result.endPlace = _cursor.getString(_cursorIndexOfEndPlace);
        _result.notes = _cursor.getString(_cursorIndexOfNotes);
        _result.label = _cursor.getString(_cursorIndexOfLabel);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.averageSpeed = _cursor.getFloat(_cursorIndexOfAverageSpeed);
        _result.maxSpeed = _cursor.getFloat(_cursorIndexOfMaxSpeed);
        _result.durationMillis = _cursor.getLong(_cursorIndexOfDurationMillis);
        _result.score = _cursor.getInt(_cursorIndexOfScore);
        _result.brakeCount = _cursor.getLong(_cursorIndexOfBrakeCount);
        _result.accelerationCount = _cursor.getLong(_cursorIndexOfAccelerationCount);
        _result.turnCount = _cursor.getLong(_cursorIndexOfTurnCount);
        _result.routeName = _cursor.getString(_cursorIndexOfRouteName);
        _result.vehicle = _cursor.getString(_cursorIndexOfVehicle);
        _result.driver = _cursor.getString(_cursorIndexOfDriver);
        _result.endKm = _cursor.getLong(_cursorIndexOfRgnStartKm);
        _result.brakeScore = _cursor.getFloat(_cursorIndexOfBrakeScore);
        _result.accelerationScore = _cursor.getFloat(_cursorIndexOfAccelerationScore);
        _result.turnScore = _cursor.getFloat(_cursorIndexOfTurnScore);
        _result.speedScore = _cursor.getFloat(_cursorIndexOfSpeedScore);
        _result.fuelScore = _cursor.getFloat(_cursorIndexOfFuelScore);
        _result.overallScore = _cursor.getFloat(_cursorIndexOfOverallScore);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken before beginTransaction() and handed back in finally after endTransaction(), so it is
    // returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete removes every row. Once the transaction commits, the invalidation
      // tracker makes every live query in this class re-run and see the empty table.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<TripName> getLikelyDestinations(long toleranceMinutes) {
    // A trip counts only when its start minute-of-day lies within the tolerance of the current
    // minute and its weekday class matches today's. Both days must be weekdays (%w 1–5, Monday to
    // Friday) or both weekend days (0 or 6). The difference does not wrap at midnight: minute 5
    // against minute 1435 gives −1430. Rows whose locality is NULL or empty are excluded.
    // Destinations come out grouped and most frequent first.
    final String _sql = "SELECT endLocationLocality, count(endLocationLocality) AS bestTrip FROM ( SELECT endLocationLocality, (startTimestamp / (1000 * 60) ) % 1440 AS dayTime, (strftime('%s', 'now') / 60) % 1440 AS curTime, CAST (strftime('%w', datetime(startTimestamp / 1000, 'unixepoch', 'localtime') ) AS INTEGER) AS weekDay, CAST (strftime('%w', 'now', 'localtime') AS INTEGER) AS curDay, ( (startTimestamp / (1000 * 60) ) % 1440) - ( (strftime('%s', 'now') / 60) % 1440) as diffTime FROM Trip WHERE (length(endLocationLocality) > 0) AND (abs(diffTime) <= ?) AND ( ( (weekDay BETWEEN 1 AND 5) AND (curDay BETWEEN 1 AND 5) ) OR ( ( (weekDay = 0) OR (weekDay = 6) ) AND ( (curDay = 0) OR (curDay = 6) ) ) ) ) GROUP BY endLocationLocality ORDER BY bestTrip DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // toleranceMinutes is a tolerance in minutes around the current minute-of-day. Trip minute-of-day is
    // startTimestamp / 60000 % 1440. For example, 90,000,000 ms gives 1500 % 1440 = 60. Both
    // minute values come from epoch time without 'localtime', while weekDay and curDay use local
    // time.
    int _argIndex = 1;
    _statement.bindLong(_argIndex, toleranceMinutes);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEndLocationLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "endLocationLocality");
      final int _cursorIndexOfBestTrip = CursorUtil.getColumnIndexOrThrow(_cursor, "bestTrip");
      // The list keeps the ORDER BY order, so the most common destination comes first; an empty
      // match gives an empty list.
      final List<TripName> _result = new ArrayList<TripName>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TripName _item;
        _item = new TripName();
        _item.name = _cursor.getString(_cursorIndexOfEndLocationLocality);
        // the count column is read but not kept
        _cursor.getInt(_cursorIndexOfBestTrip);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public float getFuelUsedSinceKm(long km) {
    // Sums totalFuelUsage, the column holding overallScore, over rows whose StartKM column is at
    // least km. Example: matching values 3.5 and 4.0 give 7.5. With no match, COALESCE returns 0.
    final String _sql = "SELECT COALESCE(SUM(totalFuelUsage),0) from Trip where StartKM >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // km is an inclusive lower limit on startKM, the column that holds each trip's startTimestamp
    // field.
    _statement.bindLong(_argIndex, km);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final float _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getFloat(0);
      } else {
        _result = 0.0f;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteById(long start) {
    __db.assertNotSuspendingTransaction();
    // start is bound before beginTransaction(). The WHERE matches the delete adapter's startTimestamp condition.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, start);
    __db.beginTransaction();
    try {
      // Deletes every row with that startTimestamp. Matching no row is not an error, and the
      // transaction still commits.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public long[] getLastTripIds(int tripCount) {
    // Returns at most tripCount startTimestamp values, newest first. In SQLite a negative LIMIT
    // means no limit, so passing a negative count returns every row.
    final String _sql = "SELECT startTimestamp FROM Trip ORDER BY startTimestamp DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, tripCount);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The array is sized from the row count, so its length is the number of rows found. For
      // example, tripCount 3 on a two-row table gives an array of length 2, and tripCount 0 gives
      // an empty array.
      final long[] _result = new long[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final long _item;
        _item = _cursor.getLong(0);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<TripSummary> getTopPlaces(int topN, long since) {
    // Each trip adds its start locality and its end locality as separate entries, and UNION ALL
    // keeps duplicates. Example: trips A→B, B→A and B→C count B 3, A 2, C 1; with topN 2 the
    // result is B then A. Order among tied counts is not fixed.
    final String _sql = "SELECT Location, count( * ) AS Count FROM (SELECT startLocationLocality AS Location FROM Trip WHERE ((length(startLocationLocality)>0) AND (startTimestamp>=?)) UNION ALL SELECT endLocationLocality AS Location FROM Trip WHERE ((length(endLocationLocality)>0)) AND (startTimestamp>=?)) GROUP BY Location ORDER BY Count DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // Each UNION branch has its own placeholder, so since is bound twice, at positions 1 and 2,
    // and topN goes to position 3 for the LIMIT.
    _statement.bindLong(_argIndex, since);
    _argIndex = 2;
    _statement.bindLong(_argIndex, since);
    _argIndex = 3;
    _statement.bindLong(_argIndex, topN);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "Location");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "Count");
      final List<TripSummary> _result = new ArrayList<TripSummary>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TripSummary _item;
        _item = new TripSummary();
        _item.place = _cursor.getString(_cursorIndexOfLocation);
        // count is the number of start-or-end appearances in the window, not the number of
        // distinct trips.
        _item.count = _cursor.getInt(_cursorIndexOfCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long getCurrentCarKm() {
    // This is the same query as getCurrentCarKmLive, run once.
    final String _sql = "SELECT COALESCE(MAX(endKM),0) FROM Trip";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if(_cursor.moveToFirst()) {
        // COALESCE has already turned an empty table into 0, so this reads 0 when no trips exist.
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
