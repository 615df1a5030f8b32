// Stand-in for the Mapbox Maps SDK for Android: com.mapbox.mapboxsdk.location.LocationComponent.
// It takes locations from its LocationEngine (mapbox-android-core), keeps the last one, and in the
// tracking camera modes moves the map camera to it.
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class LocationComponent {
    private static final String TAG = "Mbgl-LocationComponent";
    private final MapboxMap mapboxMap;
    private boolean activated;
    private boolean enabled;
    private boolean updatesRequested;
    private LocationEngine locationEngine;
    private LocationEngineRequest locationEngineRequest =
            new LocationEngineRequest.Builder(1000).setFastestInterval(1000).setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY).build();
    private Location lastLocation;
    private int cameraMode = CameraMode.NONE;
    /**
     * The mode is only stored, because no location puck is drawn, so unlike the SDK a render mode
     * changes nothing on screen beyond a repaint.
     */
    private int renderMode = RenderMode.NORMAL;

    private final LocationEngineCallback<LocationEngineResult> callback = new LocationEngineCallback<LocationEngineResult>() {
        @Override
        public void onSuccess(LocationEngineResult result) {
            Location location = result == null ? null : result.getLastLocation();
            if (location != null && enabled) {
                updateLocation(location);
            }
        }

        @Override
        public void onFailure(Exception exception) {
            Log.e(TAG, "Failed to obtain location update", exception);
        }
    };

    /** Made by the map it belongs to (MapboxMap.getLocationComponent()). */
    public LocationComponent(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        activated = true;
        if (options.locationEngineRequest() != null) {
            locationEngineRequest = options.locationEngineRequest();
        }
        if (options.useDefaultLocationEngine()) {
            Context context = options.context();
            setLocationEngine(LocationEngineProvider.getBestLocationEngine(context));
        }
    }

    public void setLocationEngine(LocationEngine engine) {
        stopUpdates();
        locationEngine = engine;
        startUpdates();
    }

    public LocationEngine getLocationEngine() {
        return locationEngine;
    }

    /** Only the padding option is applied: it becomes the map padding. */
    public void applyStyle(LocationComponentOptions options) {
        // The SDK's applyStyle also restyles the puck's icons and colours, and none of that exists
        // in this stub.
        int[] padding = options.padding();
        if (padding != null) {
            mapboxMap.setPadding(padding[0], padding[1], padding[2], padding[3]);
        }
    }

    public void setLocationComponentEnabled(boolean isEnabled) {
        if (!activated) {
            throw new IllegalStateException("The LocationComponent has to be activated with one of the "
                    + "LocationComponent#activateLocationComponent overloads before any other methods are invoked.");
        }
        enabled = isEnabled;
        if (enabled) {
            startUpdates();
        } else {
            stopUpdates();
        }
        mapboxMap.triggerRepaint();
    }

    public void setCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
        if (lastLocation != null) {
            followLocation(lastLocation);
        }
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        mapboxMap.triggerRepaint();
    }

    /** The last location shown by the component, or null when none came yet. */
    public Location getLastKnownLocation() {
        return lastLocation;
    }

    public void forceLocationUpdate(Location location) {
        if (location != null) {
            updateLocation(location);
        }
    }

    private void updateLocation(Location location) {
        lastLocation = location;
        if (!followLocation(location)) {
            mapboxMap.triggerRepaint();
        }
    }

    private boolean followLocation(Location location) {
        if (cameraMode != CameraMode.TRACKING && cameraMode != CameraMode.TRACKING_COMPASS
                && cameraMode != CameraMode.TRACKING_GPS && cameraMode != CameraMode.TRACKING_GPS_NORTH) {
            return false;
        }
        CameraPosition.Builder builder = new CameraPosition.Builder()
                .target(new LatLng(location.getLatitude(), location.getLongitude()));
        // TRACKING_COMPASS moves only the target here; the SDK also turns the camera with the
        // device compass.
        if (cameraMode == CameraMode.TRACKING_GPS && location.hasBearing()) {
            builder.bearing(location.getBearing());
        } else if (cameraMode == CameraMode.TRACKING_GPS_NORTH) {
            builder.bearing(0);
        }
        // The camera jumps straight to each fix, where the SDK animates the move.
        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
        return true;
    }

    private void startUpdates() {
        if (!enabled || locationEngine == null || updatesRequested) {
            return;
        }
        try {
            locationEngine.requestLocationUpdates(locationEngineRequest, callback, Looper.getMainLooper());
            locationEngine.getLastLocation(callback);
            updatesRequested = true;
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission", e);
        }
    }

    private void stopUpdates() {
        if (locationEngine != null && updatesRequested) {
            locationEngine.removeLocationUpdates(callback);
        }
        updatesRequested = false;
    }
}
