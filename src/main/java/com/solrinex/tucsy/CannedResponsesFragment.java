package com.solrinex.tucsy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Lists quick reply texts saved as a string set under "canned_responses". Tapping an entry offers
 * to delete it.
 */
public class CannedResponsesFragment extends PreferenceFragment {

    private SharedPreferences prefs;

    private PreferenceCategory responseCategory;
    /**
     * Kept in step with the category: every add or delete updates both and then saves.
     */
    Set<String> responses;
    static int addMenuId = 7;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        addPreferencesFromResource(R.xml.canned_responses_preference);
        responseCategory = (PreferenceCategory) findPreference("canned_responses_list");
        responseCategory.setTitle(R.string.canned_responses_list);

        responses = loadResponses(getActivity(), prefs);
        // HashSet order is unspecified, so entries appear in no fixed order.
        for (String str : responses) {
            Preference pref = new Preference(getActivity());
            pref.setTitle(str);
            responseCategory.addPreference(pref);
        }
    }

    public static Set<String> loadResponses(Context context, SharedPreferences prefs) {
        Set<String> stored = prefs.getStringSet("canned_responses", null);
        if (stored != null) {
            // The copy lets callers change the returned set. The set from getStringSet itself must
            // not be modified.
            Set<String> ret = new HashSet<String>(stored);
            return ret;
        }
        // Used only when the key was never stored. A saved empty set stays empty.
        String[] defaultResponses = context.getResources().getStringArray(R.array.default_canned_responses);
        Set<String> ret = new HashSet<String>();
        ret.addAll(Arrays.asList(defaultResponses));
        return ret;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem menuItem = menu.add(Menu.NONE, addMenuId, 0, R.string.add_new);
        menuItem.setIcon(android.R.drawable.ic_menu_add);
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == addMenuId) {
            final EditText txt = new EditText(getActivity());
            txt.setInputType(InputType.TYPE_CLASS_TEXT);
            txt.setHint(R.string.response_text_hint);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.add_response);
            builder.setView(txt);
            builder.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                String value = txt.getText().toString();
                // Empty input and a text already listed are dropped, so an empty or second entry
                // is never stored.
                if (!value.isEmpty() && responses.add(value)) {
                    saveResponses();
                    Preference pref = new Preference(getActivity());
                    pref.setTitle(value);
                    responseCategory.addPreference(pref);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> {
                // Canceled.
            });
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.show();
        } else if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void saveResponses() {
        SharedPreferences.Editor editor = prefs.edit();
        // Store a copy so later changes to the set are not mistaken for the stored value
        editor.putStringSet("canned_responses", new HashSet<>(responses));
        editor.apply();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        if (!isAdded())
            return false;
        // Entries have no key, so the title text identifies which response to remove.
        final String s = preference.getTitle().toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_entry);
        builder.setMessage(R.string.delete_entry_confirm);
        // Nothing is removed until the user confirms.
        builder.setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
            responses.remove(s);
            saveResponses();
            responseCategory.removePreference(preference);
        });
        builder.setNegativeButton(android.R.string.no, (dialog, whichButton) -> {
            // Canceled.
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
