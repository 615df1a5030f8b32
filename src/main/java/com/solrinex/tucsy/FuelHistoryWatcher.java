package com.solrinex.tucsy;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.appcompat.app.d_2;

/**
 * Reruns the activity's fuel recalculation for the dialog on every change to the watched text,
 * including each typed character.
 */
class FuelHistoryWatcher implements TextWatcher {
    final FuelHistoryActivity activity;
    final d_2 dialog;

    FuelHistoryWatcher(FuelHistoryActivity activity, d_2 dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        activity.recalculateFuelFields(dialog);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
