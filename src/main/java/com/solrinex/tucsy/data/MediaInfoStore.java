/*
 * Declares inserting, deleting by key or all at once, and observing every MediaInfo record as
 * LiveData.
 */
package com.solrinex.tucsy.data;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface MediaInfoStore {

    void insert(MediaInfo mediaInfo);

    public void deleteByKey(String key);

    public void deleteAll();

    LiveData<List<MediaInfo>> getAllLive();
}
