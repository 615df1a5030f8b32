// Stand-in for the Mapbox Navigation SDK for Android (com.mapbox.mapboxsdk:mapbox-android-navigation, legacy v0.x):
// class ReplayRouteLocationEngine: a LocationEngine (mapbox-android-core) that drives along an
// assigned route at a set speed, one location a second.
package com.mapbox.services.android.navigation.v5.location.replay;

import android.app.PendingIntent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.core.constants.Constants;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.turf.TurfConstants;
import com.mapbox.turf.TurfMeasurement;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReplayRouteLocationEngine implements LocationEngine, Runnable {
    private static final String PROVIDER = "ReplayRouteLocationEngine";
    private static final int DEFAULT_SPEED_KMH = 45;
    private static final long ONE_SECOND = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LocationEngineCallback<LocationEngineResult>> callbacks = new CopyOnWriteArrayList<>();
    private final ArrayDeque<Location> pending = new ArrayDeque<>();
    private Location lastLocation;
    private int speedKmh = DEFAULT_SPEED_KMH;
    private boolean replaying;

    public ReplayRouteLocationEngine() {
    }

    /** Plans the drive along the route's geometry from its start; it runs while someone listens. */
    public void assign(DirectionsRoute route) {
        stopReplay();
        pending.clear();
        if (route != null && route.geometry() != null) {
            LineString line = LineString.fromPolyline(route.geometry(), Constants.PRECISION_6);
            List<Point> points = line.coordinates();
            if (!points.isEmpty()) {
                double length = TurfMeasurement.length(line, TurfConstants.UNIT_METERS);
                double stepMetres = Math.max(1, speedKmh / 3.6);
                Point previous = points.get(0);
                for (double along = 0; ; along += stepMetres) {
                    double at = Math.min(along, length);
                    Point point = at <= 0 ? points.get(0) : TurfMeasurement.along(line, at, TurfConstants.UNIT_METERS);
                    float bearing = pending.isEmpty() ? bearingOf(points) : (float) TurfMeasurement.bearing(previous, point);
                    pending.add(location(point, bearing, (float) (speedKmh / 3.6)));
                    previous = point;
                    if (at >= length) {
                        break;
                    }
                }
            }
        }
        startReplay();
    }

    /** Puts the engine at the given point; listeners get it as the current location. */
    public void moveTo(Point point) {
        stopReplay();
        pending.clear();
        lastLocation = location(point, 0f, 0f);
        deliver(lastLocation);
    }

    public void updateSpeed(int customSpeedInKmPerHour) {
        if (customSpeedInKmPerHour > 0) {
            speedKmh = customSpeedInKmPerHour;
        }
    }

    @Override
    public void run() {
        Location next = pending.poll();
        if (next == null) {
            replaying = false;
            return;
        }
        next.setTime(System.currentTimeMillis());
        next.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        lastLocation = next;
        deliver(next);
        handler.postDelayed(this, ONE_SECOND);
    }

    @Override
    public void getLastLocation(LocationEngineCallback<LocationEngineResult> callback) {
        if (lastLocation != null) {
            callback.onSuccess(LocationEngineResult.create(lastLocation));
        } else {
            callback.onFailure(new Exception("No last location"));
        }
    }

    @Override
    public void requestLocationUpdates(LocationEngineRequest request, LocationEngineCallback<LocationEngineResult> callback, Looper looper) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
        startReplay();
    }

    @Override
    public void requestLocationUpdates(LocationEngineRequest request, PendingIntent pendingIntent) {
        throw new UnsupportedOperationException("ReplayRouteLocationEngine does not support PendingIntent.");
    }

    @Override
    public void removeLocationUpdates(LocationEngineCallback<LocationEngineResult> callback) {
        callbacks.remove(callback);
        if (callbacks.isEmpty()) {
            stopReplay();
        }
    }

    @Override
    public void removeLocationUpdates(PendingIntent pendingIntent) {
        throw new UnsupportedOperationException("ReplayRouteLocationEngine does not support PendingIntent.");
    }

    private void startReplay() {
        if (!replaying && !callbacks.isEmpty() && !pending.isEmpty()) {
            replaying = true;
            handler.post(this);
        }
    }

    private void stopReplay() {
        handler.removeCallbacks(this);
        replaying = false;
    }

    private void deliver(Location location) {
        LocationEngineResult result = LocationEngineResult.create(location);
        for (LocationEngineCallback<LocationEngineResult> callback : callbacks) {
            callback.onSuccess(result);
        }
    }

    private static float bearingOf(List<Point> points) {
        return points.size() < 2 ? 0f : (float) TurfMeasurement.bearing(points.get(0), points.get(1));
    }

    private static Location location(Point point, float bearing, float speed) {
        Location location = new Location(PROVIDER);
        location.setLatitude(point.latitude());
        location.setLongitude(point.longitude());
        location.setBearing(bearing < 0 ? bearing + 360 : bearing);
        location.setSpeed(speed);
        location.setAccuracy(3f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
