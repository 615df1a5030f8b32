/*
 * Builds a SetRemoteViewsAdapterIntentAction from the parcel's view id and the adapter Intent held
 * by the action object. A missing field or blocked access is logged and makes parse return null; a
 * field holding something other than an Intent throws ClassCastException instead.
 */
package com.solrinex.tucsy.a5.parsers;

import android.content.Intent;
import android.os.Parcel;
import android.util.Log;

import com.solrinex.tucsy.a5.actions.SetRemoteViewsAdapterIntentAction;

import java.lang.reflect.Field;

public class RemoteViewsIntentParser implements ActionParser {

    public static final String TAG = "j";

    @Override
    public SetRemoteViewsAdapterIntentAction parse(Object action, Parcel in) {
        try {
            int viewId = in.readInt();
            // Reads a field named mIntent declared on the action's own class; only the view id
            // comes from the parcel.
            Field field = action.getClass().getDeclaredField("mIntent");
            field.setAccessible(true);
            Intent intent = (Intent) field.get(action);
            return new SetRemoteViewsAdapterIntentAction(viewId, intent);
        } catch (IllegalAccessException error) {
            Log.e(TAG, "", error);
        } catch (NoSuchFieldException error) {
            Log.e(TAG, "", error);
        }
        return null;
    }

}
