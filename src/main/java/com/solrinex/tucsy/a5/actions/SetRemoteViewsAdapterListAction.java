/*
 * Action for the adapter-list type, built from a view id, an item count, a view type count and the
 * parsed RemoteViews list.
 */
package com.solrinex.tucsy.a5.actions;

import android.widget.RemoteViews;

import com.solrinex.tucsy.remoteviews.ViewActionType;

import java.util.List;

public class SetRemoteViewsAdapterListAction extends ViewAction {

    public SetRemoteViewsAdapterListAction(int viewId, int length, int viewTypeCount, List<RemoteViews> views) {
        super(ViewActionType.SET_REMOTE_VIEWS_ADAPTER_LIST.getTag(), viewId);
    }

}
