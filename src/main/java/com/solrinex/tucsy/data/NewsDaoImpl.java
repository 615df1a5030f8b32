/*
 * Room-style data access for the NewsInfo table, storing MediaInfo objects. The constructor builds
 * reusable statements bound to one RoomDatabase. Each write method wraps its statement in a
 * transaction and hands pooled statements back in a finally block. getAllLive returns LiveData
 * that reruns its query whenever NewsInfo is invalidated, so inserts and deletes made here reach
 * its observers. Columns map to fields as follows: uri, timestamp, title, description and source
 * go to keyName, insertTimestamp, artist, title and album.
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
public final class NewsDaoImpl implements MediaInfoStore {
  // Database that owns the transactions, the statement pool and the invalidation tracker used by
  // every method.
  private final androidx.room.RoomDatabase __db;

  // Reused for each insert; it binds one MediaInfo into the five placeholders.
  private final androidx.room.EntityInsertionAdapter<MediaInfo> __insertionAdapterOfMediaInfo;

  private final androidx.room.SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final androidx.room.SharedSQLiteStatement __preparedStmtOfDeleteByKey;

  public NewsDaoImpl(androidx.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMediaInfo = new androidx.room.EntityInsertionAdapter<MediaInfo>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a row that conflicts on a unique key is deleted and the new one
        // written, so inserting an existing key again updates it.
        return "INSERT OR REPLACE INTO `NewsInfo` (`uri`,`timestamp`,`title`,`description`,`source`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MediaInfo value) {
        // Each nullable string is bound as SQL NULL when it is null. Placeholder numbers follow
        // the column list in createQuery, so changing one means changing the other.
        if (value.keyName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.keyName);
        }
        stmt.bindLong(2, value.insertTimestamp);
        if (value.artist == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.artist);
        }
        if (value.title == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.title);
        }
        if (value.album == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.album);
        }
      }
    };
    // statement for deleting entries older than a timestamp; created but never stored
    new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM NewsInfo WHERE (timestamp<?)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM NewsInfo";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByKey = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM NewsInfo WHERE uri=?";
        return _query;
      }
    };
  }

  @Override
  public void insert(MediaInfo mediaInfo) {
    // Room throws if this is called inside a suspending transaction. The explicit transaction
    // makes the insert atomic, and its end lets the invalidation tracker notify NewsInfo
    // observers.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMediaInfo.insert(mediaInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement. Releasing it in finally returns it even
    // when the delete throws.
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
  public void deleteByKey(String uri) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByKey.acquire();
    // A null uri binds NULL, and uri=NULL is never true in SQL, so no row is deleted in that case.
    if (uri == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, uri);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByKey.release(_stmt);
    }
  }

  @Override
  public LiveData<List<MediaInfo>> getAllLive() {
    // Newest rows first by timestamp.
    final String _sql = "SELECT * FROM NewsInfo ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means the query runs outside a transaction. The callable reruns off the main thread
    // each time NewsInfo changes while the LiveData is observed.
    return __db.getInvalidationTracker().createLiveData(new String[]{"NewsInfo"}, false, new Callable<List<MediaInfo>>() {
      @Override
      public List<MediaInfo> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indices are looked up by name, so table column order does not matter; a missing column
          // throws.
          final int _cursorIndexOfKeyName = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
          final int _cursorIndexOfInsertTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          // Presized to the row count. An empty table yields an empty list, not null.
          final List<MediaInfo> _result = new ArrayList<MediaInfo>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MediaInfo _item;
            _item = new MediaInfo();
            _item.keyName = _cursor.getString(_cursorIndexOfKeyName);
            _item.insertTimestamp = _cursor.getLong(_cursorIndexOfInsertTimestamp);
            _item.artist = _cursor.getString(_cursorIndexOfArtist);
            _item.title = _cursor.getString(_cursorIndexOfTitle);
            _item.album = _cursor.getString(_cursorIndexOfAlbum);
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
}
