// Stand-in for the Mapbox Navigation SDK for Android (com.mapbox.mapboxsdk:mapbox-android-navigation, legacy v0.x):
// interface ProgressChangeListener.
package com.mapbox.services.android.navigation.v5.routeprogress;

import android.location.Location;

/** Told the progress along the route at each location update while navigating. */
public interface ProgressChangeListener {
    void onProgressChange(Location location, RouteProgress routeProgress);
}
