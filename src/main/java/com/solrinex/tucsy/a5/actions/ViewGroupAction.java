/*
 * Action for the view-group type, built from a view id and the nested RemoteViews.
 */
package com.solrinex.tucsy.a5.actions;

import android.widget.RemoteViews;

import com.solrinex.tucsy.remoteviews.ViewActionType;

public class ViewGroupAction extends ViewAction {

    public ViewGroupAction(int viewId, RemoteViews nestedViews) {
        super(ViewActionType.VIEW_GROUP.getTag(), viewId);
    }

}
