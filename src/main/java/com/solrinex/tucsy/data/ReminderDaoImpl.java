/*
 * Implements ReminderDao against a RoomDatabase, mapping each Reminder table column to the
 * matching Reminder field. Writes go through four pre-built statements: an insertion adapter, a
 * deletion adapter keyed on id, and shared statements for delete by id and delete all. Each write
 * runs inside its own transaction. Reads take a pooled RoomSQLiteQuery, walk the cursor by column
 * name, and close the cursor and release the query in finally. getAllLive instead keeps its query
 * alive and reruns it whenever the Reminder table changes.
 */
package com.solrinex.tucsy.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ReminderDaoImpl implements ReminderDao {
  // Database that owns the transactions, statement pool and invalidation tracker shared by all
  // methods.
  private final androidx.room.RoomDatabase __db;

  private final androidx.room.EntityInsertionAdapter<Reminder> __insertionAdapterOfReminder;

  private final androidx.room.EntityDeletionOrUpdateAdapter<Reminder> __deletionAdapterOfReminder;

  private final androidx.room.SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final androidx.room.SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ReminderDaoImpl(androidx.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReminder = new androidx.room.EntityInsertionAdapter<Reminder>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so a new Reminder with the default id 0 gets a
        // fresh id from SQLite. A nonzero id replaces the existing row; e.g. re-inserting id 7
        // overwrites row 7.
        return "INSERT OR REPLACE INTO `Reminder` (`id`,`insert_timestamp`,`insert_km`,`expire_timestamp`,`expire_km`,`text`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Reminder value) {
        // Placeholder numbers must follow the column order in the query above.
        stmt.bindLong(1, value.reminderId);
        stmt.bindLong(2, value.insertTimestamp);
        stmt.bindLong(3, value.insertKm);
        stmt.bindLong(4, value.expireTimestamp);
        stmt.bindLong(5, value.expireKm);
        // text is the only reference-typed column and is bound as NULL when absent.
        if (value.text == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.text);
        }
      }
    };
    // Matches only on id, so the other fields of the passed Reminder are ignored.
    this.__deletionAdapterOfReminder = new androidx.room.EntityDeletionOrUpdateAdapter<Reminder>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Reminder` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Reminder value) {
        stmt.bindLong(1, value.reminderId);
      }
    };
    this.__preparedStmtOfDeleteById = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Reminder WHERE id=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Reminder";
        return _query;
      }
    };
  }

  @Override
  public void insert(Reminder reminder) {
    __db.assertNotSuspendingTransaction();
    // The explicit transaction makes the insert atomic, and its end notifies Reminder observers.
    __db.beginTransaction();
    try {
      __insertionAdapterOfReminder.insert(reminder);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Reminder reminder) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the id and runs the delete. A reminder whose id matches no row deletes
      // nothing.
      __deletionAdapterOfReminder.handle(reminder);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(long reminderId) {
    __db.assertNotSuspendingTransaction();
    // The id is bound before the transaction begins. Releasing in finally returns the shared
    // statement even when execution fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    _stmt.bindLong(1, reminderId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Same acquire, transaction and release pattern as deleteById, with nothing to bind.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<Reminder>> getAllLive() {
    // Newest reminders first by insert_timestamp.
    final String _sql = "SELECT * FROM Reminder ORDER BY insert_timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Observes the Reminder table. After each change to it the callable runs again off the main
    // thread, and the new list goes to active observers.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Reminder"}, false, new Callable<List<Reminder>>() {
      @Override
      public List<Reminder> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indices are looked up by name, so column order does not matter; a missing column
          // throws.
          final int _cursorIndexOfReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInsertTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "insert_timestamp");
          final int _cursorIndexOfInsertKm = CursorUtil.getColumnIndexOrThrow(_cursor, "insert_km");
          final int _cursorIndexOfExpireTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "expire_timestamp");
          final int _cursorIndexOfExpireKm = CursorUtil.getColumnIndexOrThrow(_cursor, "expire_km");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          // Presized to the cursor count. An empty table yields an empty list.
          final List<Reminder> _result = new ArrayList<Reminder>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Reminder _item;
            _item = new Reminder();
            _item.reminderId = _cursor.getLong(_cursorIndexOfReminderId);
            _item.insertTimestamp = _cursor.getLong(_cursorIndexOfInsertTimestamp);
            _item.insertKm = _cursor.getLong(_cursorIndexOfInsertKm);
            _item.expireTimestamp = _cursor.getLong(_cursorIndexOfExpireTimestamp);
            _item.expireKm = _cursor.getLong(_cursorIndexOfExpireKm);
            _item.text = _cursor.getString(_cursorIndexOfText);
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
  public Reminder getReminder(long reminderId) {
    final String _sql = "SELECT * FROM Reminder WHERE id=?";
    // Pooled query with one argument slot, filled at index 1 because SQLite arguments are 1-based.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, reminderId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfInsertTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "insert_timestamp");
      final int _cursorIndexOfInsertKm = CursorUtil.getColumnIndexOrThrow(_cursor, "insert_km");
      final int _cursorIndexOfExpireTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "expire_timestamp");
      final int _cursorIndexOfExpireKm = CursorUtil.getColumnIndexOrThrow(_cursor, "expire_km");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final Reminder _result;
      // id is the primary key, so at most one row comes back. None gives null, which callers must
      // handle.
      if(_cursor.moveToFirst()) {
        _result = new Reminder();
        _result.reminderId = _cursor.getLong(_cursorIndexOfReminderId);
        _result.insertTimestamp = _cursor.getLong(_cursorIndexOfInsertTimestamp);
        _result.insertKm = _cursor.getLong(_cursorIndexOfInsertKm);
        _result.expireTimestamp = _cursor.getLong(_cursorIndexOfExpireTimestamp);
        _result.expireKm = _cursor.getLong(_cursorIndexOfExpireKm);
        _result.text = _cursor.getString(_cursorIndexOfText);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed before the query goes back to the pool.
      _statement.release();
    }
  }

  @Override
  public Reminder[] getAll() {
    final String _sql = "SELECT * FROM Reminder";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfInsertTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "insert_timestamp");
      final int _cursorIndexOfInsertKm = CursorUtil.getColumnIndexOrThrow(_cursor, "insert_km");
      final int _cursorIndexOfExpireTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "expire_timestamp");
      final int _cursorIndexOfExpireKm = CursorUtil.getColumnIndexOrThrow(_cursor, "expire_km");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      // The array is sized from the count and filled in cursor order. With no ORDER BY, the order
      // is whatever SQLite returns.
      final Reminder[] _result = new Reminder[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final Reminder _item;
        _item = new Reminder();
        _item.reminderId = _cursor.getLong(_cursorIndexOfReminderId);
        _item.insertTimestamp = _cursor.getLong(_cursorIndexOfInsertTimestamp);
        _item.insertKm = _cursor.getLong(_cursorIndexOfInsertKm);
        _item.expireTimestamp = _cursor.getLong(_cursorIndexOfExpireTimestamp);
        _item.expireKm = _cursor.getLong(_cursorIndexOfExpireKm);
        _item.text = _cursor.getString(_cursorIndexOfText);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
