/*
 * Shows the reminder_text field in the dialog only while the last spinner entry is selected, and
 * hides it otherwise.
 */
package com.solrinex.tucsy;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

class ReminderTypeListener implements AdapterView.OnItemSelectedListener {
    final AlertDialog dialog;
    final ArrayAdapter adapter;

    ReminderTypeListener(AlertDialog dialog, ArrayAdapter adapter) {
        this.dialog = dialog;
        this.adapter = adapter;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // With four entries, position 3 shows the field and positions 0 to 2 hide it.
        int visibility = position == adapter.getCount() - 1 ? View.VISIBLE : View.GONE;
        View v = dialog.findViewById(R.id.reminder_text);
        v.setVisibility(visibility);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
