// Stand-in for the Mapbox Navigation SDK for Android (com.mapbox.mapboxsdk:mapbox-android-navigation, legacy v0.x):
// class RouteStepProgress.
package com.mapbox.services.android.navigation.v5.routeprogress;

/** Progress along the current step, in metres. */
public class RouteStepProgress {
    private final double distanceTraveled;
    private final double distanceRemaining;

    /**
     * Created by this public constructor, whereas the SDK builds it with a builder.
     */
    public RouteStepProgress(double distanceTraveled, double distanceRemaining) {
        this.distanceTraveled = distanceTraveled;
        this.distanceRemaining = distanceRemaining;
    }

    public double distanceTraveled() {
        return distanceTraveled;
    }

    public double distanceRemaining() {
        return distanceRemaining;
    }
}
