/*
 * Parser that reads nothing from the parcel and always returns null.
 */
package com.solrinex.tucsy.a5.parsers;

import android.os.Parcel;

import com.solrinex.tucsy.a5.actions.ViewAction;

public class NoOpParser implements ActionParser {

    @Override
    public ViewAction parse(Object action, Parcel in) {
        return null;
    }

}
