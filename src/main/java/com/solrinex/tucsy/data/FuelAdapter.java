/*
 * Shows Trip records as rows of a RecyclerView using the fuel_recycler_item layout.
 * onBindViewHolder fills each row from the record at its position, and setItems swaps the whole
 * list. The click and long-click listeners given to the constructor are attached to every row.
 */
package com.solrinex.tucsy.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solrinex.tucsy.R;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FuelAdapter extends RecyclerView.Adapter<FuelAdapter.FuelViewHolder> {
    private List<Trip> items;
    private View.OnLongClickListener longClickListener;
    private View.OnClickListener clickListener;

    public FuelAdapter(List<Trip> items, View.OnLongClickListener longClickListener, View.OnClickListener clickListener) {
        this.items = items;
        this.longClickListener = longClickListener;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public FuelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FuelViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fuel_recycler_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FuelViewHolder holder, int position) {
            Trip fuel = items.get(position);
            Date date = new Date(fuel.startTimestamp);
            // startTimestamp is read as epoch milliseconds and shown in the device's default time
            // zone.
            Format format = new SimpleDateFormat("dd/MM/yyyy");
            holder.dateText.setText(format.format(date));

            // String.format follows the default locale, so 45.5 prints as 45.50€ with a point
            // decimal and as 45,50€ with a comma decimal.
            holder.expenseText.setText(String.format("%.2f€", fuel.avgConsumption));
            holder.litresText.setText(String.format("%.1fL", fuel.avgSpeed));
            holder.brandText.setText(fuel.encodedLocationHistory);
            holder.addressText.setText(fuel.speedHistory);
            // Rows are recycled, so each branch must set the visibility; without the VISIBLE call,
            // a reused row could keep a label it hid earlier. An idleTime of 350 shows +350 KM,
            // while 0 or less hides the label.
            if (fuel.idleTime <= 0) {
                holder.kmSinceLastText.setVisibility(View.GONE);
            } else {
                holder.kmSinceLastText.setVisibility(View.VISIBLE);
                holder.kmSinceLastText.setText(String.format("+%d KM", fuel.idleTime));
            }
            holder.pricePerLitreText.setText(String.format("%.3f€/L", fuel.totalFuelUsage));
            // A nonzero count shows the label and zero hides it, set on every bind for the same
            // recycling reason.
            holder.selfText.setVisibility(fuel.hardAccelsCount == 0 ? View.GONE : View.VISIBLE);
            holder.fillTankText.setVisibility(fuel.hardBrakesCount == 0 ? View.GONE : View.VISIBLE);

        // The shared listeners receive only the View, so the tag is how they find the bound Trip.
        holder.itemView.setTag(fuel);
        holder.itemView.setOnLongClickListener(longClickListener);
        holder.itemView.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The list is kept as given, not copied, and notifyDataSetChanged rebinds every visible row.
     */
    public void setItems(List<Trip> fuels) {
        this.items = fuels;
        notifyDataSetChanged();
    }

    /**
     * Caches the row's views so findViewById runs once per inflated row, not once per bind.
     */
    static class FuelViewHolder extends RecyclerView.ViewHolder {
        private TextView dateText;

        private TextView expenseText;
        private TextView litresText;
        private TextView brandText;
        private TextView addressText;
        private TextView kmSinceLastText;
        private TextView pricePerLitreText;
        private TextView fillTankText;
        private TextView selfText;

        FuelViewHolder(View v) {
            super(v);

            dateText = v.findViewById(R.id.timestamp);
            expenseText = v.findViewById(R.id.expense);
            litresText = v.findViewById(R.id.litres);
            brandText = v.findViewById(R.id.brand);
            addressText = v.findViewById(R.id.address);
            kmSinceLastText = v.findViewById(R.id.km_since_last_fuel);
            pricePerLitreText = v.findViewById(R.id.price_per_litre);
            fillTankText = v.findViewById(R.id.fill_tank);
            selfText = v.findViewById(R.id.self);
        }
    }
}
