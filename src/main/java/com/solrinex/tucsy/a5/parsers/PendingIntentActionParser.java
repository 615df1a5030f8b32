package com.solrinex.tucsy.a5.parsers;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.solrinex.tucsy.a5.actions.PendingIntentAction;

import java.lang.reflect.Field;

/**
 * Reads the same way as PendingIntentParser but yields a PendingIntentAction, which keeps the
 * intent for later use.
 */
public class PendingIntentActionParser implements ActionParser {

    public static final String TAG = "h";

    @Override
    public PendingIntentAction parse(Object action, Parcel in) {
        try {
            int viewId = in.readInt();
            Field field = action.getClass().getDeclaredField("pendingIntent");
            field.setAccessible(true);
            PendingIntent intent = (PendingIntent) field.get(action);
            return new PendingIntentAction(viewId, intent);
        } catch (NoSuchFieldException error) {
            Log.e(TAG, "", error);
        } catch (IllegalAccessException error) {
            Log.e(TAG, "", error);
        }

        // Null when the pendingIntent field cannot be found or read.
        return null;
    }

}
