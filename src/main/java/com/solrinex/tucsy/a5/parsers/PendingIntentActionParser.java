package com.solrinex.tucsy.a5.parsers;

import android.app.PendingIntent;
import android.os.Parcel;
import android.util.Log;

import com.solrinex.tucsy.a5.actions.PendingIntentAction;

import java.lang.reflect.Field;

/**
 * Reads the view id like PendingIntentParser, takes the click's intent from the action's response
 * (SDK 35), and yields a PendingIntentAction, which keeps the intent for later use.
 */
public class PendingIntentActionParser implements ActionParser {

    public static final String TAG = "h";

    @Override
    public PendingIntentAction parse(Object action, Parcel in) {
        try {
            int viewId = in.readInt();
            Field response = action.getClass().getDeclaredField("mResponse");
            response.setAccessible(true);
            Object clickResponse = response.get(action);
            Field field = clickResponse.getClass().getDeclaredField("mPendingIntent");
            field.setAccessible(true);
            PendingIntent intent = (PendingIntent) field.get(clickResponse);
            return new PendingIntentAction(viewId, intent);
        } catch (NoSuchFieldException error) {
            Log.e(TAG, "", error);
        } catch (IllegalAccessException error) {
            Log.e(TAG, "", error);
        }

        // Null when the mResponse or mPendingIntent field cannot be found or read.
        return null;
    }

}
