// Stand-in for the Mapbox Navigation SDK for Android (com.mapbox.mapboxsdk:mapbox-android-navigation, legacy v0.x):
// interface OffRouteListener.
package com.mapbox.services.android.navigation.v5.offroute;

import android.location.Location;

/** Told when a location update lies too far from the route being navigated. */
public interface OffRouteListener {
    void userOffRoute(Location location);
}
