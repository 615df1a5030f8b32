/*
 * Shows saved navigation places as preferences and lets the user edit them. Home, work, favourite
 * and history places are stored in the default SharedPreferences as JSON strings. loadPlaces
 * parses them into the fields, refreshViews copies the fields into the preference tree, and
 * savePlaces writes the fields back. Each edit changes the fields first and then calls
 * refreshViews and savePlaces, in that order. New locations come from a location picker started
 * with a request code, and onActivityResult uses that code to decide whether the result becomes a
 * favourite, home or work place.
 */
package com.solrinex.tucsy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.mapbox.geojson.Point;
import com.schibstedspain.leku.LocationPickerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;


public class TucsyMapPrefsFragment extends PreferenceFragment {

    /**
     * Null when nothing is stored or the stored JSON cannot be read; refreshViews then shows an
     * empty summary for that row.
     */
    MapBoxHandlerService.Place homePlace, workPlace;
    /**
     * In-memory copies of the stored lists, kept in stored order. The preference rows are rebuilt
     * from these lists, and removePlace and savePlaces work on the lists, not on the rows.
     */
    List<MapBoxHandlerService.Place> favouritePlaces = new ArrayList<>();
    List<MapBoxHandlerService.Place> historyPlaces = new ArrayList<>();

    /**
     * Set in onCreate from the inflated resource. refreshViews uses all four, so it may only run
     * after onCreate has looked them up.
     */
    private Preference homePlacePref, workPlacePref;
    private PreferenceCategory favouritesCategory, historyCategory;


    /**
     * A key that is absent or holds "" makes the JSON constructor throw, and the catch blocks turn
     * that into a null place or an empty list. Each key has its own catch, so a bad home value
     * does not stop work, favourites or history from loading.
     */
    void loadPlaces() {
        SharedPreferences sps = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        String home = sps.getString("nav_home", "");
        String work = sps.getString("nav_work", "");
        String favourite = sps.getString("nav_favourite", "");
        String history = sps.getString("nav_history", "");

        try {
            JSONObject oHome = new JSONObject(home);
            String name = oHome.optString("name", "");
            String location = oHome.optString("location", "");
            // Point takes longitude first, so lon and lat are passed in that order. optDouble
            // yields NaN for a missing coordinate instead of throwing.
            Point point = Point.fromLngLat(oHome.optDouble("lon"), oHome.optDouble("lat"));
            homePlace = new MapBoxHandlerService.Place(name, location, point, "home");
        } catch (Throwable ex) {
            homePlace = null;
        }

        try {
            JSONObject oWork = new JSONObject(work);
            String name = oWork.optString("name", "");
            String location = oWork.optString("location", "");
            Point point = Point.fromLngLat(oWork.optDouble("lon"), oWork.optDouble("lat"));
            workPlace = new MapBoxHandlerService.Place(name, location, point, "work");
        } catch (Throwable ex) {
            workPlace = null;
        }

        // Cleared before parsing so that repeated calls do not append duplicates. If parsing fails
        // partway through, the entries added before the failure stay in the list.
        favouritePlaces.clear();
        try {
            JSONArray aFavourites = new JSONArray(favourite);
            int itemCount = aFavourites.length();
            for (int i = 0; i < itemCount; i++) {
                JSONObject toAdd = aFavourites.optJSONObject(i);
                // Array entries that are not objects are skipped instead of failing the whole
                // list.
                if (toAdd != null) {
                    String name = toAdd.optString("name", "");
                    String location = toAdd.optString("location", "");
                    Point point = Point.fromLngLat(toAdd.optDouble("lon"), toAdd.optDouble("lat"));
                    MapBoxHandlerService.Place place = new MapBoxHandlerService.Place(name, location, point, "saved");
                    favouritePlaces.add(place);
                }
            }
        } catch (Throwable ex) {
        }

        // History is rebuilt the same way, but tagged "history" instead of "saved".
        historyPlaces.clear();
        try {
            JSONArray aHistory = new JSONArray(history);
            int itemCount = aHistory.length();
            for (int i = 0; i < itemCount; i++) {
                JSONObject toAdd = aHistory.optJSONObject(i);
                if (toAdd != null) {
                    String name = toAdd.optString("name", "");
                    String location = toAdd.optString("location", "");
                    Point point = Point.fromLngLat(toAdd.optDouble("lon"), toAdd.optDouble("lat"));
                    MapBoxHandlerService.Place place = new MapBoxHandlerService.Place(name, location, point, "history");
                    historyPlaces.add(place);
                }
            }
        } catch (Throwable ex) {
        }
    }


