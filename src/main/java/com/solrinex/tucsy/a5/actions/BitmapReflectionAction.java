/*
 * Holds the Bitmap that BitmapReflectionParser reads by reflection from an action's mBitmap field,
 * under the bitmap-reflection action tag.
 */
package com.solrinex.tucsy.a5.actions;

import android.graphics.Bitmap;

import com.solrinex.tucsy.remoteviews.ViewActionType;

public class BitmapReflectionAction extends ViewAction {

    private final Bitmap bitmap;

    public BitmapReflectionAction(int viewId, String methodName, Bitmap bitmap) {
        super(ViewActionType.BITMAP_REFLECTION.getTag(), viewId);
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

}
