// Stand-in for the Mapbox Maps SDK for Android: com.mapbox.mapboxsdk.camera.CameraPosition and its Builder.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Where the map camera looks. A Builder leaves unset values at -1 (target null), and a camera update
 * keeps the map's current value for each of them.
 */
public final class CameraPosition {
    public final LatLng target;
    public final double zoom;
    public final double tilt;
    public final double bearing;

    public CameraPosition(LatLng target, double zoom, double tilt, double bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public String toString() {
        return "Target: " + target + ", Zoom:" + zoom + ", Bearing:" + bearing + ", Tilt:" + tilt;
    }

    /**
     * Unlike the SDK's Builder, this one has no tilt setter, so tilt always stays -1 and a camera
     * update keeps the map's tilt.
     */
    public static final class Builder {
        private LatLng target = null;
        private double zoom = -1;
        private double tilt = -1;
        private double bearing = -1;

        public Builder() {
        }

        public Builder target(LatLng location) {
            this.target = location;
            return this;
        }

        public Builder zoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        /** Degrees clockwise from north, normalised into 0..360. */
        public Builder bearing(double bearing) {
            double direction = bearing % 360;
            this.bearing = direction < 0 ? direction + 360 : direction;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
