/*
 * Shows stored music tracks in a list that the floating button switches among three LiveData
 * sources of the view model, and deletes a track on a long press after a confirm dialog. onCreate
 * builds the adapter with this activity as its listeners, then calls observeList. observeList
 * detaches every list observer before attaching the one chosen by mode, so only one source feeds
 * the adapter at a time.
 */
package com.solrinex.tucsy;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.solrinex.tucsy.data.MediaTrack;
import com.solrinex.tucsy.data.MusicViewModel;
import com.solrinex.tucsy.data.MusicAdapter;

import java.util.ArrayList;

public class MusicActivity extends AppCompatActivity implements View.OnLongClickListener, View.OnClickListener {
    private MusicViewModel viewModel;
    private MusicAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Selects the list shown by observeList. The button cycles it through 0, 1 and 2.
     */
    private int mode = 0;

    @Override
    public void onClick(View view) {

    }

    void observeList() {
        // All three sources are cleared first because observe only adds observers; without this,
        // switching modes would leave earlier observers running, and several lists would overwrite
        // the adapter in turn.
        viewModel.getStarredByArtistLive().removeObservers(this);
        viewModel.getStarredLive().removeObservers(this);
        viewModel.getUnstarredLive().removeObservers(this);
        switch (mode) {
            case 0:
                viewModel.getStarredByArtistLive().observe(this, (items) -> {
                    // A null emission is ignored, leaving the previous list and visibility in
                    // place; an empty list hides the RecyclerView.
                    if (items == null) return;
                    recyclerView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
                    adapter.setMusicList(items);
                });
                break;
            // Mode 1 shows the starred tracks newest first, mode 2 the recent unstarred ones.
            case 1:
                viewModel.getStarredLive().observe(this, (items) -> {
                    if (items == null) return;
                    recyclerView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
                    adapter.setMusicList(items);
                });
                break;
            case 2:
                viewModel.getUnstarredLive().observe(this, (items) -> {
                    if (items == null) return;
                    recyclerView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
                    adapter.setMusicList(items);
                });
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_music);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The adapter starts empty and gets this activity twice as listener; rows appear only once
        // an observer delivers a list.
        this.adapter = new MusicAdapter(new ArrayList<>(), this, this);
        this.recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // mode is not saved with the instance state, so a recreated activity starts again at mode
        // 0.
        this.viewModel = ViewModelProviders.of(this).get(MusicViewModel.class);

        observeList();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener((view) -> {
            // (mode + 1) % 3 cycles the value through 0, 1 and 2, e.g. 2 becomes 0.
            this.mode = (this.mode + 1) % 3;

            observeList();
        });
    }

    @Override
    public boolean onLongClick(View view) {
        // The row's tag is expected to be its MediaTrack; deleteMusic runs only if the user
        // confirms.
        MediaTrack track = (MediaTrack)view.getTag();

        TucsyHelpers.ConfirmDialogHelper.showConfirmDialog(
                this,
                R.string.starred_music,
                R.string.delete_starred_music,
                () -> {
                    viewModel.deleteMusic(track);
                }
        );

        // Returning true consumes the long press.
        return true;
    }
}
