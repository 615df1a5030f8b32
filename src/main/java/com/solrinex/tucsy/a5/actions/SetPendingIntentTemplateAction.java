/*
 * Action for the pending-intent-template type, built by PendingIntentTemplateParser from a view id
 * and the PendingIntent in mPendingIntentTemplate.
 */
package com.solrinex.tucsy.a5.actions;

import android.app.PendingIntent;

import com.solrinex.tucsy.remoteviews.ViewActionType;

public class SetPendingIntentTemplateAction extends ViewAction implements PendingIntentHolder {

    public SetPendingIntentTemplateAction(int viewId, PendingIntent pendingIntent) {
        super(ViewActionType.SET_PENDING_INTENT_TEMPLATE.getTag(), viewId);
    }

}
