/*
 * Builds the music settings screen. It binds a cover-art option, clears the music info cache on
 * request, and keeps a login check box in step with three stored token strings. It also lists
 * every installed app as a check box so the user can pick the direct music apps. The chosen
 * package names live in selectedApps, read from SharedPreferences in onCreate and written back
 * after each toggle. An AsyncTask collects and sorts the apps off the main thread behind a
 * progress dialog, then adds them to the category when it finishes.
 */
package com.solrinex.tucsy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.solrinex.tucsy.data.MediaInfoDB;
import com.solrinex.tucsy.media.SpotifyService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MusicFragment extends PreferenceFragment {
    /**
     * Working copy of the chosen package names. getDirectMusicApps hands back a new HashSet rather
     * than the set held by SharedPreferences, so this copy can be edited before it is stored
     * again.
     */
    private Set<String> selectedApps;
    private SharedPreferences preferences;

    private PreferenceCategory category;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        addPreferencesFromResource(R.xml.pref_music);

        CheckBoxPreference cover_art_pref = (CheckBoxPreference)findPreference("download_cover_art");
        SettingsActivity.bindPreferenceSummary(cover_art_pref);

        this.category = (PreferenceCategory)findPreference("direct_music_apps");

        // The title is set here in code, replacing any title given in the XML.
        category.setTitle("Direct music apps");
        this.selectedApps = getDirectMusicApps(this.preferences);

        Preference clear_music_cache = findPreference("clear_music_cache");
        // deleteAll runs on a new thread so the click handler returns at once; nothing reports
        // when it ends, and nothing on screen is refreshed.
        clear_music_cache.setOnPreferenceClickListener((Preference pref) -> {
            MediaInfoDB db = MediaInfoDB.getInstance(getActivity().getApplicationContext());
            Thread th = new Thread(() -> {
                db.getMusicInfoDao().deleteAll();
            });
            th.start();
            return true;
        });

        String spotify_access_token = preferences.getString("spotify_access_token", "");
        String spotify_access_code = preferences.getString("spotify_access_code", "");
        String spotify_refresh_token = preferences.getString("spotify_refresh_token", "");

        CheckBoxPreference loginPref = (CheckBoxPreference)findPreference("spotify_login");
        // The box shows as logged in only when all three stored strings are non-empty; any one
        // empty reads as logged out.
        loginPref.setChecked(!spotify_access_token.isEmpty() && !spotify_access_code.isEmpty() && !spotify_refresh_token.isEmpty());
        loginPref.setOnPreferenceChangeListener((Preference preference, Object newValue) -> {
            Boolean val = (Boolean)newValue;
            // Checking starts the login flow. Unchecking writes empty strings instead of removing
            // the keys, which the check above treats the same way. Returning true lets the box
            // take the new value either way.
            if (val)
                SpotifyService.startLogin(getActivity());
            else {
                this.preferences.edit()
                        .putString("spotify_access_token", "")
                        .putString("spotify_access_code", "")
                        .putString("spotify_refresh_token", "")
                        .apply();
            }

            return true;
        });

        // THREAD_POOL_EXECUTOR lets the task run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        AppListTask task = new AppListTask(getActivity().getApplicationContext());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Clicks that arrive after the fragment is detached are ignored.
        if (!isAdded())
            return false;

        // App rows update the selection here; every other preference gets the default handling.
        if (preference instanceof AppPreference) {
            toggleApp((AppPreference)preference);
            return true;
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    // Helper methods
    public static Set<String> getDirectMusicApps(SharedPreferences preferences) {
        String DIRECT_MUSIC_APP_KEY = "direct_music_apps";
        // A null default tells a key that was never saved apart from a saved empty set. An empty
        // saved set comes back empty, while an absent key yields the three default package names.
        // The defaults are stored only once toggleApp saves.
        Set<String> selectedApps = preferences.getStringSet(DIRECT_MUSIC_APP_KEY, null);
        if (selectedApps != null)
            return new HashSet<>(selectedApps);

        selectedApps = new HashSet<>();
        selectedApps.add("com.google.android.music");
        selectedApps.add("com.spotify.music");
        selectedApps.add("com.amazon.mp3");
        return selectedApps;
    }

    private void saveDirectMusicApps() {
        String DIRECT_MUSIC_APP_KEY = "direct_music_apps";
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putStringSet(DIRECT_MUSIC_APP_KEY, this.selectedApps);
        editor.apply();
    }

    private void toggleApp(AppPreference preference) {
        // Removing needs the package in the set and the box unchecked. Adding needs it absent and
        // the box checked. Any other case leaves the set unchanged, but it is still saved.
        boolean removing = !preference.isChecked();

        if (selectedApps.contains(preference.packageName)) {
            if (removing) selectedApps.remove(preference.packageName);
        }
        else
            if (!removing) selectedApps.add(preference.packageName);

        this.saveDirectMusicApps();
    }


    // AppListTask as Async task
    private class AppListTask extends AsyncTask<Void, Void, Void> {
        /**
         * Created in onPreExecute on the main thread and dismissed in onPostExecute.
         */
        private ProgressDialog progressDialog = null;
        List<AppPreference> apps = new ArrayList<>();
        Context context = null;

        AppListTask(Context ctx) {
            this.context = ctx;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // doInBackground only builds the AppPreference objects; they join the category in
            // onPostExecute, back on the main thread.
            final PackageManager pm = context.getPackageManager();
            //get a list of installed apps.
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo packageInfo : packages) {
                AppPreference ap = new AppPreference(context, packageInfo.packageName);
                final CharSequence title = pm.getApplicationLabel(packageInfo);

                ap.setTitle(title);

                Drawable icon = packageInfo.loadIcon(pm);
                // Each box starts checked when its package is already in selectedApps.
                ap.setDefaultValue(MusicFragment.this.selectedApps.contains(packageInfo.packageName));
                ap.setIcon(icon);

                this.apps.add(ap);
            }

            // Sorting by title puts the list in the order the user reads, not in package-name
            // order.
            Collections.sort(this.apps, new AppTitleComparator());

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = new ProgressDialog(MusicFragment.this.getActivity());
            this.progressDialog.setTitle("Apps list");
            this.progressDialog.setMessage("loading...");
            this.progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            for(AppPreference ap: this.apps) {
                category.addPreference(ap);
            }
            try {
                // A failed dismiss, for example after the activity has gone away, is printed and
                // otherwise ignored.
                this.progressDialog.dismiss();
            } catch (Throwable ignored) { ignored.printStackTrace();}
        }
    }

    private class AppTitleComparator implements Comparator<AppPreference> {
        @Override
        public int compare(AppPreference ap1, AppPreference ap2) {
            String title1 = ap1.getTitle().toString();
            String title2 = ap2.getTitle().toString();

            // Lowercasing both titles makes the order case-insensitive. "apple" and "Banana" sort
            // as apple, Banana, whereas a plain compareTo would put "Banana" first because
            // uppercase letters sort lower.
            int res = title1.toLowerCase().compareTo(title2.toLowerCase());
            return res;
        }
    }


    // AppPreference class
    class AppPreference extends CheckBoxPreference {
        /**
         * Package name of the app this box stands for; it is the value added to or removed from
         * selectedApps.
         */
        String packageName;

        AppPreference(Context ctx, String packageName) {
            super(ctx);
            this.packageName = packageName;
        }
    }
}
