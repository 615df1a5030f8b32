/*
 * Declares Trip access: clearing all rows, inserting, deleting by start time, reading a maximum km
 * value, and live or limited list reads.
 */
package com.solrinex.tucsy.data;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface TripDao {
    void deleteAll();

    public long getMaxKm();

    void insert(Trip trip);

    void deleteByStartTimestamp(long startTimestamp);

    LiveData<List<Trip>> getAllFuelsLive();

    Trip[] getLastFuels(int limit);

}
