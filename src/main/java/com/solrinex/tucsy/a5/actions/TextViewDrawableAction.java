/*
 * Action for the text-view-drawable type, built from a view id, a relative flag and four drawable
 * ints.
 */
package com.solrinex.tucsy.a5.actions;

import com.solrinex.tucsy.remoteviews.ViewActionType;

public class TextViewDrawableAction extends ViewAction {

    public TextViewDrawableAction(int viewId, boolean isRelative, int left, int top, int right, int bottom) {
        super(ViewActionType.TEXT_VIEW_DRAWABLE.getTag(), viewId);
    }

}
