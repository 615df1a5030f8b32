/*
 * Edits the quick replies on the phone's settings screen, adding one reply and deleting a default
 * one. It then checks that a head unit connecting afterwards receives the edited list. The
 * fragment is located among the settings activity's fragments. The add dialog's text field is
 * found by searching its view tree, and every dialog is closed through its positive button.
 */
package com.solrinex.tucsy.notify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.solrinex.tucsy.CannedResponsesFragment;
import com.solrinex.tucsy.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CannedResponsesTest {
    private HeadUnit headUnit;

    @After
    public void tearDown() throws Exception {
        if (headUnit != null) headUnit.close();
    }

    /**
     * Searches the view tree depth-first and returns the first EditText found, or null if there is
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work queued by the confirmation before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void repliesAddedAndDeletedOnThePhoneReachTheHeadUnitWhenItConnects() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, CannedResponsesFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        CannedResponsesFragment fragment = null;
        for (Fragment shown : settings.getFragmentManager().getFragments()) {
            if (shown instanceof CannedResponsesFragment) fragment = (CannedResponsesFragment) shown;
        }

        shadowOf(settings).clickMenuItem(7);
        Dialog add = ShadowDialog.getLatestDialog();
        findEditText(add.getWindow().getDecorView()).setText("Ten minutes late");
        confirm(add);
        PreferenceGroup list = (PreferenceGroup) fragment.findPreference("canned_responses_list");
        // Picks the default reply titled "OK" so it can be deleted.
        Preference ok = null;
        for (int i = 0; i < list.getPreferenceCount(); i++) {
            if (list.getPreference(i).getTitle().toString().equals("OK")) ok = list.getPreference(i);
        }
        // Clicking a reply only opens a confirmation; the confirm call that follows is what
        // removes it.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), ok);
        confirm(ShadowDialog.getLatestDialog());
        settings.finish();

        headUnit = HeadUnit.connect();
        // The head unit receives the list on connecting, without sending a request.
        Map<String, String> canned = headUnit.await("canned_responses");

        Set<String> entries = new HashSet<>();
        // Entries are read as entry_00 up to count minus one and compared as a set, so their order
        // is not checked. The three remaining defaults plus the added reply are expected, with
        // "OK" gone.
        for (int i = 0; i < Integer.parseInt(canned.get("count")); i++) entries.add(canned.get(String.format("entry_%02d", i)));
        assertEquals(new HashSet<>(Arrays.asList("I'm driving, I'll call you back.", "On my way.", "I'll be there soon.",
                "Ten minutes late")), entries);
    }
}
