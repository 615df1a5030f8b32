/*
 * Declares data operations on MediaTrack records: insert and update, starring and last-access
 * changes by name, deletions, lookups by name, and live starred, unstarred and history lists.
 */
package com.solrinex.tucsy.data;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface TripDao2 {
    void insert(MediaTrack trip);

    void update(MediaTrack trip);

    void setStarred(String n, int v);

    void updateLastAccess(String n, long v);

    LiveData<List<MediaTrack>> getStarredLive();

    LiveData<List<MediaTrack>> getTripHistory();

    void deleteAll();

    void deleteByName(String name);

    void deleteOlderThan(long id);

    MediaTrack findByKey(String name);

    LiveData<List<MediaTrack>> getUnstarredLive();

    MediaTrack[] getStarred();
}
