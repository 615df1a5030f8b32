// Stand-in for the Mapbox Maps SDK for Android: com.mapbox.mapboxsdk.maps.MapView.
// The SDK renders with a native OpenGL library; this view lays out like it and draws a plain map
// background (light for day styles, dark for "night" styles), so snapshots and overlays render.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends FrameLayout {

    /** Called on the main thread after each rendered frame. */
    public interface OnDidFinishRenderingFrameListener {
        void onDidFinishRenderingFrame(boolean fully);
    }

    /** Called on the main thread each time a style has finished loading. */
    public interface OnDidFinishLoadingStyleListener {
        void onDidFinishLoadingStyle();
    }

    static final int DAY_BACKGROUND = 0xffeae6dc;
    static final int NIGHT_BACKGROUND = 0xff1c2733;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnDidFinishRenderingFrameListener> frameListeners = new CopyOnWriteArrayList<>();
    private final List<OnDidFinishLoadingStyleListener> styleListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapReadyCallback> mapReadyCallbacks = new ArrayList<>();
    private MapboxMap mapboxMap;
    private boolean destroyed;
    private int maximumFps = 60;
    private long lastFrameTime = -1;
    private boolean renderScheduled;

    private final Runnable renderRunnable = new Runnable() {
        @Override
        public void run() {
            renderScheduled = false;
            if (destroyed) {
                return;
            }
            lastFrameTime = SystemClock.uptimeMillis();
            for (OnDidFinishRenderingFrameListener listener : frameListeners) {
                // Every frame is reported as fully rendered here, whereas the SDK passes false
                // while the map still has more to render, such as tiles that are loading.
                listener.onDidFinishRenderingFrame(true);
            }
        }
    };

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    /** Creates the map; callbacks given to getMapAsync run once it is ready. */
    public void onCreate(Bundle savedInstanceState) {
        if (mapboxMap != null) {
            return;
        }
        mapboxMap = new MapboxMap(this);
        handler.post(() -> {
            if (destroyed) {
                return;
            }
            List<OnMapReadyCallback> callbacks = new ArrayList<>(mapReadyCallbacks);
            mapReadyCallbacks.clear();
            for (OnMapReadyCallback callback : callbacks) {
                callback.onMapReady(mapboxMap);
            }
        });
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (mapboxMap == null) {
            mapReadyCallbacks.add(callback);
        } else {
            handler.post(() -> {
                if (!destroyed) {
                    callback.onMapReady(mapboxMap);
                }
            });
        }
    }

    public void setMaximumFps(int maximumFps) {
        this.maximumFps = maximumFps > 0 ? maximumFps : 60;
    }

    public void addOnDidFinishRenderingFrameListener(OnDidFinishRenderingFrameListener listener) {
        frameListeners.add(listener);
    }

    public void removeOnDidFinishRenderingFrameListener(OnDidFinishRenderingFrameListener listener) {
        frameListeners.remove(listener);
    }

    public void addOnDidFinishLoadingStyleListener(OnDidFinishLoadingStyleListener listener) {
        styleListeners.add(listener);
    }

    public void removeOnDidFinishLoadingStyleListener(OnDidFinishLoadingStyleListener listener) {
        styleListeners.remove(listener);
    }

    void onStyleLoaded() {
        for (OnDidFinishLoadingStyleListener listener : styleListeners) {
            listener.onDidFinishLoadingStyle();
        }
        invalidate();
    }

    public void onStop() {
        handler.removeCallbacks(renderRunnable);
        renderScheduled = false;
    }

    public void onDestroy() {
        destroyed = true;
        frameListeners.clear();
        styleListeners.clear();
        mapReadyCallbacks.clear();
        handler.removeCallbacksAndMessages(null);
        renderScheduled = false;
    }

    /** Any change to the map asks for a new frame, rendered at most maximumFps times a second. */
    @Override
    public void invalidate() {
        super.invalidate();
        requestRender();
    }

    void requestRender() {
        if (destroyed || mapboxMap == null || renderScheduled) {
            return;
        }
        renderScheduled = true;
        long interval = 1000L / maximumFps;
        long wait = lastFrameTime < 0 ? 0 : Math.max(0, lastFrameTime + interval - SystemClock.uptimeMillis());
        handler.postDelayed(renderRunnable, wait);
    }

    /** Draws what the map layer shows: the style's background. */
    void drawMap(Canvas canvas) {
        Style style = mapboxMap == null ? null : mapboxMap.getStyle();
        boolean night = style != null && style.getUri() != null && style.getUri().contains("night");
        canvas.drawColor(night ? NIGHT_BACKGROUND : DAY_BACKGROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawMap(canvas);
        super.onDraw(canvas);
    }
}
