/*
 * Action for the view-padding type, built from a view id and four padding ints.
 */
package com.solrinex.tucsy.a5.actions;

import com.solrinex.tucsy.remoteviews.ViewActionType;

public class ViewPaddingAction extends ViewAction {

    public ViewPaddingAction(int viewId, int left, int top, int right, int bottom) {
        super(ViewActionType.VIEW_PADDING.getTag(), viewId);
    }

}
