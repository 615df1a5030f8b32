/*
 * Binds a list of Trip2 rows to RecyclerView items inflated from trips_recycler_item, one item per
 * entry. Each bind formats the date, the start and end clock times, the two localities, the
 * distance, the fuel economy and the score into six TextViews. It then tags the item with its
 * Trip2 and attaches the two listeners given to the constructor. The list is held by reference, so
 * the caller replaces it through setItems.
 */
package com.solrinex.tucsy.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solrinex.tucsy.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Shows Trip2 rows, using the same field-to-column pairing as TripDaoImpl: tripId is the start
 * time, startKm the end time, startTimestamp and endTimestamp the start and end km, endPlace and
 * label the start and end locality, averageSpeed the km/L and score the drive quality.
 */
public class TripsAdapter extends RecyclerView.Adapter<TripsAdapter.TripViewHolder> {
    /**
     * Assigned as given, not copied; getItemCount and onBindViewHolder read it directly, so it
     * must not be null.
     */
    private List<Trip2> items;
    private View.OnLongClickListener longClickListener;
    private View.OnClickListener clickListener;

    public TripsAdapter(List<Trip2> items, View.OnLongClickListener longClickListener, View.OnClickListener clickListener) {
        this.items = items;
        this.longClickListener = longClickListener;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public TripViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TripViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.trips_recycler_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TripViewHolder holder, int position) {
        Trip2 trip = items.get(position);
        // New formatters are made on each bind and use the default locale and time zone; HH gives
        // a 24-hour clock, so the time line reads like 08:15 - 17:40.
        SimpleDateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm");
        holder.dateText.setText(dfDate.format(new Date(trip.tripId)));
        holder.timeText.setText(dfTime.format(new Date(trip.tripId)) + " - " + dfTime.format(new Date(trip.startKm)));
        holder.placesText.setText(trip.endPlace + " - " + trip.label);
        // End km minus start km, taken from the swapped fields; for example 12045 - 12000 prints
        // 45 KM.
        holder.distanceText.setText(String.format("%d KM", trip.endTimestamp - trip.startTimestamp));
        // One decimal place in the default locale, so an averageSpeed of 14.26 prints 14.3 km/L.
        holder.consumptionText.setText(String.format("%.1f km/L", trip.averageSpeed));
        holder.scoreText.setText(String.format("%d", trip.score));

        // Click listeners are shared by all rows, so they find the row's Trip2 through the view
        // tag.
        holder.itemView.setTag(trip);
        holder.itemView.setOnLongClickListener(longClickListener);
        holder.itemView.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Keeps the given list by reference and redraws every row.
     */
    public void setItems(List<Trip2> trips) {
        this.items = trips;
        notifyDataSetChanged();
    }

    /**
     * Looks up the six TextViews once per inflated item, so binds do not repeat findViewById.
     */
    static class TripViewHolder extends RecyclerView.ViewHolder {
        private TextView dateText;
        private TextView timeText;
        private TextView placesText;
        private TextView distanceText;
        private TextView consumptionText;
        private TextView scoreText;

        TripViewHolder(View v) {
            super(v);

            dateText = v.findViewById(R.id.trip_date);
            timeText = v.findViewById(R.id.trip_time);
            placesText = v.findViewById(R.id.trip_places);
            distanceText = v.findViewById(R.id.trip_distance);
            consumptionText = v.findViewById(R.id.trip_consumption);
            scoreText = v.findViewById(R.id.trip_score);
        }
    }
}
