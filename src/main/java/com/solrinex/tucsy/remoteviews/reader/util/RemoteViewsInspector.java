/*
 * Supports reflection on RemoteViews: resolveViewClass gives the class that declares the private
 * fields, and resolveApplicationInfo reads mApplication from that class, falling back to the
 * package manager. The checked reflection and lookup errors are logged under TAG, not thrown.
 */
package com.solrinex.tucsy.remoteviews.reader.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.lang.reflect.Field;

/**
 * Finds the framework class that declares the RemoteViews fields, and the application the views
 * belong to.
 */
public class RemoteViewsInspector
{
    public static final String TAG = "d";

    /**
     * Walks up from a RemoteViews subclass to RemoteViews itself, where mActions is declared.
     */
    public static Class<?> resolveViewClass(Class<?> clazz)
    {
        Class<?> current = clazz;
        // Any class not descended from RemoteViews, or null, climbs past Object to null and so
        // yields RemoteViews.class.
        while (current != null && current != RemoteViews.class)
            current = current.getSuperclass();
        return current != null ? current : RemoteViews.class;
    }

    /**
     * The views' own mApplication when it can be read, otherwise the package manager's entry for
     * the views' package; null when neither is found.
     */
    public static ApplicationInfo resolveApplicationInfo(Context context, RemoteViews remoteViews, Class<?> clazz)
    {
        try
        {
            // getDeclaredField looks only at clazz itself, not its superclasses, so clazz should
            // be the result of resolveViewClass.
            Field field = clazz.getDeclaredField("mApplication");
            field.setAccessible(true);
            ApplicationInfo info = (ApplicationInfo) field.get(remoteViews);
            if (info != null)
                return info;
        }
        catch (NoSuchFieldException e)
        {
            Log.e(TAG, "could not read the field: ", e);
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, "could not access the member: ", e);
        }

        try
        {
            // Reached when the field is missing, cannot be accessed or holds null.
            return context.getPackageManager().getApplicationInfo(remoteViews.getPackage(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "unknown package: ", e);
        }
        return null;
    }
}
