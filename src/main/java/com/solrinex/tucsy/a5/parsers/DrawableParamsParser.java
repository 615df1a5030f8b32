/*
 * Reads drawable params from the parcel in a fixed order (view id, background flag, alpha, color
 * filter, optional mode, level) into a SetDrawableParamsAction.
 */
package com.solrinex.tucsy.a5.parsers;

import android.graphics.PorterDuff;
import android.os.Parcel;

import com.solrinex.tucsy.a5.actions.SetDrawableParamsAction;

public class DrawableParamsParser implements ActionParser {

    @Override
    public SetDrawableParamsAction parse(Object action, Parcel in) {
        int viewId = in.readInt();
        boolean targetBackground = in.readInt() == 1;
        int alpha = in.readInt();
        int colorFilter = in.readInt();
        PorterDuff.Mode mode = null;
        // Only a flag of 1 means a mode name follows; otherwise no string is read and mode stays
        // null.
        boolean hasMode = in.readInt() == 1;
        if (hasMode) {
            mode = PorterDuff.Mode.valueOf(in.readString());
        }
        int level = in.readInt();
        return new SetDrawableParamsAction(viewId, targetBackground, alpha, colorFilter, mode, level);
    }

}
