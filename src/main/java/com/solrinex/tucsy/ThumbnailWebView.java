/*
 * Renders its page into a caller-supplied bitmap while still drawing on screen as a normal
 * WebView. takeSnapshot starts a task that waits on a background thread for up to 1000 ms, then on
 * the main thread stores the bitmap and callback on the view and draws the page into the bitmap,
 * calling onDrawn. Since the stored bitmap stays set, every later onDraw paints into it again and
 * calls back before the normal screen draw. JavaScript is off, the cache is bypassed, and text is
 * scaled to 75 percent.
 */
package com.solrinex.tucsy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class ThumbnailWebView extends WebView {
    /**
     * Null until the first snapshot task finishes; once set, onDraw paints into it as well.
     */
    Bitmap snapshot = null;
    SnapshotCallback snapshotCallback = null;
    public ThumbnailWebView(Context context) {
        super(context);
        // Without this the view may skip onDraw, and no snapshot would be painted on redraw.
        setWillNotDraw(false);
        configureSettings();
    }
    /**
     * Sets padding, scroll bar style and web settings used for rendering.
     */
    private void configureSettings() {
        setPadding(0, 0, 0, 0);
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setScrollbarFadingEnabled(false);
        WebSettings s = getSettings();
        s.setJavaScriptEnabled(false);
        s.setLoadWithOverviewMode(true);
        // Together with overview mode this lays the page out at its own width and zooms out to fit
        // the view.
        s.setUseWideViewPort(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDefaultFontSize(12);
        s.setMinimumFontSize(10);
        s.setTextZoom(75);
    }

    private class SnapshotTask extends AsyncTask<Void, Void, Void> {
        SnapshotCallback callback = null;
        Bitmap bitmap = null;
        ThumbnailWebView owner = null;

        SnapshotTask(ThumbnailWebView owner, Bitmap bitmap, SnapshotCallback callback) {
            this.bitmap = bitmap;
            this.callback = callback;
            this.owner = owner;
        }

        @Override
        protected Void doInBackground(Void... v) {
            synchronized (this) {
                try {
                    // Delays the snapshot by up to a second; an interrupt ends the wait early and
                    // the snapshot still proceeds.
                    wait(1000);
                } catch (InterruptedException e) {

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // onPostExecute runs on the main thread, the same thread onDraw uses, so these fields
            // are read there without locking.
            owner.snapshot = bitmap;
            owner.snapshotCallback = callback;
            owner.renderSnapshot();
        }
    }

    public interface SnapshotCallback {
        void onDrawn();
    }

    /**
     * Returns the larger of content height and vertical scroll range, after logging all three:
     * content 800 and range 1200 gives 1200.
     */
    int getFullContentHeight() {
        int contentHeight = getContentHeight();
        int scrollRange = computeVerticalScrollRange();
        int measuredHeight = getMeasuredHeight();
        Log.i("TucsyWV", String.format("Content height: %d - ScrollRange: %d - Measured height: %d", contentHeight, scrollRange, measuredHeight));
        return (scrollRange < contentHeight) ? contentHeight : scrollRange;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (snapshot != null) {
            Canvas c = new Canvas(snapshot);
            // The page is painted twice per frame, once into the bitmap and then onto the screen
            // canvas below.
            super.onDraw(c);
            if (snapshotCallback != null) {
                snapshotCallback.onDrawn();
            }
        }
        super.onDraw(canvas);
    }
    void takeSnapshot(Bitmap bitmap, SnapshotCallback callback) {
        // With a null bitmap or callback no task starts and the callback is never called.
        if (bitmap != null && callback != null) {
            SnapshotTask task = new SnapshotTask(this, bitmap, callback);
            task.execute();
        }
    }
    void renderSnapshot() {
        Canvas c = new Canvas(snapshot);
        super.onDraw(c);
        if (snapshotCallback != null) {
            snapshotCallback.onDrawn();
        }
    }
}
