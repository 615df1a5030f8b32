/*
 * Reads a view id and a unit code as ints, then the size as a float, into a TextViewSizeAction;
 * the order must match the parcel.
 */
package com.solrinex.tucsy.a5.parsers;

import android.os.Parcel;

import com.solrinex.tucsy.a5.actions.TextViewSizeAction;

public class TextViewSizeParser implements ActionParser {

    @Override
    public TextViewSizeAction parse(Object action, Parcel in) {
        int viewId = in.readInt();
        int units = in.readInt();
        float size = in.readFloat();
        return new TextViewSizeAction(viewId, units, size);
    }

}
