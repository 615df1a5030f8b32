/*
 * Builds the mirroring settings screen, including a category that lists every installed app as a
 * checkbox, and keeps the chosen apps as a string set under "direct_mirror_apps". onCreate reads
 * the saved set into selectedApps before starting LoadAppsTask, which uses that map in the
 * background to pre-check saved apps and then adds the title-sorted checkboxes on the UI thread.
 * Clicking an app either removes it or, for a new app, asks for split-screen and audio options
 * before adding it, and each change rewrites the whole set through saveMirrorApps. MirrorApp's
 * toString and its string constructor define the stored entry format.
 */
package com.solrinex.tucsy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MirroringFragment extends PreferenceFragment {
    private SharedPreferences preferences = null;
    private PreferenceCategory mirrorAppsCategory;
    private Map<String, MirrorApp> selectedApps;

    /**
     * Stored as "package:split:audio" with empty parts for options that are off; "a.b::audio"
     * parses back with audio only, and "a.b::" splits to just "a.b" because trailing empty parts
     * are dropped, so both options stay false.
     */
    public static class MirrorApp {
        MirrorApp() {

        }

        @Override
        public String toString() {
            return packageName + ":" + (splitScreen ? "split" : "") + ":" + (audio ? "audio" : "");
        }

        MirrorApp(String _packageName, boolean _splitScreen, boolean _audio) {
            packageName = _packageName;
            splitScreen = _splitScreen;
            audio = _audio;
        }

        MirrorApp(String data) {
            String[] split = data.split(":");
            packageName = split[0];
            if (split.length > 1)
                splitScreen = split[1].equals("split");
            if (split.length > 2)
                audio = split[2].equals("audio");
        }

        boolean splitScreen = false;
        boolean audio = false;
        String packageName;
    }

    /**
     * A checkbox row that keeps the MirrorApp it stands for, so a click can be turned into a
     * stored entry.
     */
    class AppPreference extends CheckBoxPreference {
        MirrorApp mirrorApp;

        AppPreference(Context context) {
            super(context);
        }
    }

    /**
     * Sorts rows by title, ignoring case by lowercasing both titles.
     */
    private class TitleComparator implements Comparator<AppPreference> {
        @Override
        public int compare(AppPreference left, AppPreference right) {
            return left.getTitle().toString().toLowerCase().compareTo(right.getTitle().toString().toLowerCase());
        }

    }

    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog = null;
        List<AppPreference> appPreferences = new ArrayList<AppPreference>();
        Context context = null;

        LoadAppsTask(Context _context) {
            context = _context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reads selectedApps from the background thread, so onCreate must load it before this
            // task starts.
            PackageManager packageManager = context.getPackageManager();
            List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : installedApplications) {
                AppPreference checkboxPreference = new AppPreference(context);
                checkboxPreference.setTitle(packageManager.getApplicationLabel(packageInfo));
                Drawable icon = packageInfo.loadIcon(packageManager);
                if (selectedApps.containsKey(packageInfo.packageName)) {
                    // Saved apps start checked and show their options as the summary, such as
                    // "split audio".
                    checkboxPreference.setDefaultValue(true);
                    checkboxPreference.mirrorApp = selectedApps.get(packageInfo.packageName);
                    checkboxPreference.setSummary((checkboxPreference.mirrorApp.splitScreen ? "split " : "") + (checkboxPreference.mirrorApp.audio ? "audio" : ""));
                } else {
                    checkboxPreference.setDefaultValue(false);
                    // Apps not in the saved set get a fresh entry with both options off.
                    checkboxPreference.mirrorApp = new MirrorApp(packageInfo.packageName, false, false);
                }
                checkboxPreference.setIcon(icon);
                appPreferences.add(checkboxPreference);
            }
            Collections.sort(appPreferences, new TitleComparator());
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Apps list");
            progressDialog.setMessage("loading...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void v) {
            for (AppPreference appPreference : appPreferences)
                mirrorAppsCategory.addPreference(appPreference);
            // Errors from dismissing the progress dialog are printed and not thrown.
            try {
                progressDialog.dismiss();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        addPreferencesFromResource(R.xml.pref_mirroring);
        SettingsActivity.bindPreferenceSummary(findPreference("mirror_image_quality"));
        SettingsActivity.bindPreferenceSummary(findPreference("navi_screen_brightness_on_mirror"));
        SettingsActivity.bindPreferenceSummary(findPreference("hide_software_navbar"));
        mirrorAppsCategory = (PreferenceCategory) findPreference("direct_mirror_apps");
        mirrorAppsCategory.setTitle("Direct mirror apps");
        selectedApps = loadMirrorApps(preferences);
        // The application context is used for the package manager work in the background.
        new LoadAppsTask(getActivity().getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        // Clicks are ignored while the fragment is not attached to an activity.
        if (!isAdded()) {
            return false;
        }
        if (preference instanceof AppPreference) {
            toggleApp((AppPreference) preference);
            return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    /**
     * Returns an empty map when nothing is stored; if two entries share a package name, the one
     * iterated last replaces the other.
     */
    public static Map<String, MirrorApp> loadMirrorApps(SharedPreferences preferences) {
        Set<String> inStrings = preferences.getStringSet("direct_mirror_apps", null);
        Map<String, MirrorApp> appMap = new HashMap<String, MirrorApp>();
        if (inStrings != null) {
            Iterator<String> iterator = inStrings.iterator();
            while (iterator.hasNext()) {
                MirrorApp app = new MirrorApp(iterator.next());
                appMap.put(app.packageName, app);
            }
        }
        return appMap;
    }
    /**
     * Rewrites the whole saved set from selectedApps, one toString entry per app.
     */
    private void saveMirrorApps() {
        Set<String> inStrings = new HashSet<String>();
        Set<String> keys = selectedApps.keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext())
            inStrings.add(selectedApps.get(iterator.next()).toString());
        // store the selected apps in SharedPreferences
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet("direct_mirror_apps", inStrings);
        editor.apply();
    }

    private void toggleApp(AppPreference appPreference) {
        final MirrorApp mirrorApp = appPreference.mirrorApp;
        // The checkbox has already toggled by the time the click arrives, so an unchecked box
        // means the user is removing the app.
        boolean removing = !appPreference.isChecked();
        // A saved app being unchecked is removed; a saved app being checked stays as it is; an
        // unsaved app being unchecked just triggers a save at the end.
        if (selectedApps.containsKey(mirrorApp.packageName)) {
            if (removing) {
                selectedApps.remove(mirrorApp.packageName);
                appPreference.setSummary("");
            }
        } else if (!removing){
            View v = View.inflate(getActivity(),R.layout.direct_mirror_apps_options, null);
            final CheckBox splitScreenBox = v.findViewById(R.id.split_screen);
            final CheckBox audioBox = v.findViewById(R.id.audio);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setView(v);
            // The dialog cannot be cancelled, and the app is added and the set saved only in its
            // OK handler, which is why this branch returns before the save below.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    mirrorApp.splitScreen = splitScreenBox.isChecked();
                    mirrorApp.audio = audioBox.isChecked();
                    selectedApps.put(mirrorApp.packageName, mirrorApp);
                    appPreference.setSummary((mirrorApp.splitScreen ? "split " : "") + (mirrorApp.audio ? "audio" : ""));
                    saveMirrorApps();
                }
            });
            dialogBuilder.show();
            return;
        }
        saveMirrorApps();
    }
}
