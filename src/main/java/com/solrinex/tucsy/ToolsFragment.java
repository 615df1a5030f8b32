/*
 * Builds the tools screen, whose buttons open the refuel history, notes, music and news
 * activities, show a placeholder message for weather, or start walking navigation to the car. The
 * car button reads the last saved coordinates from the default shared preferences at each click
 * and passes them to Google Maps as a navigation intent. The fragment keeps no state of its own
 * between clicks.
 */
package com.solrinex.tucsy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

public class ToolsFragment extends Fragment {
    public ToolsFragment() { }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tools, container, false);
        // Preferences are fetched once here but read inside the click handler, so each click sees
        // the values saved at that moment.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Button findCarButton = rootView.findViewById(R.id.find_my_car);
        findCarButton.setOnClickListener(view -> {
            // The -1 defaults never reach the URI, because the branch below requires both keys to
            // exist.
            float lastLocationLatitude = prefs.getFloat("last_location_lat", -1);
            float lastLocationLongitude = prefs.getFloat("last_location_lon", -1);
            boolean enabled = prefs.getBoolean("enable_find_my_car", true);
            // Both coordinates must be saved; a saved one may be zero or negative (south of the
            // equator, west of Greenwich). The location is also refused while connected, or when
            // the feature is off (it defaults to on).
            if (!(prefs.contains("last_location_lat") && prefs.contains("last_location_lon")) || NetworkCommunicationsService.isConnected() || !enabled) {
                Snackbar.make(rootView, "Car location unavailable!", Snackbar.LENGTH_LONG).show();
            } else {
                // Float.toString keeps sign and decimals: 45.5 and -9.25 give
                // "google.navigation:q=45.5,-9.25&mode=w".
                String locationUri = Float.toString(lastLocationLatitude) + "," + Float.toString(lastLocationLongitude);
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + locationUri + "&mode=w");
                Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Limits the intent to the Maps package, so no app chooser is shown.
                intent.setPackage("com.google.android.apps.maps");
                startActivity(intent);
            }
        });
        Button addRefuelButton = rootView.findViewById(R.id.insert_refuel);
        // The intent's context only resolves the target class; the launch goes through the
        // fragment's host whichever context is passed.
        addRefuelButton.setOnClickListener(view -> startActivity(new Intent(getActivity().getApplicationContext(), FuelHistoryActivity.class)));
        Button addNoteButton = rootView.findViewById(R.id.insert_note);
        addNoteButton.setOnClickListener(view -> startActivity(new Intent(getActivity(), NotesActivity.class)));
        Button weatherApp = rootView.findViewById(R.id.weather);
        weatherApp.setOnClickListener(view -> Snackbar.make(rootView, "Coming soon...", Snackbar.LENGTH_LONG).show());
        Button musicApp = rootView.findViewById(R.id.music);
        musicApp.setOnClickListener(view -> startActivity(new Intent(getActivity().getApplicationContext(), MusicActivity.class)));
        Button newsApp = rootView.findViewById(R.id.news);
        newsApp.setOnClickListener(view -> startActivity(new Intent(getActivity().getApplicationContext(), NewsActivity.class)));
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
}
