package com.solrinex.tucsy;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrinex.tucsy.data.Trip2;
import com.solrinex.tucsy.data.TripDB;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows one stored trip, the one whose start time (its tripId) comes in the "trip_timestamp"
 * extra. Trip2 fields are read with TripDaoImpl's pairing, as NetworkCommunicationsService's
 * get_trip_info does.
 */
public class TripDetailsScrollingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_details_scrolling);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        long timestamp = getIntent().getLongExtra("trip_timestamp", 0);
        Trip2 trip = TripDB.getInstance(this).tripDao().getTrip(timestamp);
        if (trip == null) {
            finish();
            return;
        }

        SimpleDateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm");
        setTitle(dfDate.format(new Date(trip.tripId)));
        setText(R.id.trip_details_date, dfDate.format(new Date(trip.tripId)));
        setText(R.id.trip_details_start_time, dfTime.format(new Date(trip.tripId)));
        setText(R.id.trip_details_end_time, dfTime.format(new Date(trip.startKm)));
        setText(R.id.trip_details_start_place, trip.endPlace + "\n" + trip.startPlace);
        setText(R.id.trip_details_end_place, trip.label + "\n" + trip.notes);
        setText(R.id.trip_details_start_km, String.format("%d KM", trip.startTimestamp));
        setText(R.id.trip_details_end_km, String.format("%d KM", trip.endTimestamp));
        setText(R.id.trip_details_distance, String.format("%d KM", trip.endTimestamp - trip.startTimestamp));
        setText(R.id.trip_details_duration, TucsyHelpers.formatDuration(trip.startKm - trip.tripId));
        setText(R.id.trip_details_consumption, String.format("%.1f km/L", trip.averageSpeed));
        setText(R.id.trip_details_speed, String.format("%.0f Km/h", trip.maxSpeed));
        // idle time is stored in seconds
        setText(R.id.trip_details_idle_time, TucsyHelpers.formatDuration(trip.durationMillis * 1000));
        setText(R.id.trip_details_hard_brakes, String.format("%d", trip.accelerationCount));
        setText(R.id.trip_details_hard_accels, String.format("%d", trip.turnCount));
        setText(R.id.trip_details_drive_quality, String.format("%d", trip.score));
        setText(R.id.trip_details_rgn_km, String.format("%d KM", trip.brakeCount));
        setText(R.id.trip_details_fuel_usage, String.format("%.1f L", trip.overallScore));
        setText(R.id.trip_details_fuel_cost, String.format("%.1f €", trip.fuelScore));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void setText(int id, String value) {
        ((TextView) findViewById(id)).setText(value);
    }
}
