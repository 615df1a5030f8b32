/*
 * Gives the UI three LiveData lists of MediaTrack from the DAO of the database that
 * MediaInfoDB.getInstance returns, and deletes tracks off the main thread. The lists are built
 * once in the constructor, so every observer of one ViewModel shares the same live queries, which
 * rerun after each MusicInfo write. deleteMusic passes only the track's key to an AsyncTask, whose
 * background step removes one row, or every row when the key is empty.
 */
package com.solrinex.tucsy.data;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import java.util.List;

public class MusicViewModel extends androidx.lifecycle.AndroidViewModel {
    private MediaInfoDB database;
    private final LiveData<List<MediaTrack>> starredByArtistLive;
    private final LiveData<List<MediaTrack>> starredLive;
    private final LiveData<List<MediaTrack>> unstarredLive;

    public MusicViewModel(Application application) {
        super(application);
        database = MediaInfoDB.getInstance(this.getApplication());
        // getTripHistory yields the starred tracks sorted by artist, which is what this field
        // holds.
        starredByArtistLive = database.getMusicInfoDao().getTripHistory();
        starredLive = database.getMusicInfoDao().getStarredLive();
        unstarredLive = database.getMusicInfoDao().getUnstarredLive();
    }

    public void deleteMusic(MediaTrack mediaTrack) {
        // The delete runs in the background, and the observed lists update through invalidation
        // once it commits.
        new DeleteMusicTask(database).execute(mediaTrack.keyName);
    }

    public LiveData<List<MediaTrack>> getUnstarredLive() {
        return unstarredLive;
    }
    public LiveData<List<MediaTrack>> getStarredByArtistLive() {
        return starredByArtistLive;
    }
    public LiveData<List<MediaTrack>> getStarredLive() {
        return starredLive;
    }

    private static class DeleteMusicTask extends AsyncTask<String, Void, Void> {
        private MediaInfoDB database;

        DeleteMusicTask(MediaInfoDB suicide) { database = suicide; }

        @Override
        protected Void doInBackground(String... keyName) {
            // An empty key clears the whole table.
            if (keyName[0].isEmpty()) {
                database.getMusicInfoDao().deleteAll();
            } else {
                // Otherwise only the row with this exact key is removed; an unknown key deletes
                // nothing.
                database.getMusicInfoDao().deleteByName(keyName[0]);
            }
            return null;
        }
    }
}
