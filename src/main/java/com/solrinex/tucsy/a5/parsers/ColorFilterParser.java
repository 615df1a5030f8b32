/*
 * Reads a drawable color-filter action from the parcel as four ints (view id, relative flag,
 * index, color) and then a mode ordinal, in that fixed order.
 */
package com.solrinex.tucsy.a5.parsers;

import android.graphics.PorterDuff;
import android.os.Parcel;

import com.solrinex.tucsy.a5.actions.TextViewDrawableColorFilterAction;

public class ColorFilterParser implements ActionParser {

    @Override
    public TextViewDrawableColorFilterAction parse(Object action, Parcel in) {
        int viewId = in.readInt();
        // Only 1 counts as true; 0 or any other value is false.
        boolean isRelative = in.readInt() == 1;
        int index = in.readInt();
        int color = in.readInt();
        PorterDuff.Mode mode = readMode(in);
        return new TextViewDrawableColorFilterAction(viewId, isRelative, index, color, mode);
    }

    // Reads the mode as an ordinal; an out-of-range value falls back to CLEAR
    private PorterDuff.Mode readMode(Parcel in) {
        int mode = in.readInt();
        if (mode < 0 || mode >= PorterDuff.Mode.values().length) {
            return PorterDuff.Mode.CLEAR;
        }
        // For example, 3 maps to values()[3], while -1 or values().length falls back to CLEAR
        // above.
        return PorterDuff.Mode.values()[mode];
    }

}
