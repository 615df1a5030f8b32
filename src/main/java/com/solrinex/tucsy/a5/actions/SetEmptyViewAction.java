/*
 * Action for the set-empty-view type, built from a view id and an empty view id.
 */
package com.solrinex.tucsy.a5.actions;

import com.solrinex.tucsy.remoteviews.ViewActionType;

public class SetEmptyViewAction extends ViewAction {

    public SetEmptyViewAction(int viewId, int emptyViewId) {
        super(ViewActionType.SET_EMPTY_VIEW.getTag(), viewId);
    }

}
