// Stand-in for the Mapbox Navigation SDK for Android (com.mapbox.mapboxsdk:mapbox-android-navigation, legacy v0.x):
// class RouteProgress.
package com.mapbox.services.android.navigation.v5.routeprogress;

import com.mapbox.api.directions.v5.models.DirectionsRoute;

/** Progress along the whole route: metres and seconds still to go, and the current leg. */
public class RouteProgress {
    private final DirectionsRoute directionsRoute;
    private final double distanceRemaining;
    private final double durationRemaining;
    private final boolean inTunnel;
    private final RouteLegProgress currentLegProgress;

    /**
     * Created directly through this public constructor, whereas the SDK's RouteProgress is made
     * through its builder.
     */
    public RouteProgress(DirectionsRoute directionsRoute, double distanceRemaining,
                         double durationRemaining, boolean inTunnel, RouteLegProgress currentLegProgress) {
        this.directionsRoute = directionsRoute;
        this.distanceRemaining = distanceRemaining;
        this.durationRemaining = durationRemaining;
        this.inTunnel = inTunnel;
        this.currentLegProgress = currentLegProgress;
    }

    public double distanceRemaining() {
        return distanceRemaining;
    }

    public double durationRemaining() {
        return durationRemaining;
    }

    /** Share of the route already driven, 0..1. */
    public float fractionTraveled() {
        Double total = directionsRoute.distance();
        if (total == null || total <= 0) {
            return 1f;
        }
        return (float) Math.max(0, Math.min(1, 1 - distanceRemaining / total));
    }

    public boolean inTunnel() {
        return inTunnel;
    }

    public RouteLegProgress currentLegProgress() {
        return currentLegProgress;
    }
}
