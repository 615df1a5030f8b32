/*
 * Exposes every trip as LiveData, newest first by start timestamp, and deletes trips in a
 * background AsyncTask. The list is fetched once from TripDB and re-emits after deletes commit.
 * deleteAllTrips reuses the single-trip task by passing -1, which the task reads as delete
 * everything.
 */
package com.solrinex.tucsy.data;

import android.app.Application;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

public class TripViewModel extends AndroidViewModel {
    private TripDB tripDatabase;
    private final LiveData<List<Trip2>> trips;

    public TripViewModel(@NonNull Application application) {
        super(application);

        this.tripDatabase = TripDB.getInstance(this.getApplication());
        this.trips = tripDatabase.tripDao().getAllTripsLive();
    }

    /**
     * tripId must be non-negative, since any negative id clears all trips.
     */
    public void deleteTrip(long tripId) {
        new DeleteTripTask(tripDatabase).execute(tripId);
    }

    public void deleteAllTrips() {
        new DeleteTripTask(tripDatabase).execute(-1L);
    }

    private static class DeleteTripTask extends AsyncTask<Long, Void, Void> {
        private TripDB tripDatabase;

        DeleteTripTask(TripDB database) {
            this.tripDatabase = database;
        }

        @Override
        protected Void doInBackground(final Long... params) {
            // Negative ids are the delete-all signal sent by deleteAllTrips.
            if (params[0] < 0)
                tripDatabase.tripDao().deleteAll();
            else
                tripDatabase.tripDao().deleteById(params[0]);

            return null;
        }
    }

    public LiveData<List<Trip2>> getTrips() {
        return this.trips;
    }
}
