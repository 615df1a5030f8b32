/*
 * Reads a view id and then an empty view id, two ints in that order, from the parcel into a
 * SetEmptyViewAction.
 */
package com.solrinex.tucsy.a5.parsers;

import android.os.Parcel;

import com.solrinex.tucsy.a5.actions.SetEmptyViewAction;

public class EmptyViewParser implements ActionParser {

    @Override
    public SetEmptyViewAction parse(Object action, Parcel in) {
        int viewId = in.readInt();
        int emptyViewId = in.readInt();
        return new SetEmptyViewAction(viewId, emptyViewId);
    }

}
