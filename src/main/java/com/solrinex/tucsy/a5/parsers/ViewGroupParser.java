/*
 * Builds a ViewGroupAction from the parcel's view id and the RemoteViews held by the action
 * object; reflection failures are logged and give null. parse is final, so subclasses cannot
 * change how the nested views are taken.
 */
package com.solrinex.tucsy.a5.parsers;

import android.os.Parcel;
import android.util.Log;
import android.widget.RemoteViews;

import com.solrinex.tucsy.a5.actions.ViewGroupAction;

import java.lang.reflect.Field;

public class ViewGroupParser implements ActionParser {

    public static final String TAG = "q";

    @Override
    public final ViewGroupAction parse(Object action, Parcel in) {
        try {
            int viewId = in.readInt();
            // Nested RemoteViews come from the action's mNestedViews field, not from the parcel;
            // failures return null.
            Field field = action.getClass().getDeclaredField("mNestedViews");
            field.setAccessible(true);
            // A null field value passes through, giving an action with null nested views.
            RemoteViews nestedViews = (RemoteViews) field.get(action);
            return new ViewGroupAction(viewId, nestedViews);
        } catch (NoSuchFieldException error) {
            Log.e(TAG, "", error);
        } catch (IllegalAccessException error) {
            Log.e(TAG, "", error);
        }
        return null;
    }

}
