/*
 * Room DAO over the Trip2 table. It offers a LiveData trip list, single-trip lookups keyed on
 * trip_id or on an end timestamp of -1, aggregate queries, and deletes. The nested classes are
 * result holders that Room fills by matching selected column aliases to field names.
 */
package com.solrinex.tucsy.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface TripDao3 {
    @Query("SELECT * FROM Trip2 ORDER BY start_timestamp DESC")
    LiveData<List<Trip2>> getAllTripsLive();

    /**
     * start_timestamp / 86400000 turns milliseconds into whole days since the epoch.
     */
    @Query("SELECT Trip2.name, cast((start_timestamp / 86400000) as INT) as type FROM Trip2 ORDER BY start_timestamp DESC")
    List<TripSummary> getTopPlaces(int topN, long since);

    @Query("SELECT * FROM Trip2 WHERE trip_id=:tripId")
    Trip2 getTrip(long tripId);

    /**
     * Newest trip whose end timestamp is still -1. LIMIT 1 gives null when no trip is running.
     */
    @Query("SELECT * FROM Trip2 WHERE end_timestamp=-1 ORDER BY start_timestamp DESC LIMIT 1")
    LiveData<Trip2> getCurrentTripLive();

    @Query("SELECT * FROM Trip2 WHERE end_timestamp=-1 ORDER BY start_timestamp DESC LIMIT 1")
    Trip2 getLatestTrip();

    /**
     * The opposite filter: the newest trip that has ended.
     */
    @Query("SELECT * FROM Trip2 WHERE end_timestamp!=-1 ORDER BY start_timestamp DESC LIMIT 1")
    LiveData<Trip2> getLatestTripLive();

    @Insert
    void insert(Trip2 trip);

    /**
     * Ids of ended trips carrying the given label, newest first.
     */
    @Query("SELECT trip_id FROM Trip2 WHERE end_timestamp != -1 AND label=:label ORDER BY start_timestamp DESC")
    long[] getLastTripIds(int label);

    @Delete
    void delete(Trip2 trip);

    @Query("SELECT trip_id as tripId, start_timestamp as startTimestamp, end_timestamp as endTimestamp, " +
            "score, max_speed as maxSpeed, average_speed as averageSpeed FROM Trip2 WHERE trip_id=:tripId")
    TripStats getTripStats(long tripId);

    @Query("SELECT count(*) FROM Trip2 WHERE start_timestamp >= :timestamp")
    int getInterruptedRegenerationsSince(long timestamp);

    @Query("SELECT sum(duration_millis) FROM Trip2")
    long getFirstTripTimestamp();

    @Query("SELECT count(*) FROM Trip2")
    int getLastRegenerationInterrupted();

    /**
     * Dividing by the total row count gives the mean average_speed; e.g. speeds 40, 50 and 60 give
     * 150 / 3 = 50.
     */
    @Query("SELECT sum(average_speed) / (SELECT count(*) FROM Trip2) FROM Trip2")
    float getAverageRegenerationLength();

    /**
     * The subquery counts every row, not only those since the timestamp. Four trips whose two
     * recent ones have speeds 40 and 60 give 100 / 4 = 25.
     */
    @Query("SELECT sum(average_speed) / (SELECT count(*) FROM Trip2) FROM Trip2 WHERE start_timestamp >= :timestamp")
    float getFuelUsedSinceKm(long timestamp);

    @Query("SELECT sum(end_km) - sum(start_km) FROM Trip2")
    long getCurrentCarKm();

    @Query("DELETE FROM Trip2")
    void deleteAll();

    @Query("DELETE FROM Trip2 WHERE trip_id=:tripId")
    void deleteById(long tripId);

    /**
     * Returns the smallest average_speed value.
     */
    @Query("SELECT average_speed FROM Trip2 ORDER BY average_speed LIMIT 1")
    float getKmBetweenRegenerations();

    @Query("SELECT max(trip_id) FROM Trip2")
    long getLastTripId();

    /**
     * Emits the highest trip_id, and re-emits whenever Trip2 changes.
     */
    @Query("SELECT max(trip_id) FROM Trip2")
    LiveData<Long> getCurrentCarKmLive();

    @Query("SELECT average_speed as averageSpeed, start_km as startKm, end_km as endKm FROM Trip2")
    TripTotals getRegenerationStats();

    /**
     * UNION drops duplicates, so each place name appears once across start places, end places and
     * the given trip's two places.
     */
    @Query("SELECT start_place AS name FROM Trip2 GROUP BY start_place ORDER BY start_place UNION " +
            "SELECT end_place AS name FROM Trip2 GROUP BY end_place UNION " +
            "SELECT start_place AS name FROM Trip2 WHERE trip_id = :tripId UNION " +
            "SELECT end_place AS name FROM Trip2 WHERE trip_id = :tripId")
    List<TripName> getLikelyDestinations(long tripId);

    class TripStats {
        public long startTime;
        public long distance;
        public long duration;
        public float avgTripLength;
        public float avgTripTime;
        public float consumption;
    }

    class TripName {
        public String name;
    }

    class TripSummary {
        public String place;
        public int count;
    }

    class TripTotals {
        public float avgLength;
        public float minLength;
        public float maxLength;
    }
}
