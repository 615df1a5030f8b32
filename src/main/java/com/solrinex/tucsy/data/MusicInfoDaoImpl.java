/*
 * Reads and writes MediaTrack rows in the MusicInfo table of a Room database, implementing
 * TripDao2. Writes go through statements built once in the constructor: an insert adapter that
 * replaces conflicting rows, an update adapter keyed by keyName, and shared statements for deletes
 * and single-column updates. Each write acquires its statement, binds arguments, runs it inside a
 * transaction that commits only on success, and releases the statement in finally. Reads either
 * run once on the calling thread, or are wrapped in LiveData by the invalidation tracker so the
 * query reruns after every write to MusicInfo. Every reader maps the same eleven columns by name
 * into a new MediaTrack per row.
 */
package com.solrinex.tucsy.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class MusicInfoDaoImpl implements TripDao2 {
    /**
     * Room database that every statement here is compiled against and every transaction runs on.
     */
    private final androidx.room.RoomDatabase database;
    /**
     * Writes a whole MediaTrack. INSERT OR REPLACE removes any row that conflicts on a unique
     * column and writes the new one in its place, instead of failing.
     */
    private final androidx.room.EntityInsertionAdapter<MediaTrack> insertAdapter;
    /**
     * Rewrites every column of the row whose keyName equals the track's current key.
     */
    private final androidx.room.EntityDeletionOrUpdateAdapter<MediaTrack> updateAdapter;
    /**
     * Delete-by-age statement that spares starred rows; deleteOlderThan binds its cutoff.
     */
    private final androidx.room.SharedSQLiteStatement deleteUnstarredStatement;
    private final androidx.room.SharedSQLiteStatement deleteAllStatement;
    private final androidx.room.SharedSQLiteStatement deleteByKeyStatement;
    private final androidx.room.SharedSQLiteStatement updateTimestampStatement;
    private final androidx.room.SharedSQLiteStatement updateStarredStatement;

    /**
     * Every statement is built once here and shared by all calls. Each anonymous class returns its
     * SQL text from createQuery(), and the bind positions in the adapters must follow the column order of
     * that text.
     */
    public MusicInfoDaoImpl(androidx.room.RoomDatabase father) {
        this.database = father;
        this.insertAdapter = new androidx.room.EntityInsertionAdapter<MediaTrack>(father) {
            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, MediaTrack value) {
                // bindString does not take null, so each string column is bound as SQL NULL
                // explicitly when its field is null.
                if (value.keyName == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.keyName);
                }
                // Positions 1 to 11 must follow the column list in createQuery, so position 3, for
                // example, has to be starred.
                stmt.bindLong(2, value.insertTimestamp);
                // starred is stored as given, but the queries here only test for 0 or 1, so a
                // value such as 2 lands in neither the starred nor the unstarred lists.
                stmt.bindLong(3, value.starred);
                if (value.artist == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.artist);
                }
                if (value.title == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.title);
                }
                if (value.background == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.background);
                }
                if (value.icon == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.icon);
                }
                if (value.albumArt == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.albumArt);
                }
                if (value.lyric == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.lyric);
                }
                if (value.album == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.album);
                }
                if (value.spotifyId == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.spotifyId);
                }
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `MusicInfo` (`keyName`,`insert_timestamp`,`starred`,`artist`,`title`,`background`,`icon`,`albumArt`,`lyric`,`album`,`spotify_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        this.updateAdapter = new androidx.room.EntityDeletionOrUpdateAdapter<MediaTrack>(father) {
            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, MediaTrack value) {
                if (value.keyName == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.keyName);
                }
                stmt.bindLong(2, value.insertTimestamp);
                stmt.bindLong(3, value.starred);
                if (value.artist == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.artist);
                }
                if (value.title == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.title);
                }
                if (value.background == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.background);
                }
                if (value.icon == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.icon);
                }
                if (value.albumArt == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.albumArt);
                }
                if (value.lyric == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.lyric);
                }
                if (value.album == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.album);
                }
                if (value.spotifyId == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.spotifyId);
                }
                // Position 12 fills the WHERE clause with the same key bound at position 1, so
                // keyName is rewritten to the value it already has. A null key matches no row,
                // because keyName = NULL is never true in SQL.
                if (value.keyName == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.keyName);
                }
            }

            @Override
            public String createQuery() {
                // With OR ABORT, a constraint violation throws and undoes this statement. In
                // update() that exception escapes before setTransactionSuccessful, so the whole
                // transaction rolls back.
                return "UPDATE OR ABORT `MusicInfo` SET `keyName` = ?,`insert_timestamp` = ?,`starred` = ?,`artist` = ?,`title` = ?,`background` = ?,`icon` = ?,`albumArt` = ?,`lyric` = ?,`album` = ?,`spotify_id` = ? WHERE `keyName` = ?";
            }
        };
        this.deleteUnstarredStatement = new androidx.room.SharedSQLiteStatement(father) {
            @Override
            public String createQuery() {
                // Removes only unstarred rows strictly older than the bound cutoff. With a cutoff
                // of 1000, a row at 999 goes and a row at 1000 stays, and starred rows stay at any
                // age.
                return "DELETE FROM MusicInfo WHERE (starred=0) AND (insert_timestamp<?)";
            }
        };
        this.deleteAllStatement = new androidx.room.SharedSQLiteStatement(father) {
            @Override
            public String createQuery() {
                return "DELETE FROM MusicInfo";
            }
        };
        this.deleteByKeyStatement = new androidx.room.SharedSQLiteStatement(father) {
            @Override
            public String createQuery() {
                // Matches one exact key; rows with other keys are untouched.
                return "DELETE FROM MusicInfo WHERE keyName=?";
            }
        };
        this.updateTimestampStatement = new androidx.room.SharedSQLiteStatement(father) {
            @Override
            public String createQuery() {
                // Parameter 1 is the new timestamp and parameter 2 the key, the same order in
                // which updateLastAccess binds them.
                return "UPDATE MusicInfo SET insert_timestamp=? WHERE keyName=?";
            }
        };
        this.updateStarredStatement = new androidx.room.SharedSQLiteStatement(father) {
            @Override
            public String createQuery() {
                // Same bind order as the timestamp update: the value first, then the key.
                return "UPDATE MusicInfo SET starred=? WHERE keyName=?";
            }
        };
    }

    @Override
    public void insert(MediaTrack trip) {
        // Room's guard that throws if this blocking call is made from inside a suspending
        // transaction.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.insertAdapter.insert(trip);
            // Marks the transaction to commit. If the insert throws, this line is skipped and
            // endTransaction in finally rolls the write back.
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public LiveData<List<MediaTrack>> getUnstarredLive() {
        // Acquired once per LiveData and reused on every rerun of call(), so it is released only
        // when the callable is finalized, not after each query.
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire("SELECT * FROM MusicInfo WHERE starred=0 ORDER BY insert_timestamp DESC", 0);
        // Naming MusicInfo makes the invalidation tracker rerun call() after any write to that
        // table. The false argument means the query runs without an enclosing transaction.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"MusicInfo"}, false, new Callable<List<MediaTrack>>() {
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public List<MediaTrack> call() throws Exception {
                Cursor _cursor = androidx.room.util.DBUtil.query(MusicInfoDaoImpl.this.database, _statement, false, null);
                try {
                    // Columns are looked up by name on each run, so the mapping does not depend on
                    // column order in SELECT *. A missing column throws IllegalArgumentException.
                    int _cursorIndexOfKeyName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "keyName");
                    int _cursorIndexOfInsertTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "insert_timestamp");
                    int _cursorIndexOfStarred = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "starred");
                    int _cursorIndexOfArtist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
                    int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    int _cursorIndexOfBackground = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "background");
                    int _cursorIndexOfIcon = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
                    int _cursorIndexOfAlbumArt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "albumArt");
                    int _cursorIndexOfLyric = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "lyric");
                    int _cursorIndexOfAlbum = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "album");
                    int _cursorIndexOfSpotifyId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "spotify_id");
                    // Sized to the row count. An empty result gives an empty list, never null.
                    List<MediaTrack> _result = new ArrayList<>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        MediaTrack _item;
                        _item = new MediaTrack();
                        _item.keyName = _cursor.getString(_cursorIndexOfKeyName);
                        _item.insertTimestamp = _cursor.getLong(_cursorIndexOfInsertTimestamp);
                        _item.starred = _cursor.getInt(_cursorIndexOfStarred);
                        _item.artist = _cursor.getString(_cursorIndexOfArtist);
                        _item.title = _cursor.getString(_cursorIndexOfTitle);
                        _item.background = _cursor.getString(_cursorIndexOfBackground);
                        _item.icon = _cursor.getString(_cursorIndexOfIcon);
                        _item.albumArt = _cursor.getString(_cursorIndexOfAlbumArt);
                        _item.lyric = _cursor.getString(_cursorIndexOfLyric);
                        _item.album = _cursor.getString(_cursorIndexOfAlbum);
                        _item.spotifyId = _cursor.getString(_cursorIndexOfSpotifyId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed here, because the statement must survive for the
                    // next rerun.
                    _cursor.close();
                }
            }
        });
    }

    @Override
    public MediaTrack[] getStarred() {
        // Runs once, synchronously on the calling thread, unlike the LiveData queries; that is why
        // this method has the guard below and they do not.
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire("SELECT * FROM MusicInfo WHERE starred=1 ORDER BY artist", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfKeyName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "keyName");
            int _cursorIndexOfInsertTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "insert_timestamp");
            int _cursorIndexOfStarred = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "starred");
            int _cursorIndexOfArtist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
            int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            int _cursorIndexOfBackground = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "background");
            int _cursorIndexOfIcon = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
            int _cursorIndexOfAlbumArt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "albumArt");
            int _cursorIndexOfLyric = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "lyric");
            int _cursorIndexOfAlbum = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "album");
            int _cursorIndexOfSpotifyId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "spotify_id");
            // getCount fixes the array length up front, and _index fills it in cursor order, so
            // the array follows ORDER BY artist.
            MediaTrack[] _result = new MediaTrack[_cursor.getCount()];
            int _index = 0;
            while(_cursor.moveToNext()) {
                MediaTrack _item;
                _item = new MediaTrack();
                _item.keyName = _cursor.getString(_cursorIndexOfKeyName);
                _item.insertTimestamp = _cursor.getLong(_cursorIndexOfInsertTimestamp);
                _item.starred = _cursor.getInt(_cursorIndexOfStarred);
                _item.artist = _cursor.getString(_cursorIndexOfArtist);
                _item.title = _cursor.getString(_cursorIndexOfTitle);
                _item.background = _cursor.getString(_cursorIndexOfBackground);
                _item.icon = _cursor.getString(_cursorIndexOfIcon);
                _item.albumArt = _cursor.getString(_cursorIndexOfAlbumArt);
                _item.lyric = _cursor.getString(_cursorIndexOfLyric);
                _item.album = _cursor.getString(_cursorIndexOfAlbum);
                _item.spotifyId = _cursor.getString(_cursorIndexOfSpotifyId);
                _result[_index] = _item;
                _index ++;
            }
            return _result;
        } finally {
            _cursor.close();
            // Released right after use, because this statement serves a single query.
            _statement.release();
        }
    }

    @Override
    public LiveData<List<MediaTrack>> getTripHistory() {
        // Same SQL as getStarred, but observed: the starred rows sorted by artist, rows with the
        // same artist in no set order, refreshed after each MusicInfo write.
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire("SELECT * FROM MusicInfo WHERE starred=1 ORDER BY artist", 0);
        return this.database.getInvalidationTracker().createLiveData(new String[]{"MusicInfo"}, false, new Callable<List<MediaTrack>>() {
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public List<MediaTrack> call() throws Exception {
                Cursor _cursor = androidx.room.util.DBUtil.query(MusicInfoDaoImpl.this.database, _statement, false, null);
                try {
                    int _cursorIndexOfKeyName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "keyName");
                    int _cursorIndexOfInsertTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "insert_timestamp");
                    int _cursorIndexOfStarred = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "starred");
                    int _cursorIndexOfArtist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
                    int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    int _cursorIndexOfBackground = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "background");
                    int _cursorIndexOfIcon = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
                    int _cursorIndexOfAlbumArt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "albumArt");
                    int _cursorIndexOfLyric = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "lyric");
                    int _cursorIndexOfAlbum = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "album");
                    int _cursorIndexOfSpotifyId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "spotify_id");
                    List<MediaTrack> _result = new ArrayList<>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        MediaTrack _item;
                        _item = new MediaTrack();
                        _item.keyName = _cursor.getString(_cursorIndexOfKeyName);
                        _item.insertTimestamp = _cursor.getLong(_cursorIndexOfInsertTimestamp);
                        _item.starred = _cursor.getInt(_cursorIndexOfStarred);
                        _item.artist = _cursor.getString(_cursorIndexOfArtist);
                        _item.title = _cursor.getString(_cursorIndexOfTitle);
                        _item.background = _cursor.getString(_cursorIndexOfBackground);
                        _item.icon = _cursor.getString(_cursorIndexOfIcon);
                        _item.albumArt = _cursor.getString(_cursorIndexOfAlbumArt);
                        _item.lyric = _cursor.getString(_cursorIndexOfLyric);
                        _item.album = _cursor.getString(_cursorIndexOfAlbum);
                        _item.spotifyId = _cursor.getString(_cursorIndexOfSpotifyId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    @Override
    public void update(MediaTrack trip) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // handle runs the keyed UPDATE. A track whose key is not in the table changes no row
            // and raises no error.
            this.updateAdapter.handle(trip);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void deleteByName(String keyName) {
        this.database.assertNotSuspendingTransaction();
        // SharedSQLiteStatement hands back its one compiled statement when it is free and a new
        // one otherwise, so the release in finally is what frees it for the next call.
        androidx.sqlite.db.SupportSQLiteStatement _stmt = this.deleteByKeyStatement.acquire();
        // A null key is bound as NULL, which matches no row, so nothing is deleted.
        if (keyName == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, keyName);
        }
        // Arguments are bound before the transaction opens; only the execution runs inside it.
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteByKeyStatement.release(_stmt);
        }
    }

    @Override
    public void deleteOlderThan(long insertTime) {
        this.database.assertNotSuspendingTransaction();
        androidx.sqlite.db.SupportSQLiteStatement _stmt = this.deleteUnstarredStatement.acquire();
        // The caller passes the cutoff itself. For example, a current time of 5000 and a span of
        // 2000 give 3000, which removes unstarred rows stamped before 3000.
        _stmt.bindLong(1, insertTime);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteUnstarredStatement.release(_stmt);
        }
    }

    @Override
    public void deleteAll() {
        this.database.assertNotSuspendingTransaction();
        androidx.sqlite.db.SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            // Clears the table, starred rows included, and each LiveData query above then reruns
            // and emits an empty list.
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(_stmt);
        }
    }

    @Override
    public LiveData<List<MediaTrack>> getStarredLive() {
        // Starred rows newest first, the starred counterpart of getUnstarredLive; getTripHistory
        // lists the same rows by artist instead.
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire("SELECT * FROM MusicInfo WHERE starred=1 ORDER BY insert_timestamp DESC", 0);
        return this.database.getInvalidationTracker().createLiveData(new String[]{"MusicInfo"}, false, new Callable<List<MediaTrack>>() {
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public List<MediaTrack> call() throws Exception {
                Cursor _cursor = androidx.room.util.DBUtil.query(MusicInfoDaoImpl.this.database, _statement, false, null);
                try {
                    int _cursorIndexOfKeyName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "keyName");
                    int _cursorIndexOfInsertTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "insert_timestamp");
                    int _cursorIndexOfStarred = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "starred");
                    int _cursorIndexOfArtist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
                    int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    int _cursorIndexOfBackground = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "background");
                    int _cursorIndexOfIcon = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
                    int _cursorIndexOfAlbumArt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "albumArt");
                    int _cursorIndexOfLyric = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "lyric");
                    int _cursorIndexOfAlbum = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "album");
                    int _cursorIndexOfSpotifyId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "spotify_id");
                    List<MediaTrack> _result = new ArrayList<>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        MediaTrack _item;
                        _item = new MediaTrack();
                        _item.keyName = _cursor.getString(_cursorIndexOfKeyName);
                        _item.insertTimestamp = _cursor.getLong(_cursorIndexOfInsertTimestamp);
                        _item.starred = _cursor.getInt(_cursorIndexOfStarred);
                        _item.artist = _cursor.getString(_cursorIndexOfArtist);
                        _item.title = _cursor.getString(_cursorIndexOfTitle);
                        _item.background = _cursor.getString(_cursorIndexOfBackground);
                        _item.icon = _cursor.getString(_cursorIndexOfIcon);
                        _item.albumArt = _cursor.getString(_cursorIndexOfAlbumArt);
                        _item.lyric = _cursor.getString(_cursorIndexOfLyric);
                        _item.album = _cursor.getString(_cursorIndexOfAlbum);
                        _item.spotifyId = _cursor.getString(_cursorIndexOfSpotifyId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    @Override
    public void updateLastAccess(String keyName, long time) {
        this.database.assertNotSuspendingTransaction();
        androidx.sqlite.db.SupportSQLiteStatement _stmt = this.updateTimestampStatement.acquire();
        // Binding order follows the SQL: position 1 is the new time and position 2 the key. A key
        // with no row updates nothing.
        _stmt.bindLong(1, time);
        if (keyName == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, keyName);
        }
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateTimestampStatement.release(_stmt);
        }
    }

    @Override
    public void setStarred(String keyName, int starred) {
        this.database.assertNotSuspendingTransaction();
        androidx.sqlite.db.SupportSQLiteStatement _stmt = this.updateStarredStatement.acquire();
        // Pass 1 to star and 0 to unstar. The list queries test exactly those two values, so any
        // other number drops the row from all of them.
        _stmt.bindLong(1, starred);
        if (keyName == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, keyName);
        }
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateStarredStatement.release(_stmt);
        }
    }

    @Override
    public MediaTrack findByKey(String keyName) {
        // Declared with one argument slot, which is filled below before the query runs.
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire("SELECT * FROM MusicInfo WHERE keyName=?", 1);
        // A null key binds NULL, which equals nothing in SQL, so the method then returns null.
        if (keyName == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, keyName);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfKeyName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "keyName");
            int _cursorIndexOfInsertTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "insert_timestamp");
            int _cursorIndexOfStarred = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "starred");
            int _cursorIndexOfArtist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
            int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            int _cursorIndexOfBackground = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "background");
            int _cursorIndexOfIcon = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
            int _cursorIndexOfAlbumArt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "albumArt");
            int _cursorIndexOfLyric = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "lyric");
            int _cursorIndexOfAlbum = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "album");
            int _cursorIndexOfSpotifyId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "spotify_id");
            MediaTrack _result;
            // Only the first row is read. Any further rows with the same key are ignored, and no
            // row at all gives null.
            if (_cursor.moveToFirst()) {
                _result = new MediaTrack();
                _result.keyName = _cursor.getString(_cursorIndexOfKeyName);
                _result.insertTimestamp = _cursor.getLong(_cursorIndexOfInsertTimestamp);
                _result.starred = _cursor.getInt(_cursorIndexOfStarred);
                _result.artist = _cursor.getString(_cursorIndexOfArtist);
                _result.title = _cursor.getString(_cursorIndexOfTitle);
                _result.background = _cursor.getString(_cursorIndexOfBackground);
                _result.icon = _cursor.getString(_cursorIndexOfIcon);
                _result.albumArt = _cursor.getString(_cursorIndexOfAlbumArt);
                _result.lyric = _cursor.getString(_cursorIndexOfLyric);
                _result.album = _cursor.getString(_cursorIndexOfAlbum);
                _result.spotifyId = _cursor.getString(_cursorIndexOfSpotifyId);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            // Released after the single use, like getStarred.
            _statement.release();
        }
    }
}
