package com.solrinex.tucsy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Preference screen that lists launchable apps as checkboxes. The checked package names are saved
 * under "enabled_applist".
 */
public class ApplicationFilterFragment extends PreferenceFragment {

    private PreferenceCategory appCategory;
    /**
     * This set is always replaced with a new one rather than changed in place, so each save hands
     * the editor a fresh instance.
     */
    private Set<String> selectedPackages;
    private SharedPreferences prefs;
    static int selectAllId = 7, selectNoneId = 9;

    class AppPreference extends CheckBoxPreference {
        // Package name of the app this preference represents
        private String packageName;

        AppPreference(Context context) {
            super(context);
        }

        String getPackageName() {
            return packageName;
        }

        void setPackageName(String p) {
            packageName = p;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        addPreferencesFromResource(R.xml.list_preference);
        appCategory = (PreferenceCategory) findPreference("filterlist");
        appCategory.setTitle("Application White List");

        // This must load before the background task starts, because the task reads it to set each
        // box's initial state.
        selectedPackages = loadEnabledPackages(prefs);

        // The loader gets the application context so its background work holds no reference to the
        // activity.
        new AppListLoader(getActivity().getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sorts apps by title, ignoring case. Lower-casing uses the default locale.
     */
    private class TitleComparator implements Comparator<AppPreference> {
        @Override
        public int compare(AppPreference a, AppPreference b) {
            return a.getTitle().toString().toLowerCase().compareTo(b.getTitle().toString().toLowerCase());
        }

    }

    private class AppListLoader extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog = null;
        List<AppPreference> apps = new ArrayList<>();
        Context context = null;

        AppListLoader(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            // Only apps with a launcher activity are listed. An app with several launcher
            // activities produces one entry per activity.
            List<ResolveInfo> activityList = packageManager.queryIntentActivities(intent, 0);
            for (ResolveInfo info : activityList) {
                ApplicationInfo app = info.activityInfo.applicationInfo;
                AppPreference checkBoxAppPreference = new AppPreference(context);
                checkBoxAppPreference.setTitle(packageManager.getApplicationLabel(app));
                Drawable icon = app.loadIcon(packageManager);
                checkBoxAppPreference.setPackageName(app.packageName);
                // This preference has no key, so its default value becomes the initial checked
                // state once it is attached to the category.
                if (ApplicationFilterFragment.this.selectedPackages.contains(app.packageName))
                    checkBoxAppPreference.setDefaultValue(true);
                else
                    checkBoxAppPreference.setDefaultValue(false);
                checkBoxAppPreference.setIcon(icon);
                apps.add(checkBoxAppPreference);
            }
            Collections.sort(apps, new TitleComparator());
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog needs the activity here, not the application context held by the loader.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Apps list");
            progressDialog.setMessage("loading...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            for (AppPreference appPreference : apps) {
                ApplicationFilterFragment.this.appCategory.addPreference(appPreference);
            }
            // The fragment or its activity may be gone by the time loading ends, so a failed
            // dismiss is only logged.
            try {
                progressDialog.dismiss();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, selectAllId, 0, "Select all"),
                MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, selectNoneId, 0, "Select none"),
                MenuItem.SHOW_AS_ACTION_NEVER);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == selectAllId || item.getItemId() == selectNoneId) {
            // This is zero until the loader has finished, and then both menu items do nothing.
            int n = appCategory.getPreferenceCount();
            boolean checked = item.getItemId() == selectAllId;
            for (int i = 0; i < n; ++i) {
                // The cast assumes every child of the category is an AppPreference.
                AppPreference pref = (AppPreference) appCategory.getPreference(i);
                pref.setChecked(checked);
                // setChecked does not trigger a tree click, so the saved selection is synced here
                // for each box.
                toggleAppSelection(pref);
            }
        } else if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (!isAdded())
            return false;
        // The checkbox has already flipped by the time this runs, so isChecked gives the new
        // state.
        if (preference instanceof AppPreference) {
            toggleAppSelection((AppPreference) preference);
            return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    public static Set<String> loadEnabledPackages(SharedPreferences prefs) {
        // The set returned by getStringSet must not be modified, hence the copy.
        Set<String> apps = prefs.getStringSet("enabled_applist", null);
        if (apps != null) {
            Set<String> ret = new HashSet<String>(apps);
            return ret;
        }
        // These defaults apply only when nothing was ever stored. A saved empty selection comes
        // back empty.
        Set<String> ret = new HashSet<String>();
        ret.add("com.whatsapp");
        ret.add("org.telegram.messenger");
        ret.add("com.google.android.gm");
        ret.add("com.google.android.apps.messaging");
        ret.add("com.google.android.dialer");
        ret.add("com.android.dialer");
        ret.add("com.android.mms");
        ret.add("com.facebook.orca");
        ret.add("com.facebook.lite");
        ret.add("com.spotify.music");
        ret.add("com.google.android.music");
        return ret;
    }

    private void toggleAppSelection(AppPreference appPref) {
        String key = appPref.getPackageName();
        // An unchecked box means the package is being removed.
        boolean remove = !appPref.isChecked();
        ArrayList<String> newSelected = new ArrayList<>(selectedPackages);
        boolean contains = newSelected.contains(key);
        if (remove) {
            // Nothing is written when the set already matches the box.
            if (!contains)
                return;
            newSelected.remove(key);
        } else {
            if (contains)
                return;
            newSelected.add(key);
        }
        // A new set is built so the editor never receives the same instance that was stored
        // before.
        selectedPackages = new HashSet<>(newSelected);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putStringSet("enabled_applist", selectedPackages);
        editor.apply();
    }
}
