// Stand-in for the Mapbox traffic plugin (com.mapbox.mapboxsdk:mapbox-android-plugin-traffic-v8): class TrafficPlugin.
// It keeps whether the live traffic layer is shown; this stand-in draws no such layer.
package com.mapbox.mapboxsdk.plugins.traffic;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

public final class TrafficPlugin {
    private final MapView mapView;
    private boolean visible;

    public TrafficPlugin(MapView mapView, MapboxMap mapboxMap, Style style) {
        // Unlike the real plugin, adds no traffic source or layers.
        this.mapView = mapView;
    }

    public void setVisibility(boolean visible) {
        this.visible = visible;
        mapView.invalidate();
    }
}
