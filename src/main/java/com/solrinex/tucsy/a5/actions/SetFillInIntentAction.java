/*
 * Intent-carrying action for the fill-in-intent type, built from a view id and an Intent taken by
 * reflection.
 */
package com.solrinex.tucsy.a5.actions;

import android.content.Intent;

import com.solrinex.tucsy.remoteviews.ViewActionType;

public class SetFillInIntentAction extends ViewAction implements IntentAction {

    public SetFillInIntentAction(int viewId, Intent fillInIntent) {
        super(ViewActionType.SET_FILL_IN_INTENT.getTag(), viewId);
    }

}
