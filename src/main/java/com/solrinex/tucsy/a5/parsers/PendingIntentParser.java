/*
 * Reads the view id from the parcel and the PendingIntent from the action's own pendingIntent
 * field by reflection, producing a SetPendingIntentAction. Unlike PendingIntentActionParser, it
 * reads the field straight from the action rather than through a response object. Failures are
 * logged and return null.
 */
package com.solrinex.tucsy.a5.parsers;

import android.app.PendingIntent;
import android.os.Parcel;
import android.util.Log;

import com.solrinex.tucsy.a5.actions.SetPendingIntentAction;

import java.lang.reflect.Field;

public class PendingIntentParser implements ActionParser {

    public static final String TAG = "f";

    @Override
    public SetPendingIntentAction parse(Object action, Parcel in) {
        try {
            int viewId = in.readInt();
            Field field = action.getClass().getDeclaredField("pendingIntent");
            field.setAccessible(true);
            PendingIntent pendingIntent = (PendingIntent) field.get(action);
            return new SetPendingIntentAction(viewId, pendingIntent);
        } catch (NoSuchFieldException error) {
            Log.e(TAG, "", error);
        } catch (IllegalAccessException error) {
            Log.e(TAG, "", error);
        }
        return null;
    }

}
