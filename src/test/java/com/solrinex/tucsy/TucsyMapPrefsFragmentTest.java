/*
 * Drives the map-places settings screen as a user would, through its preference rows, its dialogs
 * and the location picker. It checks what is saved as JSON in the nav_home, nav_favourite and
 * nav_history preferences. setUp gives the app a granted GPS fix and pick lets the picker answer
 * with it, so a picked place has those coordinates. Each test calls open before tapping. The other
 * helpers find rows by key or title, answer the top dialog, and read back the saved names and row
 * counts.
 */
package com.solrinex.tucsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.schibstedspain.leku.LocationPickerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The map places in the settings, as the settings screen shows them and the picker answers. */
@RunWith(RobolectricTestRunner.class)
public class TucsyMapPrefsFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private Activity activity;
    private TucsyMapPrefsFragment fragment;

    @Before
    public void setUp() {
        // Fine location is granted and GPS enabled before the fix is simulated; the picker's
        // answer carries these coordinates, 44.9408 and 10.4817, which the home test checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.9408);
        here.setLongitude(10.4817);
        shadowOf(manager).simulateLocation(here);
    }

    private void open() {
        // The fragment extra with no headers opens the settings straight onto this fragment, which
        // is then the first one in the fragment manager.
        Intent intent = new Intent(app, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, TucsyMapPrefsFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        fragment = (TucsyMapPrefsFragment) activity.getFragmentManager().getFragments().get(0);
    }

    /** Taps the row with this key or title. */
    private void tap(String keyOrTitle) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Rows are matched on key or title in list order, and the first match wins; a row with a
        // null title compares as the text null.
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference row = (Preference) adapter.getItem(i);
            if (keyOrTitle.equals(row.getKey()) || keyOrTitle.equals(String.valueOf(row.getTitle()))) {
                // The click needs no view, only the position and id; idling the looper lets any
                // dialog or picker it starts come up.
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No row " + keyOrTitle);
    }

    /** The picker that the tap opened answers with the phone's place. */
    private void pick() {
        // Takes the request that the tap started for a result and builds the picker from that same
        // intent. It then passes the picker's result code and data back to the settings activity,
        // as if the user had accepted the place at once.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(LocationPickerActivity.class, request.intent).create().get();
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the dialog in front with this button, after typing the text if it asks for one. */
    private void answer(int button, String text) {
        // Works only on the most recent dialog, which must be an AppCompat AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            // Text goes into the first EditText found; if the dialog has none, findEditText
            // returns null and setText fails.
            findEditText(dialog.getWindow().getDecorView()).setText(text);
        }
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first, children in order, and returns the first EditText found, or null.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String names(String key) throws Exception {
        // A missing key reads as [], and so does an empty saved string. Names come back
        // comma-joined in list order, for example B,C, or empty for an empty list.
        JSONArray places = new JSONArray(prefs.getString(key, "[]").isEmpty() ? "[]" : prefs.getString(key, "[]"));
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < places.length(); i++) {
            names.append(names.length() == 0 ? "" : ",").append(places.getJSONObject(i).getString("name"));
        }
        return names.toString();
    }

    private int rows(String category) {
        // The category must exist as a PreferenceGroup; the count is the number of its rows.
        return ((PreferenceGroup) fragment.findPreference(category)).getPreferenceCount();
    }

    @Test
    public void homeAndFavouritesArePickedAndKeptForTheMap() throws Exception {
        open();
        tap("set_home_place");
        pick();
        // The home place is one JSON object, not a list, with type home and the picked
        // coordinates.
        JSONObject home = new JSONObject(prefs.getString("nav_home", ""));
        assertEquals("home", home.getString("type"));
        assertEquals(44.9408, home.getDouble("lat"), 1e-9);
        assertEquals(10.4817, home.getDouble("lon"), 1e-9);

        tap("add_favourite_place");
        pick();
        // The typed name becomes the favourite's name and its row title, which the later tap uses.
        answer(DialogInterface.BUTTON_POSITIVE, "Gym");
        assertEquals("Gym", names("nav_favourite"));
        assertEquals(1, rows("favourite_places_category"));

        // Tapping the favourite and pressing the positive button removes it from both the
        // preference and the screen.
        tap("Gym");
        answer(DialogInterface.BUTTON_POSITIVE, null);
        assertEquals("", names("nav_favourite"));
        assertEquals(0, rows("favourite_places_category"));
    }

    @Test
    public void historyEntriesAreSavedDeletedAndClearedForGood() throws Exception {
        // The history is seeded before open, so the screen builds its rows from it; each entry has
        // a name, a location and coordinates.
        prefs.edit().putString("nav_history", "[{\"name\":\"A\",\"location\":\"a\",\"lat\":44.1,\"lon\":10.1},"
                + "{\"name\":\"B\",\"location\":\"b\",\"lat\":44.2,\"lon\":10.2},"
                + "{\"name\":\"C\",\"location\":\"c\",\"lat\":44.3,\"lon\":10.3}]").apply();
        open();
        tap("A");
        answer(DialogInterface.BUTTON_POSITIVE, null); // Save
        answer(DialogInterface.BUTTON_POSITIVE, null); // under its own name
        assertEquals("A", names("nav_favourite"));
        // Saving A moves it: it joins the favourites and leaves the history.
        assertEquals("B,C", names("nav_history"));

        tap("B");
        answer(DialogInterface.BUTTON_NEGATIVE, null); // Delete
        assertEquals("C", names("nav_history"));

        tap("clear_nav_history");
        tap("A");
        answer(DialogInterface.BUTTON_POSITIVE, null); // delete the favourite: the lists are saved again
        assertEquals("", names("nav_history"));
        assertEquals(0, rows("history_places_category"));
        // Opening the screen again rebuilds it from the preferences, so these checks show that the
        // clear was saved, not just shown.
        open();
        assertEquals(0, rows("history_places_category"));
        assertTrue(names("nav_favourite").isEmpty());
    }
}
