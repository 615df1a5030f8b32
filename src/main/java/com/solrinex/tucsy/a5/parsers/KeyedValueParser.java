/*
 * Reads the view id and a UTF-8 key from the parcel, then the value from the action's own mValue
 * field by reflection, into a KeyedValueAction. The value stays an untyped Object. Field lookup or
 * access failures are logged and give null.
 */
package com.solrinex.tucsy.a5.parsers;

import android.os.Parcel;
import android.util.Log;

import com.solrinex.tucsy.a5.actions.KeyedValueAction;

import java.lang.reflect.Field;

public class KeyedValueParser implements ActionParser {

    public static final String TAG = "b";

    @Override
    public KeyedValueAction parse(Object action, Parcel in) {
        try {
            int viewId = in.readInt();
            String key = in.readString8();
            Field field = action.getClass().getDeclaredField("mValue");
            field.setAccessible(true);
            Object value = field.get(action);
            return new KeyedValueAction(viewId, key, value);
        } catch (NoSuchFieldException error) {
            Log.e(TAG, "", error);
        } catch (IllegalAccessException error) {
            Log.e(TAG, "", error);
        }
        return null;
    }

}
