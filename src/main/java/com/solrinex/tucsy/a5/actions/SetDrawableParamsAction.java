/*
 * Action for the drawable-params type, built from the view id, background flag, alpha, color
 * filter, optional PorterDuff mode and level that DrawableParamsParser reads.
 */
package com.solrinex.tucsy.a5.actions;

import android.graphics.PorterDuff;

import com.solrinex.tucsy.remoteviews.ViewActionType;

public class SetDrawableParamsAction extends ViewAction {

    public SetDrawableParamsAction(
        int viewId,
        boolean targetBackground,
        int alpha,
        int colorFilter,
        PorterDuff.Mode mode,
        int level
    ) {
        super(ViewActionType.SET_DRAWABLE_PARAMS.getTag(), viewId);
    }

}
