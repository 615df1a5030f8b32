/*
 * Reads the view id from the parcel and takes the Intent from the action object's own fillInIntent
 * field by reflection, building a SetFillInIntentAction. A missing or inaccessible field is logged
 * and yields null.
 */
package com.solrinex.tucsy.a5.parsers;

import android.content.Intent;
import android.os.Parcel;
import android.util.Log;

import com.solrinex.tucsy.a5.actions.SetFillInIntentAction;

import java.lang.reflect.Field;

public class FillInIntentParser implements ActionParser {

    public static final String TAG = "g";

    @Override
    public SetFillInIntentAction parse(Object action, Parcel in) {
        try {
            int viewId = in.readInt();
            Field field = action.getClass().getDeclaredField("fillInIntent");
            // setAccessible lets get read the field even when it is private.
            field.setAccessible(true);
            Intent intent = (Intent) field.get(action);
            return new SetFillInIntentAction(viewId, intent);
        } catch (IllegalAccessException error) {
            Log.e(TAG, "", error);
        } catch (NoSuchFieldException error) {
            Log.e(TAG, "", error);
        }
        return null;
    }

}
