// Stand-in for the Mapbox Navigation SDK for Android (com.mapbox.mapboxsdk:mapbox-android-navigation, legacy v0.x):
// class MapboxNavigationOptions and its Builder (the options the app sets).
package com.mapbox.services.android.navigation.v5.navigation;

public class MapboxNavigationOptions {
    private final boolean enableFasterRouteDetection;
    private final boolean enableRefreshRoute;
    private final long refreshIntervalInMilliseconds;
    private final int navigationLocationEngineIntervalLagInMilliseconds;

    private MapboxNavigationOptions(Builder builder) {
        enableFasterRouteDetection = builder.enableFasterRouteDetection;
        enableRefreshRoute = builder.enableRefreshRoute;
        refreshIntervalInMilliseconds = builder.refreshIntervalInMilliseconds;
        navigationLocationEngineIntervalLagInMilliseconds = builder.navigationLocationEngineIntervalLagInMilliseconds;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean enableFasterRouteDetection() {
        return enableFasterRouteDetection;
    }

    public boolean enableRefreshRoute() {
        return enableRefreshRoute;
    }

    public long refreshIntervalInMilliseconds() {
        return refreshIntervalInMilliseconds;
    }

    public int navigationLocationEngineIntervalLagInMilliseconds() {
        return navigationLocationEngineIntervalLagInMilliseconds;
    }

    public static class Builder {
        private boolean enableFasterRouteDetection = false;
        private boolean enableRefreshRoute = true;
        private long refreshIntervalInMilliseconds = 300000;
        private int navigationLocationEngineIntervalLagInMilliseconds = 1500;

        Builder() {
        }

        public Builder enableFasterRouteDetection(boolean enableFasterRouteDetection) {
            this.enableFasterRouteDetection = enableFasterRouteDetection;
            return this;
        }

        public Builder enableRefreshRoute(boolean enableRefreshRoute) {
            this.enableRefreshRoute = enableRefreshRoute;
            return this;
        }

        public Builder refreshIntervalInMilliseconds(long refreshIntervalInMilliseconds) {
            this.refreshIntervalInMilliseconds = refreshIntervalInMilliseconds;
            return this;
        }

        public Builder navigationLocationEngineIntervalLagInMilliseconds(int lag) {
            this.navigationLocationEngineIntervalLagInMilliseconds = lag;
            return this;
        }

        public MapboxNavigationOptions build() {
            return new MapboxNavigationOptions(this);
        }
    }
}
