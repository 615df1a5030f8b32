// Stand-in for the Mapbox Maps SDK for Android: com.mapbox.mapboxsdk.camera.CameraUpdateFactory.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * Only these two factories exist here; the SDK's CameraUpdateFactory also builds bounds, zoom-by
 * and bearing updates.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Values the position leaves unset (-1 or a null target) keep the map's current ones. */
    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return mapboxMap -> {
            CameraPosition current = mapboxMap.getCameraPosition();
            return new CameraPosition(
                    cameraPosition.target != null ? cameraPosition.target : current.target,
                    cameraPosition.zoom >= 0 ? cameraPosition.zoom : current.zoom,
                    cameraPosition.tilt >= 0 ? cameraPosition.tilt : current.tilt,
                    cameraPosition.bearing >= 0 ? cameraPosition.bearing : current.bearing);
        };
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(zoom).build());
    }
}