    /**
     * The favourite and history rows are discarded and recreated on every call, so the lists are
     * the source of truth. The new rows are FavouritePlacePreference or HistoryPlacePreference,
     * and onPreferenceTreeClick uses that type to tell them apart.
     */
    void refreshViews(Context context) {
        // Home place
        if (homePlace != null) {
            homePlacePref.setSummary(homePlace.location);
        } else {
            homePlacePref.setSummary("");
        }

        // Work place
        if (workPlace != null) {
            workPlacePref.setSummary(workPlace.location);
        } else {
            workPlacePref.setSummary("");
        }

        // Favourite places
        favouritesCategory.removeAll();
        for (MapBoxHandlerService.Place fp : favouritePlaces) {
            Preference newPref = new TucsyMapPrefsFragment.FavouritePlacePreference(context);
            newPref.setTitle(fp.name);
            newPref.setSummary(fp.location);
            favouritesCategory.addPreference(newPref);
        }
        // History places
        historyCategory.removeAll();
        for (MapBoxHandlerService.Place hp : historyPlaces) {
            Preference newPref = new TucsyMapPrefsFragment.HistoryPlacePreference(context);
            newPref.setTitle(hp.name);
            newPref.setSummary(hp.location);
            historyCategory.addPreference(newPref);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or empty results are ignored. A missing latitude or longitude extra falls back
        // to 0.0.
        if (resultCode == Activity.RESULT_OK && data != null) {
            double dLatitude = data.getDoubleExtra("latitude", 0.0);
            double dLongitude = data.getDoubleExtra("longitude", 0.0);
            String locationAddress = data.getStringExtra("location_address");

            // 76 comes from the add-favourite row and asks for a name before saving. 77 and 78
            // come from the home and work rows, and their result is stored at once under the
            // localized home or work label.
            if (requestCode == 76) {
                showAddPlaceDialog(dLatitude, dLongitude, locationAddress, "");
            } else if (requestCode == 77) {
                homePlace = new MapBoxHandlerService.Place(getResources().getString(R.string.home), locationAddress, Point.fromLngLat(dLongitude, dLatitude), "home");
                refreshViews(getActivity());
                savePlaces(getActivity());
            } else if (requestCode == 78) {
                workPlace = new MapBoxHandlerService.Place(getResources().getString(R.string.work), locationAddress, Point.fromLngLat(dLongitude, dLatitude), "work");
                refreshViews(getActivity());
                savePlaces(getActivity());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Note to always call the super onCreate method.
        // Places are loaded before the preference tree exists. Both must be ready before the
        // refreshViews call at the end.
        loadPlaces();

        // The preference tree must exist before findPreference can return the rows looked up
        // below.
        addPreferencesFromResource(R.xml.pref_maps);

        homePlacePref = findPreference("set_home_place");
        homePlacePref.setOnPreferenceClickListener(preference -> {
            startPicker(77);
            return true;
        });

        workPlacePref = findPreference("set_work_place");
        workPlacePref.setOnPreferenceClickListener(preference -> {
            startPicker(78);
            return true;
        });

        favouritesCategory = (PreferenceCategory) findPreference("favourite_places_category");
        historyCategory = (PreferenceCategory) findPreference("history_places_category");

        findPreference("add_favourite_place").setOnPreferenceClickListener(preference -> {
            startPicker(76);
            return true;
        });

        // Clearing writes "" rather than "[]". loadPlaces reads that back as an empty history
        // because the JSONArray constructor throws on it. Only the history key is touched here,
        // whereas savePlaces rewrites all four keys.
        findPreference("clear_nav_history").setOnPreferenceClickListener(preference -> {
            historyCategory.removeAll();
            historyPlaces.clear();
            SharedPreferences sps1 = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            SharedPreferences.Editor editor = sps1.edit();
            editor.putString("nav_history", "");
            editor.apply();
            return true;
        });

        // Runs last because it needs the four preference fields set above and the places loaded at
        // the start.
        refreshViews(getActivity().getApplicationContext());
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // A click that arrives while the fragment is not attached is ignored, because the dialogs
        // below need getActivity.
        if (!isAdded()) {
            return false;
        }
        if (preference instanceof TucsyMapPrefsFragment.FavouritePlacePreference) {
            // refreshViews set the title from the name and the summary from the location, so the
            // pair serves as the key for finding the Place again. If there are duplicates, the
            // first matching place is the one acted on.
            final String what = preference.getTitle().toString();
            final String where = preference.getSummary().toString();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Delete selected place?");
            // OK goes through removePlace, which also refreshes the rows and saves.
            builder.setPositiveButton("OK", (dialog, which) -> {
                removePlace(what, where, favouritePlaces);
            });
            builder.setNegativeButton("Cancel", (dialog, which) -> {
                dialog.dismiss();
            });
            builder.show();
        } else if (preference instanceof TucsyMapPrefsFragment.HistoryPlacePreference) {
            final String what = preference.getTitle().toString();
            final String where = preference.getSummary().toString();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Save or delete selected place?");
            // Save opens the naming dialog prefilled with the history name, then removes the
            // history entry at once, before the dialog is answered. The new favourite is only
            // added if the user confirms that dialog.
            builder.setPositiveButton("Save", (dialog, which) -> {
                for (MapBoxHandlerService.Place p: historyPlaces) {
                    if (p.name.equals(what) && p.location.equals(where)) {
                        showAddPlaceDialog(p.point.latitude(), p.point.longitude(), p.location, p.name);
                        removePlace(what, where, historyPlaces);
                        break;
                    }
                }

            });
            builder.setNegativeButton("Delete", (dialog, which) -> {
                removePlace(what, where, historyPlaces);
            });
            builder.show();
        }
        // The custom rows handled above are still passed to the superclass, and its result is
        // returned.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Writes favourites, home, work and history. Places whose toJson returns null are
     * dropped. A null home or work is stored as "", which loadPlaces reads back
     * as null.
     */
    void savePlaces(Context context){
        // apply updates the in-memory values immediately and writes to disk in the background, so
        // later reads in this process see the new data.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        JSONArray aFav = new JSONArray();
        for (MapBoxHandlerService.Place fav : favouritePlaces) {
            JSONObject o = fav.toJson();
            if (o == null) continue;
            aFav.put(o);
        }
        editor.putString("nav_favourite", aFav.toString());
        JSONArray aHistory = new JSONArray();
        for (MapBoxHandlerService.Place place : historyPlaces) {
            JSONObject o = place.toJson();
            if (o == null) continue;
            aHistory.put(o);
        }
        editor.putString("nav_history", aHistory.toString());
        editor.putString("nav_home", homePlace == null ? "" : homePlace.toJsonString());
        editor.putString("nav_work", workPlace == null ? "" : workPlace.toJsonString());

        editor.apply();
    }

    /**
     * Marker subclasses with no behaviour of their own. onPreferenceTreeClick checks their type to
     * choose between the delete dialog and the save-or-delete dialog.
     */
    class FavouritePlacePreference extends Preference {
        FavouritePlacePreference(Context context) {
            super(context);
        }
    }
    class HistoryPlacePreference extends Preference {
        HistoryPlacePreference(Context context) {
            super(context);
        }
    }

    /**
     * requestCode is what onActivityResult receives back, and it selects what the
     * picked location becomes.
     */
    private void startPicker(int requestCode) {
        // The picker's result comes back to this fragment's onActivityResult because the fragment,
        // not the activity, starts it.
        Intent i = new LocationPickerActivity.Builder()
                .withDefaultLocaleSearchZone()
                .shouldReturnOkOnBackPressed()
                .withZipCodeHidden()
                .withSatelliteViewHidden()
                .withGooglePlacesEnabled()
                .withUnnamedRoadHidden()
                .build(getActivity().getApplicationContext());
        startActivityForResult(i, requestCode);
    }

    /**
     * defaultName must not be null, since isEmpty is called on it; an empty string leaves the
     * field blank. The entered name is used as typed, including an empty name, and confirming
     * always stores the place as a favourite tagged "saved".
     */
    void showAddPlaceDialog(double dLatitude, double dLongitude, String locationAddress, String defaultName) {
        final EditText edittext = new EditText(getActivity());
        if (!defaultName.isEmpty()) {
            edittext.setText(defaultName);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Place name");
        builder.setView(edittext);

        builder.setPositiveButton("OK", (dialog, which) -> {
            String newPlaceName = edittext.getText().toString();
            // Coordinates are passed longitude first to match Point.fromLngLat.
            MapBoxHandlerService.Place newPlace = new MapBoxHandlerService.Place(newPlaceName, locationAddress, Point.fromLngLat(dLongitude, dLatitude), "saved");
            favouritePlaces.add(newPlace);
            refreshViews(getActivity());
            savePlaces(getActivity());
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * Removes only the first place whose name and location both match. The break ends the for-each
     * loop right after the removal, so the loop never advances over the changed list. If nothing
     * matches, the rows are still refreshed and saved.
     */
    void removePlace(String what, String where, List<MapBoxHandlerService.Place> places) {
        for (MapBoxHandlerService.Place p : places) {
            if (p.name.equals(what) && p.location.equals(where)) {
                places.remove(p);
                break;
            }
        }
        refreshViews(getActivity());
        savePlaces(getActivity());
    }
}
