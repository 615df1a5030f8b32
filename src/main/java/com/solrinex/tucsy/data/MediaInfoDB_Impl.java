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
 * Room-backed MediaInfoDB: The music info cache (table MusicInfo) and the saved news (table NewsInfo). In the style of TripDB_Impl.
 */
public final class MediaInfoDB_Impl extends MediaInfoDB {
    private volatile TripDao2 musicInfoDaoInstance;
    private volatile MediaInfoStore newsInfoDaoInstance;

    @Override
    public TripDao2 getMusicInfoDao() {
        if (musicInfoDaoInstance != null) {
            return musicInfoDaoInstance;
        }
        synchronized (this) {
            if (musicInfoDaoInstance == null) {
                musicInfoDaoInstance = new MusicInfoDaoImpl(this);
            }
            return musicInfoDaoInstance;
        }
    }

    @Override
    public MediaInfoStore getNewsInfoDao() {
        if (newsInfoDaoInstance != null) {
            return newsInfoDaoInstance;
        }
        synchronized (this) {
            if (newsInfoDaoInstance == null) {
                newsInfoDaoInstance = new NewsDaoImpl(this);
            }
            return newsInfoDaoInstance;
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        HashMap<String, String> shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "MusicInfo", "NewsInfo");
    }

    @Override
    public void clearAllTables() {
        SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
        beginTransaction();
        try {
            _db.execSQL("DELETE FROM `MusicInfo`");
            _db.execSQL("DELETE FROM `NewsInfo`");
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
                _db.execSQL("CREATE TABLE IF NOT EXISTS `MusicInfo` (`keyName` TEXT NOT NULL, `insert_timestamp` INTEGER NOT NULL, `starred` INTEGER NOT NULL, `artist` TEXT, `title` TEXT, `background` TEXT, `icon` TEXT, `albumArt` TEXT, `lyric` TEXT, `album` TEXT, `spotify_id` TEXT, PRIMARY KEY(`keyName`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `NewsInfo` (`uri` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `title` TEXT, `description` TEXT, `source` TEXT, PRIMARY KEY(`uri`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a8517ca1cff7a881088c27079cc54e56')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `MusicInfo`");
                _db.execSQL("DROP TABLE IF EXISTS `NewsInfo`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                MediaInfoDB_Impl.this.mDatabase = _db;
                MediaInfoDB_Impl.this.internalInitInvalidationTracker(_db);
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
                HashMap<String, TableInfo.Column> _columnsMusicInfo = new HashMap<>(11);
                _columnsMusicInfo.put("keyName", new TableInfo.Column("keyName", "TEXT", true, 1, null, 1));
                _columnsMusicInfo.put("insert_timestamp", new TableInfo.Column("insert_timestamp", "INTEGER", true, 0, null, 1));
                _columnsMusicInfo.put("starred", new TableInfo.Column("starred", "INTEGER", true, 0, null, 1));
                _columnsMusicInfo.put("artist", new TableInfo.Column("artist", "TEXT", false, 0, null, 1));
                _columnsMusicInfo.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
                _columnsMusicInfo.put("background", new TableInfo.Column("background", "TEXT", false, 0, null, 1));
                _columnsMusicInfo.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, 1));
                _columnsMusicInfo.put("albumArt", new TableInfo.Column("albumArt", "TEXT", false, 0, null, 1));
                _columnsMusicInfo.put("lyric", new TableInfo.Column("lyric", "TEXT", false, 0, null, 1));
                _columnsMusicInfo.put("album", new TableInfo.Column("album", "TEXT", false, 0, null, 1));
                _columnsMusicInfo.put("spotify_id", new TableInfo.Column("spotify_id", "TEXT", false, 0, null, 1));
                TableInfo _infoMusicInfo = new TableInfo("MusicInfo", _columnsMusicInfo, new HashSet<>(0), new HashSet<>(0));
                TableInfo _existingMusicInfo = TableInfo.read(_db, "MusicInfo");
                if (!_infoMusicInfo.equals(_existingMusicInfo)) {
                    return new RoomOpenHelper.ValidationResult(false, "MusicInfo(com.solrinex.tucsy.data.MediaTrack).\n Expected:\n" + _infoMusicInfo + "\n Found:\n" + _existingMusicInfo);
                }
                HashMap<String, TableInfo.Column> _columnsNewsInfo = new HashMap<>(5);
                _columnsNewsInfo.put("uri", new TableInfo.Column("uri", "TEXT", true, 1, null, 1));
                _columnsNewsInfo.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                _columnsNewsInfo.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
                _columnsNewsInfo.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
                _columnsNewsInfo.put("source", new TableInfo.Column("source", "TEXT", false, 0, null, 1));
                TableInfo _infoNewsInfo = new TableInfo("NewsInfo", _columnsNewsInfo, new HashSet<>(0), new HashSet<>(0));
                TableInfo _existingNewsInfo = TableInfo.read(_db, "NewsInfo");
                if (!_infoNewsInfo.equals(_existingNewsInfo)) {
                    return new RoomOpenHelper.ValidationResult(false, "NewsInfo(com.solrinex.tucsy.data.MediaInfo).\n Expected:\n" + _infoNewsInfo + "\n Found:\n" + _existingNewsInfo);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "a8517ca1cff7a881088c27079cc54e56", "f702bae48638906177656c1a8099caa1");
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        builder.name(configuration.name);
        builder.callback(callback);
        return configuration.sqliteOpenHelperFactory.create(builder.build());
    }
}
