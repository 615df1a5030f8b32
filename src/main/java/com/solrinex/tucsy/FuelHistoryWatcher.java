/*
 * Recomputes the fuel entry dialog's fields on each text edit by passing the dialog back to
 * FuelHistoryActivity.recalculateFuelFields.
 */
package com.solrinex.tucsy;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.appcompat.app.AlertDialog;

class FuelHistoryWatcher implements TextWatcher {
    final FuelHistoryActivity activity;
    final AlertDialog dialog;

    FuelHistoryWatcher(FuelHistoryActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs for each edit after the text has changed, so the recalculation sees the new value.
        activity.recalculateFuelFields(dialog);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
