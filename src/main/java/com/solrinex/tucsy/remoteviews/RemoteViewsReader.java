package com.solrinex.tucsy.remoteviews;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Parcel;
import android.util.Log;
import android.widget.RemoteViews;

import com.solrinex.tucsy.a5.actions.ViewAction;
import com.solrinex.tucsy.remoteviews.reader.util.RemoteViewsInspector;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class RemoteViewsReader
{
    public static final String TAG = "c";

    /**
     * This never returns null. If reflection fails, the caller gets a snapshot with no actions
     * instead of an exception.
     */
    public static RemoteViewsSnapshot capture(Context context, RemoteViews remoteViews)
    {
        if (remoteViews == null)
            return RemoteViewsSnapshot.createEmpty();

        Class<?> clazz = RemoteViewsInspector.resolveViewClass(remoteViews.getClass());
        ApplicationInfo appInfo = RemoteViewsInspector.resolveApplicationInfo(context, remoteViews, clazz);
        int layoutId = remoteViews.getLayoutId();

        try
        {
            // the actions of a RemoteViews are only reachable through its private field
            Field actionsField = clazz.getDeclaredField("mActions");
            // The field is private, so get would throw IllegalAccessException without this.
            actionsField.setAccessible(true);

            List<?> actions = (List<?>) actionsField.get(remoteViews);

            if (actions == null)
                return RemoteViewsSnapshot.create(appInfo, layoutId);

            List<ViewAction> viewActions = new ArrayList<>(actions.size());

            for (Object action : actions)
            {
                // SDK 35: an action is no longer Parcelable and its flattened form leaves out the
                // action type, which getActionTag gives; an action that can't be read is skipped
                Parcel parcel = Parcel.obtain();
                try
                {
                    invoke(action, "writeToParcel", new Class<?>[] {Parcel.class, int.class}, parcel, 0);
                    // Writing leaves the position at the end, so the parcel must be rewound before the
                    // view id can be read.
                    parcel.setDataPosition(0);
                    int type = (Integer) invoke(action, "getActionTag", new Class<?>[0]);

                    // The reader gets both the live action and its flattened form.
                    ViewAction viewAction = ViewActionType.forType(type).getParser().parse(action, parcel);
                    viewActions.add(viewAction);
                }
                catch (ReflectiveOperationException | RuntimeException e)
                {
                    Log.e(TAG, "could not read an action: ", e);
                }
                finally
                {
                    parcel.recycle();
                }
            }
            return new RemoteViewsSnapshot(appInfo, layoutId, viewActions);
        }
        catch (NoSuchFieldException e)
        {
            Log.e(TAG, "could not read the field: ", e);
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, "could not access the member: ", e);
        }

        return RemoteViewsSnapshot.create(appInfo, layoutId);
    }

    // the action classes are not public, so their public methods are made accessible first
    private static Object invoke(Object action, String name, Class<?>[] types, Object... args) throws ReflectiveOperationException
    {
        Method method = action.getClass().getMethod(name, types);
        method.setAccessible(true);
        return method.invoke(action, args);
    }
}
