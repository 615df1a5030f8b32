/*
 * Turns an action object and its parcel into a ViewAction; implementations may return null.
 */
package com.solrinex.tucsy.a5.parsers;

import android.os.Parcel;

import com.solrinex.tucsy.a5.actions.ViewAction;

public interface ActionParser {

    ViewAction parse(Object action, Parcel in);

}
