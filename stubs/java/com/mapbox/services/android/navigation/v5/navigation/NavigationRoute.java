// Stand-in for the Mapbox Navigation SDK for Android (com.mapbox.mapboxsdk:mapbox-android-navigation, legacy v0.x):
// class NavigationRoute and its Builder. The request is handed on to mapbox-java's Directions client
// (com.mapbox.api.directions.v5.MapboxDirections), with the options navigation needs.
package com.mapbox.services.android.navigation.v5.navigation;

import android.content.Context;

import com.mapbox.api.directions.v5.DirectionsCriteria;
import com.mapbox.api.directions.v5.MapboxDirections;
import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.geojson.Point;
import com.mapbox.services.android.navigation.v5.utils.LocaleUtils;

import retrofit2.Callback;

public final class NavigationRoute {
    private final MapboxDirections mapboxDirections;

    private NavigationRoute(MapboxDirections mapboxDirections) {
        this.mapboxDirections = mapboxDirections;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    /** Asks the Directions API for the route; the callback runs on the main thread. */
    public void getRoute(Callback<DirectionsResponse> callback) {
        mapboxDirections.enqueueCall(callback);
    }

    public static final class Builder {
        private final MapboxDirections.Builder directionsBuilder;
        private Point origin;
        private Double originBearing;
        private Double originTolerance;
        private Point destination;

        Builder(Context context) {
            LocaleUtils localeUtils = new LocaleUtils();
            directionsBuilder = MapboxDirections.builder()
                    .profile(DirectionsCriteria.PROFILE_DRIVING_TRAFFIC)
                    .geometries(DirectionsCriteria.GEOMETRY_POLYLINE6)
                    .overview(DirectionsCriteria.OVERVIEW_FULL)
                    .steps(true)
                    .continueStraight(true)
                    .annotations(DirectionsCriteria.ANNOTATION_CONGESTION, DirectionsCriteria.ANNOTATION_DISTANCE)
                    .voiceInstructions(true)
                    .bannerInstructions(true)
                    .roundaboutExits(true)
                    .language(localeUtils.inferDeviceLocale(context))
                    .voiceUnits(localeUtils.getUnitTypeForDeviceLocale(context));
        }

        public Builder accessToken(String accessToken) {
            directionsBuilder.accessToken(accessToken);
            return this;
        }

        public Builder baseUrl(String baseUrl) {
            directionsBuilder.baseUrl(baseUrl);
            return this;
        }

        public Builder origin(Point origin) {
            return origin(origin, null, null);
        }

        /** The start, with the direction of travel (degrees) and its tolerance, both nullable. */
        public Builder origin(Point origin, Double angle, Double tolerance) {
            this.origin = origin;
            this.originBearing = angle;
            this.originTolerance = tolerance;
            return this;
        }

        public Builder destination(Point destination) {
            this.destination = destination;
            return this;
        }

        public Builder profile(String profile) {
            directionsBuilder.profile(profile);
            return this;
        }

        public Builder alternatives(Boolean alternatives) {
            directionsBuilder.alternatives(alternatives);
            return this;
        }

        public Builder continueStraight(boolean continueStraight) {
            directionsBuilder.continueStraight(continueStraight);
            return this;
        }

        public NavigationRoute build() {
            directionsBuilder.origin(origin).destination(destination);
            if (originBearing != null) {
                // Only the origin can carry a bearing. The empty pair added for the destination
                // keeps one bearing entry per coordinate. This builder offers no waypoints, which
                // the SDK's builder does.
                directionsBuilder.addBearing(originBearing, originTolerance).addBearing(null, null);
            }
            return new NavigationRoute(directionsBuilder.build());
        }
    }
}
