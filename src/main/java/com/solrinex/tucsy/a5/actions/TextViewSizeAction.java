/*
 * Action for the text-size type, built from a view id, a unit code and a float size.
 */
package com.solrinex.tucsy.a5.actions;

import com.solrinex.tucsy.remoteviews.ViewActionType;

public class TextViewSizeAction extends ViewAction {

    public TextViewSizeAction(int viewId, int units, float size) {
        super(ViewActionType.TEXT_VIEW_SIZE.getTag(), viewId);
    }

}
