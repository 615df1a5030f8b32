/*
 * Builds a BitmapReflectionAction by reading the view id and method name from the parcel, then
 * taking the Bitmap from the action object's mBitmap field by reflection. A missing or unreadable
 * field is logged and yields null instead of an exception.
 */
package com.solrinex.tucsy.a5.parsers;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.util.Log;

import com.solrinex.tucsy.a5.actions.BitmapReflectionAction;

import java.lang.reflect.Field;

public class BitmapReflectionParser implements ActionParser {

    public static final String TAG = "a";

    @Override
    public BitmapReflectionAction parse(Object action, Parcel in) {
        try {
            // Read order must match the parcel layout: the view id comes first, then the method
            // name as a UTF-8 string.
            int viewId = in.readInt();
            String methodName = in.readString8();
            // getDeclaredField ignores superclasses, so the action's own class must declare a
            // field named mBitmap.
            Field field = action.getClass().getDeclaredField("mBitmap");
            field.setAccessible(true);
            Bitmap bitmap = (Bitmap) field.get(action);
            return new BitmapReflectionAction(viewId, methodName, bitmap);
        } catch (NoSuchFieldException error) {
            Log.e(TAG, "", error);
        } catch (IllegalAccessException error) {
            Log.e(TAG, "", error);
        }

        return null;
    }

}
