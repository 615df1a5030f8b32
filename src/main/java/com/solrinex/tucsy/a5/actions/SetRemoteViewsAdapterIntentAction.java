/*
 * Intent-carrying action for the adapter-intent type, built by RemoteViewsIntentParser from a view
 * id and the reflected mIntent value.
 */
package com.solrinex.tucsy.a5.actions;

import android.content.Intent;

import com.solrinex.tucsy.remoteviews.ViewActionType;

public class SetRemoteViewsAdapterIntentAction extends ViewAction implements IntentAction {

    public SetRemoteViewsAdapterIntentAction(int viewId, Intent intent) {
        super(ViewActionType.SET_REMOTE_VIEWS_ADAPTER_INTENT.getTag(), viewId);
    }

}
