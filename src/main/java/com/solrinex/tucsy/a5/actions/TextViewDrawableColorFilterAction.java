/*
 * Action for the drawable color-filter type, built from a view id, relative flag, drawable index,
 * color and PorterDuff mode.
 */
package com.solrinex.tucsy.a5.actions;

import android.graphics.PorterDuff;

import com.solrinex.tucsy.remoteviews.ViewActionType;

public class TextViewDrawableColorFilterAction extends ViewAction {

    public TextViewDrawableColorFilterAction(int viewId, boolean isRelative, int index, int color, PorterDuff.Mode mode) {
        super(ViewActionType.TEXT_VIEW_DRAWABLE_COLOR_FILTER_ACTION.getTag(), viewId);
    }

}
