/*
 * Reads the view id from the parcel and the template PendingIntent from the action's
 * mPendingIntentTemplate field by reflection, producing a SetPendingIntentTemplateAction. Lookup
 * or access failures are logged and give null.
 */
package com.solrinex.tucsy.a5.parsers;

import android.app.PendingIntent;
import android.os.Parcel;
import android.util.Log;

import com.solrinex.tucsy.a5.actions.SetPendingIntentTemplateAction;

import java.lang.reflect.Field;

public class PendingIntentTemplateParser implements ActionParser {

    public static final String TAG = "i";

    @Override
    public SetPendingIntentTemplateAction parse(Object action, Parcel in) {
        try {
            int viewId = in.readInt();
            // The field name is mPendingIntentTemplate, not pendingIntent; renaming it breaks the
            // lookup and yields null.
            Field field = action.getClass().getDeclaredField("mPendingIntentTemplate");
            field.setAccessible(true);
            // A null field value passes the cast and ends up as a null PendingIntent in the
            // action.
            PendingIntent pendingIntent = (PendingIntent) field.get(action);
            return new SetPendingIntentTemplateAction(viewId, pendingIntent);
        } catch (NoSuchFieldException error) {
            Log.e(TAG, "", error);
        } catch (IllegalAccessException error) {
            Log.e(TAG, "", error);
        }
        return null;
    }

}
