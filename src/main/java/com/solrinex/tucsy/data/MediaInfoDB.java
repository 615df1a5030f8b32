package com.solrinex.tucsy.data;

import android.content.Context;

import androidx.room.RoomDatabase;

/**
 * The music info cache with starred tracks (table MusicInfo) and saved news (table NewsInfo).
 */
public abstract class MediaInfoDB extends RoomDatabase {
    private static final String databaseName = "mediainfo.db";

    public abstract TripDao2 getMusicInfoDao();

    public abstract MediaInfoStore getNewsInfoDao();

    public static MediaInfoDB getInstance(Context context) {
        return DatabaseFiles.getInstance(context, MediaInfoDB.class, databaseName);
    }

    public static boolean backupDatabase(Context context) {
        return DatabaseFiles.copy(context, MediaInfoDB.class, databaseName, false);
    }

    public static boolean restoreDatabase(Context context) {
        return DatabaseFiles.copy(context, MediaInfoDB.class, databaseName, true);
    }
}
