/*
 * Action for the set-pending-intent type, built by PendingIntentParser from a view id and a
 * reflected PendingIntent.
 */
package com.solrinex.tucsy.a5.actions;

import android.app.PendingIntent;

import com.solrinex.tucsy.remoteviews.ViewActionType;

public class SetPendingIntentAction extends ViewAction implements PendingIntentHolder {

    public SetPendingIntentAction(int viewId, PendingIntent pendingIntent) {
        super(ViewActionType.SET_PENDING_INTENT.getTag(), viewId);
    }

}
