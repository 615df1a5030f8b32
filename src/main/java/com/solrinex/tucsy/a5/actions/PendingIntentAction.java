/*
 * Keeps a PendingIntent for a view id and returns it from getPendingIntent. SetPendingIntentAction
 * is built with the same set-pending-intent tag.
 */
package com.solrinex.tucsy.a5.actions;

import android.app.PendingIntent;

import com.solrinex.tucsy.remoteviews.ViewActionType;

public class PendingIntentAction extends ViewAction implements PendingIntentHolder {

    private final PendingIntent pendingIntent;

    public PendingIntentAction(int viewId, PendingIntent pendingIntent) {
        super(ViewActionType.SET_PENDING_INTENT.getTag(), viewId);
        this.pendingIntent = pendingIntent;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

}
