// Stand-in for the Mapbox Navigation UI SDK for Android (com.mapbox.mapboxsdk:mapbox-android-navigation-ui, legacy v0.x):
// class NavigationMapRoute: puts the routes on the map as line features of a GeoJSON source, split
// by traffic congestion, with "primary-route" marking the first route (as the SDK's route layer
// does); the features come back from MapboxMap.queryRenderedFeatures.
package com.mapbox.services.android.navigation.ui.v5.route;

import com.google.gson.JsonObject;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.LegAnnotation;
import com.mapbox.api.directions.v5.models.RouteLeg;
import com.mapbox.core.constants.Constants;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigation;

import java.util.ArrayList;
import java.util.List;

public class NavigationMapRoute {
    static final String ROUTE_SOURCE_ID = "mapbox-navigation-route-source";

    private final MapView mapView;
    private final MapboxMap mapboxMap;
    private final List<Feature> features = new ArrayList<>();

    /**
     * The navigation argument is ignored here, while the SDK's class listens to its route
     * progress.
     */
    public NavigationMapRoute(MapboxNavigation navigation, MapView mapView, MapboxMap mapboxMap) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
        // a new style starts without the route source, so it is put back
        mapView.addOnDidFinishLoadingStyleListener(this::updateSource);
    }

    public void addRoutes(List<? extends DirectionsRoute> directionsRoutes) {
        features.clear();
        for (int i = 0; i < directionsRoutes.size(); i++) {
            addRouteFeatures(directionsRoutes.get(i), i == 0);
        }
        updateSource();
    }

    public void removeRoute() {
        features.clear();
        updateSource();
    }

    private void addRouteFeatures(DirectionsRoute route, boolean primary) {
        if (route.geometry() == null) {
            return;
        }
        List<Point> points = LineString.fromPolyline(route.geometry(), Constants.PRECISION_6).coordinates();
        List<String> congestion = new ArrayList<>();
        if (route.legs() != null) {
            for (RouteLeg leg : route.legs()) {
                LegAnnotation annotation = leg.annotation();
                if (annotation != null && annotation.congestion() != null) {
                    congestion.addAll(annotation.congestion());
                }
            }
        }
        // one feature per run of segments with the same congestion
        int start = 0;
        for (int i = 1; i <= points.size() - 1; i++) {
            String level = levelOf(congestion, i - 1);
            boolean last = i == points.size() - 1;
            if (last || !level.equals(levelOf(congestion, i))) {
                Feature feature = Feature.fromGeometry(LineString.fromLngLats(new ArrayList<>(points.subList(start, i + 1))), new JsonObject());
                feature.addStringProperty("congestion", level);
                feature.addBooleanProperty("primary-route", primary);
                features.add(feature);
                start = i;
            }
        }
    }

    private static String levelOf(List<String> congestion, int segment) {
        return segment < congestion.size() && congestion.get(segment) != null ? congestion.get(segment) : "unknown";
    }

    private void updateSource() {
        Style style = mapboxMap.getStyle();
        if (style == null) {
            return;
        }
        FeatureCollection collection = FeatureCollection.fromFeatures(new ArrayList<>(features));
        Source source = style.getSource(ROUTE_SOURCE_ID);
        if (source instanceof GeoJsonSource) {
            ((GeoJsonSource) source).setGeoJson(collection);
        } else {
            // Only a source is added, with no line layer, so the routes show only through a style
            // layer that reads this source, unlike the SDK, which adds its own route line layers
            // styled by congestion.
            style.addSource(new GeoJsonSource(ROUTE_SOURCE_ID, collection));
        }
        mapView.invalidate();
    }
}
