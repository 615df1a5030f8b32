/*
 * Shows a list of MediaTrack records in a RecyclerView. onCreateViewHolder inflates one row layout
 * and caches its four child views in a MusicViewHolder, and onBindViewHolder fills them from the
 * track at that position. The date column formats insertTimestamp as day/month/year, and the cover
 * image is decoded from the Base64 text in albumArt. Both click listeners are shared by all rows,
 * and each row carries its track as the view tag so a listener can tell which track was pressed.
 * setMusicList swaps in a whole new list and redraws the rows.
 */
package com.solrinex.tucsy.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinex.tucsy.R;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.MusicViewHolder> {
    private List<MediaTrack> musicList;
    private View.OnLongClickListener longClickListener;
    private View.OnClickListener clickListener;

    public MusicAdapter(List<MediaTrack> list,
                        View.OnLongClickListener longListener,
                        View.OnClickListener listener) {
        musicList = list;
        longClickListener = longListener;
        clickListener = listener;
    }

    @Override
    public void onBindViewHolder(MusicViewHolder holder, int position) {
        MediaTrack track = musicList.get(position);

        holder.titleView.setText(track.title);
        holder.artistView.setText(track.artist);

        // Date takes insertTimestamp as milliseconds since the epoch, and the formatter below
        // renders it in the device's default time zone.
        Date date = new Date(track.insertTimestamp);
        Format format = new SimpleDateFormat("dd/MM/yyyy");
        holder.dateView.setText(format.format(date));

        byte[] decodedString = Base64.decode(track.albumArt, Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not a supported image, and
        // setImageBitmap(null) then leaves the row with no cover.
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        holder.albumArtView.setImageBitmap(decodedByte);

        // The tag holds the track, so the shared listeners can call getTag() on the pressed view
        // to find which track it shows.
        holder.itemView.setTag(track);
        holder.itemView.setOnLongClickListener(longClickListener);
        holder.itemView.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        return musicList.size();
    }

    @Override
    public MusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.music_recycler_item, parent, false);

        return new MusicViewHolder(itemView);
    }

    public void setMusicList(List<MediaTrack> files) {
        // The list is kept by reference and is not copied, so later edits to it show only after
        // another notify call.
        musicList = files;
        // Rebinds every visible row, because no narrower change range is given.
        notifyDataSetChanged();
    }

    /**
     * Caches the four child views once per inflated row, so each bind skips findViewById.
     */
    static class MusicViewHolder extends RecyclerView.ViewHolder {
        private TextView artistView;
        private TextView titleView;
        private TextView dateView;
        private ImageView albumArtView;

        MusicViewHolder(View itemView) {
            super(itemView);
            artistView = itemView.findViewById(R.id.artist);
            titleView = itemView.findViewById(R.id.title);
            dateView = itemView.findViewById(R.id.date_added);
            albumArtView = itemView.findViewById(R.id.album_art);
        }
    }
}
