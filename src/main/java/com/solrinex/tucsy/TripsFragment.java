/*
 * Lists saved trips in a RecyclerView fed by TripViewModel's LiveData, switching to a placeholder
 * text when the list is empty. The fragment is its own click and long-click listener and is handed
 * to TripsAdapter, so each row must carry its Trip2 in the view tag. A click opens the details
 * activity for that trip's id; a long click asks for confirmation and then deletes that trip, and
 * the floating button confirms before deleting all trips. Deletions go through the view model; the
 * visible list changes only through the observer.
 */
package com.solrinex.tucsy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.solrinex.tucsy.data.Trip2;
import com.solrinex.tucsy.data.TripViewModel;
import com.solrinex.tucsy.data.TripsAdapter;

import java.util.ArrayList;
import java.util.List;

public class TripsFragment extends Fragment implements View.OnLongClickListener, View.OnClickListener {
    public TripsFragment() {
    }
    private TripViewModel viewModel;
    private TripsAdapter adapter;
    private RecyclerView recyclerView;
    private TextView noTripsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Request code sent with each details launch.
     */
    int tripRequestCode = 7;
    @Override
    public void onClick(View v) {
        // The row's tag must be a Trip2; its tripId travels under the "trip_timestamp" extra key.
        final Trip2 trip = (Trip2) v.getTag();
        Intent detailsActivity = new Intent(getActivity(), TripDetailsScrollingActivity.class);
        detailsActivity.putExtra("trip_timestamp", trip.tripId);
        startActivityForResult(detailsActivity, tripRequestCode);
    }

    public interface Callback {
        void onDone();
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trips, container, false);
        noTripsView = rootView.findViewById(R.id.no_trips);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        // Starts with an empty list; rows appear when the LiveData observer delivers trips.
        adapter = new TripsAdapter(new ArrayList<>(), TripsFragment.this, TripsFragment.this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // The view model is scoped to this fragment, so it survives configuration changes while
        // views are rebuilt.
        viewModel = ViewModelProviders.of(this).get(TripViewModel.class);
        // Observing with the view lifecycle drops the observer when the view is destroyed, so a
        // recreated view does not leave duplicate observers.
        viewModel.getTrips().observe(getViewLifecycleOwner(), new Observer<List<Trip2>>() {
            @Override
            public void onChanged(List<Trip2> trips) {
                // An empty list shows the placeholder and hides the list; any trips reverse that.
                noTripsView.setVisibility((trips.size() > 0) ? View.GONE : View.VISIBLE);
                recyclerView.setVisibility((trips.size() > 0) ? View.VISIBLE : View.GONE);
                adapter.setItems(trips);
            }
        });

        FloatingActionButton fab = rootView.findViewById(R.id.fab);
        fab.setOnClickListener(view -> {
            // deleteAllTrips runs only if the dialog is confirmed.
            TucsyHelpers.ConfirmDialogHelper.showConfirmDialog(getActivity(), R.string.delete_trips, R.string.delete_all_trips, () -> {
                viewModel.deleteAllTrips();
            });
        });
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onLongClick(View v) {
        // The id is read now and captured, so the confirm deletes this trip even if the row is
        // rebound meanwhile.
        final long tripId = ((Trip2) v.getTag()).tripId;
        TucsyHelpers.ConfirmDialogHelper.showConfirmDialog(getActivity(), R.string.delete_trips, R.string.delete_trip, () -> {
            viewModel.deleteTrip(tripId);
        });
        // Returning true consumes the long press, so no click follows and the details screen does
        // not open.
        return true;
    }

}
