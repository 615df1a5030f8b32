// Stand-in for the Mapbox Navigation UI SDK for Android (com.mapbox.mapboxsdk:mapbox-android-navigation-ui, legacy v0.x):
// class NavigationCamera: on start it puts the camera on the route's start and lets the location
// component track the user with the GPS bearing; updates move the map camera.
package com.mapbox.services.android.navigation.ui.v5.camera;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.core.constants.Constants;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigation;
import com.mapbox.turf.TurfMeasurement;

import java.util.List;

public class NavigationCamera {
    private static final int TRACKING_GPS = 34;
    private static final double NAVIGATION_ZOOM = 16;

    private final MapboxMap mapboxMap;
    private final LocationComponent locationComponent;
    private boolean trackingEnabled;

    public NavigationCamera(MapboxMap mapboxMap, MapboxNavigation navigation, LocationComponent locationComponent) {
        // The navigation argument is ignored here; the real camera registers a progress listener
        // on it so that its updates follow the route.
        this.mapboxMap = mapboxMap;
        this.locationComponent = locationComponent;
    }

    public void start(DirectionsRoute route) {
        trackingEnabled = true;
        if (route != null && route.geometry() != null) {
            List<Point> points = LineString.fromPolyline(route.geometry(), Constants.PRECISION_6).coordinates();
            if (!points.isEmpty()) {
                CameraPosition.Builder position = new CameraPosition.Builder()
                        .target(new LatLng(points.get(0).latitude(), points.get(0).longitude()))
                        .zoom(NAVIGATION_ZOOM);
                if (points.size() > 1) {
                    position.bearing(TurfMeasurement.bearing(points.get(0), points.get(1)));
                }
                // The camera jumps to the start here, whereas the real camera animates there.
                mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(position.build()));
            }
        }
        locationComponent.setCameraMode(TRACKING_GPS);
    }

    /** Applied while the camera follows the route. */
    public void update(NavigationCameraUpdate update) {
        if (trackingEnabled) {
            mapboxMap.moveCamera(update.getCameraUpdate());
        }
    }
}
