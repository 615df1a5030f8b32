// Stand-in for the Mapbox building plugin (com.mapbox.mapboxsdk:mapbox-android-plugin-building-v8): class BuildingPlugin.
// It keeps whether the 3D buildings layer is shown; this stand-in draws no such layer.
package com.mapbox.mapboxsdk.plugins.building;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

public final class BuildingPlugin {
    private final MapView mapView;
    private boolean visible;

    public BuildingPlugin(MapView mapView, MapboxMap mapboxMap, Style style) {
        // Unlike the real plugin, adds no building layer to the style.
        this.mapView = mapView;
    }

    public void setVisibility(boolean visible) {
        this.visible = visible;
        mapView.invalidate();
    }
}
