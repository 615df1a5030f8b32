/*
 * Gives screens the live list of Trip rows from FuelDB and the live current Trip2 from TripDB,
 * both fetched once in the constructor. Deletions run off the main thread through an AsyncTask.
 */
package com.solrinex.tucsy.data;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import java.util.List;

public class FuelViewModel extends androidx.lifecycle.AndroidViewModel {
    private FuelDB fuelDb;

    private final LiveData<List<Trip>> fuels;
    private final LiveData<Trip2> lastTrip;

    public FuelViewModel(Application app) {
        super(app);
        fuelDb = FuelDB.getInstance(getApplication());
        fuels = fuelDb.getFuelDao().getAllFuelsLive();
        TripDB db = TripDB.getInstance(getApplication());
        lastTrip = db.tripDao().getCurrentTripLive();
    }

    public void deleteFuel(Trip fuel) {
        // The record is matched by its startTimestamp; a startTimestamp of -1 would clear the
        // whole table instead.
        new DeleteFuelTask(fuelDb).execute(fuel.startTimestamp);
    }

    public LiveData<List<Trip>> getFuels() {
        return fuels;
    }

    public LiveData<Trip2> getLastTrip() {
        return lastTrip;
    }

    /**
     * Static, so the task holds no reference to the ViewModel, only to the database passed in.
     */
    private static class DeleteFuelTask extends AsyncTask<Long, Void, Void> {
        private FuelDB fuelDb;

        DeleteFuelTask(FuelDB fuelDb) {
            this.fuelDb = fuelDb;
        }

        @Override
        protected Void doInBackground(Long... params) {
            // -1 clears the whole table
            if (params[0] == -1) {
                fuelDb.getFuelDao().deleteAll();
            } else {
                fuelDb.getFuelDao().deleteByStartTimestamp(params[0]);
            }
            return null;
        }
    }
}
