/*
 * Lists stored news links from the view model's LiveData. A tap opens the item's link through a
 * browser chooser, and a long press deletes the item after a confirm dialog. It reuses the music
 * layout and the music confirm strings, and its floating button has an empty handler.
 */
package com.solrinex.tucsy;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.solrinex.tucsy.data.MediaInfo;
import com.solrinex.tucsy.data.NewsViewModel;
import com.solrinex.tucsy.data.NewsAdapter;

import java.util.ArrayList;

public class NewsActivity extends AppCompatActivity implements View.OnLongClickListener, View.OnClickListener {
    private NewsViewModel viewModel;
    private NewsAdapter adapter;
    private RecyclerView recyclerView;

    @Override
    public void onClick(View view) {
        MediaInfo mi = (MediaInfo) view.getTag();
        // A row without a MediaInfo tag is ignored.
        if (mi == null)
            return;

        String url = mi.keyName;
        if(!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));

        // The chooser asks the user for an app each time instead of using a default handler.
        startActivity(Intent.createChooser(browserIntent, "Open with"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_music);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        this.adapter = new NewsAdapter(new ArrayList<>(), this, this);
        this.recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        this.viewModel = ViewModelProviders.of(this).get(NewsViewModel.class);
        viewModel.getNewsList().observe(this, (items) -> {
            // Null emissions are skipped; an empty list hides the RecyclerView.
            if (items == null) return;
            recyclerView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
            adapter.setItems(items);
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener((view) -> {
        });
    }

    @Override
    public boolean onLongClick(View view) {
        MediaInfo mi = (MediaInfo)view.getTag();

        TucsyHelpers.ConfirmDialogHelper.showConfirmDialog(
                this,
                R.string.starred_music,
                R.string.delete_starred_music,
                () -> {
                    viewModel.deleteNews(mi);
                }
        );

        // Returning true consumes the long press.
        return true;
    }
}
