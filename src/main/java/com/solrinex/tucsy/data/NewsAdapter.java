/*
 * Binds a list of MediaInfo rows to RecyclerView cards that show two text fields and a formatted
 * date. onCreateViewHolder inflates news_recycler_item, and the holder looks up its three
 * TextViews once, so onBindViewHolder only fills them for each position. Each card gets its
 * MediaInfo as the view tag and the same shared click and long-click listeners, so those listeners
 * find the item through getTag. setItems swaps the whole backing list and redraws every row.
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

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {

    /**
     * Backing list read by position. It must be non-null because getItemCount calls size on it.
     */
    private List<MediaInfo> items;
    private View.OnLongClickListener longClickListener;
    private View.OnClickListener clickListener;

    public NewsAdapter(List<MediaInfo> trips, View.OnLongClickListener longClickListener, View.OnClickListener clickListener) {
        this.items = trips;
        this.longClickListener = longClickListener;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public NewsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new NewsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.news_recycler_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull NewsViewHolder holder, int position) {
        final MediaInfo mediaInfo = items.get(position);

        // The title view shows the artist field and the source view shows the album field.
        holder.titleView.setText(mediaInfo.artist);
        holder.sourceView.setText(mediaInfo.album);

        // date
        final Date date = new Date(mediaInfo.insertTimestamp);
        // Formats day, month and four-digit year with leading zeros, in the device's default time
        // zone and locale. A new formatter is built for each bind.
        final java.text.Format formatter = new SimpleDateFormat("dd/MM/yyyy");
        holder.dateView.setText(formatter.format(date));

        // The tag carries the bound item so the shared listeners can tell which row was clicked. A
        // recycled holder has its tag overwritten here.
        holder.itemView.setTag(mediaInfo);
        holder.itemView.setOnLongClickListener(longClickListener);
        holder.itemView.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class NewsViewHolder extends RecyclerView.ViewHolder {
        private TextView sourceView;
        private TextView titleView;
        private TextView dateView;

        NewsViewHolder(View itemView) {
            super(itemView);
            this.sourceView = itemView.findViewById(R.id.source);
            this.titleView = itemView.findViewById(R.id.title);
            this.dateView = itemView.findViewById(R.id.date);
        }
    }

    /**
     * Keeps the given list reference rather than copying it, and refreshes every row without
     * item-level change animations.
     */
    public void setItems(List<MediaInfo> trips) {
        this.items = trips;
        this.notifyDataSetChanged();
    }
}
