/*
 * Exposes all stored MediaInfo rows as LiveData, newest first, and deletes rows off the main
 * thread. The LiveData is created once in the constructor and lives as long as the view model.
 * deleteNews hands the item's key to an AsyncTask, which either clears the table or deletes one
 * row.
 */
package com.solrinex.tucsy.data;

import android.app.Application;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

public class NewsViewModel extends AndroidViewModel {
    private MediaInfoDB database;
    private final LiveData<List<MediaInfo>> news;

    public NewsViewModel(@NonNull Application application) {
        super(application);

        this.database = MediaInfoDB.getInstance(this.getApplication());
        this.news = database.getNewsInfoDao().getAllLive();
    }

    public void deleteNews(MediaInfo news) {
        // Only the key is passed on. An empty keyName deletes every row.
        new DeleteNewsTask(database).execute(news.keyName);
    }

    private static class DeleteNewsTask extends AsyncTask<String, Void, Void> {
        private MediaInfoDB database;

        DeleteNewsTask(MediaInfoDB database) {
            this.database = database;
        }

        @Override
        protected Void doInBackground(final String... params) {
            // params[0] must be non-null, since isEmpty is called on it.
            if (params[0].isEmpty())
                database.getNewsInfoDao().deleteAll();
            else
                database.getNewsInfoDao().deleteByKey(params[0]);

            return null;
        }
    }

    public LiveData<List<MediaInfo>> getNewsList() {
        return this.news;
    }
}
