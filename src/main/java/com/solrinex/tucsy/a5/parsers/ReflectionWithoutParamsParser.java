/*
 * Reads a view id and then a method name string from the parcel into a
 * ReflectionWithoutParamsAction; nothing is read from the action object.
 */
package com.solrinex.tucsy.a5.parsers;

import android.os.Parcel;

import com.solrinex.tucsy.a5.actions.ReflectionWithoutParamsAction;

public class ReflectionWithoutParamsParser implements ActionParser {

    @Override
    public ReflectionWithoutParamsAction parse(Object action, Parcel in) {
        int viewId = in.readInt();
        String methodName = in.readString();
        return new ReflectionWithoutParamsAction(viewId, methodName);
    }

}
