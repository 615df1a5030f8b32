/*
 * Reads six ints from the parcel in order (view id, relative flag that is true only for 1, then
 * left, top, right and bottom) into a TextViewDrawableAction.
 */
package com.solrinex.tucsy.a5.parsers;

import android.os.Parcel;

import com.solrinex.tucsy.a5.actions.TextViewDrawableAction;

public class TextViewDrawableParser implements ActionParser {

    @Override
    public TextViewDrawableAction parse(Object action, Parcel in) {
        int viewId = in.readInt();
        boolean isRelative = in.readInt() == 1;
        int left = in.readInt();
        int top = in.readInt();
        int right = in.readInt();
        int bottom = in.readInt();
        return new TextViewDrawableAction(viewId, isRelative, left, top, right, bottom);
    }

}
