/*
 * Renders Reminder rows as cards. A due date or due km turns a warning colour once passed, and the
 * text is struck through when the reminder is done. Done-ness is stored in the values themselves:
 * an expiry km or timestamp below -1 is a negated target, and Math.abs recovers the original.
 * Kilometre distances are measured against currentKm, which the owner updates through
 * setCurrentKm, refreshing every row. Each card carries its Reminder as tag for the shared
 * listeners.
 */
package com.solrinex.tucsy.data;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.solrinex.tucsy.R;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReminderAdapter extends RecyclerView.Adapter<ReminderAdapter.ReminderViewHolder> {

    private List<Reminder> items;
    private View.OnLongClickListener longClickListener;
    private View.OnClickListener clickListener;

    /**
     * Odometer reading used for every distance shown. Changing it redraws all rows.
     */
    private long currentKm;

    /**
     * currentKm is unboxed, so passing null throws NullPointerException.
     */
    public ReminderAdapter(List<Reminder> trips, Long currentKm, View.OnLongClickListener longClickListener, View.OnClickListener clickListener) {
        this.items = trips;
        this.longClickListener = longClickListener;
        this.clickListener = clickListener;

        this.currentKm = currentKm;
    }

    public void setCurrentKm(long km) {
        this.currentKm = km;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ReminderViewHolder extends RecyclerView.ViewHolder {

        private CardView cardView;
        private TextView dueDateView;
        private TextView dueKmView;
        private TextView textView;
        private TextView insertDateView;
        private TextView insertKmView;

        ReminderViewHolder(View itemView) {
            super(itemView);
            this.cardView = itemView.findViewById(R.id.card_note_view);
            this.dueDateView = itemView.findViewById(R.id.note_due_date);
            this.dueKmView = itemView.findViewById(R.id.note_due_km);
            this.textView = itemView.findViewById(R.id.note_text);
            this.insertDateView = itemView.findViewById(R.id.note_insert_date);
            this.insertKmView = itemView.findViewById(R.id.note_insert_km);
        }
    }

    @NonNull
    @Override
    public ReminderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ReminderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notes_recycler_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ReminderViewHolder holder, int position) {
        final Reminder item = items.get(position);
        // Default colour for the due fields. It is replaced below only when the target has been
        // passed.
        int color = holder.itemView.getResources().getColor(R.color.colorTripsDateTitle);

        // done?
        boolean done = (item.expireTimestamp < -1 || item.expireKm < -1);

        String km = "";
        // The km target takes precedence. When both km and date are set, only km decides the
        // colour, which is then applied to both due views.
        if (item.expireKm != -1) {
            // Example: a target of 15000 with currentKm 15200 gives -200, shown as "200 KM fa" in
            // the overdue colour, or grey if done. currentKm 14800 gives "200 KM".
            final long diffKm = Math.abs(item.expireKm) - currentKm;

            if (diffKm < 0) {
                km = String.format("%d KM fa", Math.abs(diffKm));

                if (! done)
                    color = holder.itemView.getResources().getColor(R.color.driveQualityBrakes);
                else
                    color = Color.GRAY;
            } else
                km = String.format("%d KM", Math.abs(diffKm));

        } else if (item.expireTimestamp != -1) {
            final Calendar currentDate = Calendar.getInstance();
            // The date target is overdue when its absolute value lies before now. No text is built
            // here, because the date view shows the date itself.
            if (Math.abs(item.expireTimestamp) - currentDate.getTimeInMillis() < 0) {
                if (! done)
                    color = holder.itemView.getResources().getColor(R.color.driveQualityBrakes);
                else
                    color = Color.GRAY;
            }
        }

        // For an unset -1 this formats the epoch plus 1 ms, but the due date view is hidden just
        // below.
        final Date expireDateValue = new Date(Math.abs(item.expireTimestamp));
        final Date insertDateValue = new Date(item.insertTimestamp);

        final java.text.Format formatter = new SimpleDateFormat("dd/MM/yyyy");
        holder.dueDateView.setText(formatter.format(expireDateValue));
        holder.dueDateView.setVisibility(item.expireTimestamp != -1 ? View.VISIBLE : View.GONE);
        holder.insertDateView.setText(formatter.format(insertDateValue));

        holder.dueKmView.setText(km);
        holder.dueKmView.setTextColor(color);
        holder.dueDateView.setTextColor(color);
        holder.dueKmView.setVisibility(item.expireKm != -1 ? View.VISIBLE : View.GONE);
        // Km driven since the reminder was added, e.g. 15200 - 15000 shows "200 KM fa".
        holder.insertKmView.setText(String.format("%d KM fa", currentKm - item.insertKm));
        holder.textView.setText(item.text);

        // The flag is both set and cleared because holders are recycled. Otherwise a pending row
        // could keep the strike from a done row bound earlier.
        int flags = holder.textView.getPaintFlags();
        if (done)
            flags |= Paint.STRIKE_THRU_TEXT_FLAG;
        else
            flags &= ~Paint.STRIKE_THRU_TEXT_FLAG;
        holder.textView.setPaintFlags(flags);

        // Text colour and card background also switch on done, for the same recycling reason.
        holder.textView.setTextColor(holder.itemView.getResources().getColor(done ? R.color.reminderTextColorDone : R.color.black));
        holder.cardView.setBackgroundColor(holder.itemView.getResources().getColor(done ? R.color.reminderBackgroundColorDone : R.color.reminderBackgroundColor));

        holder.itemView.setTag(item);
        holder.itemView.setOnLongClickListener(longClickListener);
        holder.itemView.setOnClickListener(clickListener);
    }


    public void setItems(List<Reminder> trips) {
        this.items = trips;
        this.notifyDataSetChanged();
    }
}
