// Stand-in for the Mapbox Maps SDK for Android: com.mapbox.mapboxsdk.maps.Projection.
// Web Mercator (512-pixel tiles, as the SDK uses) around the camera target, rotated by the bearing.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class Projection {
    private static final double TILE_SIZE = 512;

    private final MapboxMap mapboxMap;
    private final MapView mapView;

    Projection(MapboxMap mapboxMap, MapView mapView) {
        this.mapboxMap = mapboxMap;
        this.mapView = mapView;
    }

    /** Screen pixel (relative to the map view) where the given coordinate is drawn. */
    public PointF toScreenLocation(LatLng location) {
        // Tilt is not applied here, so points project as if the camera looked straight down; the
        // SDK's projection accounts for tilt.
        CameraPosition camera = mapboxMap.getCameraPosition();
        double scale = TILE_SIZE * Math.pow(2, Math.max(0, camera.zoom));
        LatLng target = camera.target != null ? camera.target : new LatLng(0, 0);
        double dx = worldX(location.getLongitude(), scale) - worldX(target.getLongitude(), scale);
        double dy = worldY(location.getLatitude(), scale) - worldY(target.getLatitude(), scale);
        // the map turns so that the bearing points up
        double angle = Math.toRadians(-Math.max(0, camera.bearing));
        double rx = dx * Math.cos(angle) - dy * Math.sin(angle);
        double ry = dx * Math.sin(angle) + dy * Math.cos(angle);
        int[] padding = mapboxMap.padding();
        double centerX = (mapView.getWidth() + padding[0] - padding[2]) / 2.0;
        double centerY = (mapView.getHeight() + padding[1] - padding[3]) / 2.0;
        return new PointF((float) (centerX + rx), (float) (centerY + ry));
    }

    private static double worldX(double longitude, double scale) {
        return (longitude + 180) / 360 * scale;
    }

    private static double worldY(double latitude, double scale) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale;
    }
}
