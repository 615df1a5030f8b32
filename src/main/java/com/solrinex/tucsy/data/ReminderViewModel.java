/*
 * Backs the reminders screen with two LiveData streams, created once in the constructor: the
 * reminder list from ReminderDB and a km value from TripDB. Deleting and marking done run as
 * AsyncTasks that write through the reminder DAO, after which the list LiveData re-emits by
 * itself.
 */
package com.solrinex.tucsy.data;

import android.app.Application;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

public class ReminderViewModel extends AndroidViewModel {
    private ReminderDB database;
    private final LiveData<List<Reminder>> reminders;
    private TripDB tripDatabase;
    /**
     * Emits the largest end km stored, the car's km as of the last trip.
     */
    private final LiveData<Long> currentCarKm;

    public ReminderViewModel(@NonNull Application application) {
        super(application);

        this.database = ReminderDB.getInstance(this.getApplication());
        this.reminders = database.getReminderDao().getAllLive();

        this.tripDatabase = TripDB.getInstance(this.getApplication());
        this.currentCarKm = tripDatabase.tripDao().getCurrentCarKmLive();
    }

    public void deleteReminder(Reminder note) {
        // A negative reminderId clears every reminder instead of deleting one.
        new DeleteReminderTask(database).execute(note.reminderId);
    }

    public void toggleReminderDone(Reminder reminder) {
        // The write runs on a background thread, so the list updates only after the insert
        // commits.
        new ToggleReminderTask(database).execute(reminder);
    }

    private static class DeleteReminderTask extends AsyncTask<Long, Void, Void> {
        private ReminderDB database;

        DeleteReminderTask(ReminderDB database) {
            this.database = database;
        }

        @Override
        protected Void doInBackground(final Long... params) {
            if (params[0] < 0)
                database.getReminderDao().deleteAll();
            else
                database.getReminderDao().deleteById(params[0]);

            return null;
        }
    }

    private static class ToggleReminderTask extends AsyncTask<Reminder, Void, Void> {
        private ReminderDB database;

        ToggleReminderTask(ReminderDB database) {
            this.database = database;
        }

        @Override
        protected Void doInBackground(final Reminder... params) {
            // The passed object itself is changed, so any caller holding it also sees the negated
            // values.
            final Reminder note = params[0];

            // Only positive targets are negated. Running this on a done reminder changes nothing,
            // and unset -1 values stay -1. For example, expireKm 15000 becomes -15000, which the
            // adapter reads as done.
            if (note.expireKm > 0)
                note.expireKm = - note.expireKm;

            if (note.expireTimestamp > 0)
                note.expireTimestamp = - note.expireTimestamp;

            // The id is nonzero, so the REPLACE insert overwrites the existing row instead of
            // adding one.
            database.getReminderDao().insert(note);

            return null;
        }
    }

    public LiveData<Long> getCurrentCarKm() {
        return currentCarKm;
    }

    public LiveData<List<Reminder>> getReminders() {
        return reminders;
    }
}
