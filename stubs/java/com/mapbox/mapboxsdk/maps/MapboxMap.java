// Stand-in for the Mapbox Maps SDK for Android: com.mapbox.mapboxsdk.maps.MapboxMap.
// Camera, style and location component keep their state; snapshots are drawn from the MapView.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MapboxMap {

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    /** How far (in pixels) from a query point a rendered line or point still counts as hit. */
    private static final float QUERY_TOLERANCE = 8f;

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Projection projection;
    private final LocationComponent locationComponent;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private Style style;
    private int styleGeneration;
    private final int[] padding = new int[4];

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(this, mapView);
        this.locationComponent = new LocationComponent(this);
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public Projection getProjection() {
        return projection;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition(this);
        mapView.invalidate();
    }

    /** Left, top, right and bottom padding in pixels; the camera centres on the padded area. */
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        mapView.invalidate();
    }

    int[] padding() {
        return padding;
    }

    public void setStyle(String uri) {
        setStyle(uri, null);
    }

    /** The new style replaces the old one (and its sources); it loads on the main thread. */
    public void setStyle(String uri, final Style.OnStyleLoaded callback) {
        final Style newStyle = new Style(uri);
        final int generation = ++styleGeneration;
        style = null;
        handler.post(() -> {
            // a style set after this one wins
            if (generation != styleGeneration) {
                return;
            }
            newStyle.onLoaded();
            style = newStyle;
            mapView.onStyleLoaded();
            if (callback != null) {
                callback.onStyleLoaded(newStyle);
            }
        });
    }

    /** The current style once loaded, else null. */
    public Style getStyle() {
        return style;
    }

    public void triggerRepaint() {
        mapView.invalidate();
    }

    /** A bitmap of the map as rendered now (without the views laid over the map). */
    public void snapshot(final SnapshotReadyCallback callback) {
        handler.post(() -> {
            int width = Math.max(1, mapView.getWidth());
            int height = Math.max(1, mapView.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The bitmap holds only the plain background that drawMap paints; the SDK's snapshot
            // holds the rendered map with all its layers.
            mapView.drawMap(new Canvas(bitmap));
            callback.onSnapshotReady(bitmap);
        });
    }

    /** Features of the style's GeoJSON sources drawn at the given screen point. */
    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        if (style == null) {
            return Collections.emptyList();
        }
        List<Feature> result = new ArrayList<>();
        for (Source source : style.getSources()) {
            if (!(source instanceof GeoJsonSource)) {
                continue;
            }
            for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(null)) {
                if (hits(feature.geometry(), coordinates)) {
                    result.add(feature);
                }
            }
        }
        return result;
    }

    private boolean hits(Geometry geometry, PointF at) {
        if (geometry instanceof Point) {
            PointF p = toScreen((Point) geometry);
            return Math.hypot(p.x - at.x, p.y - at.y) <= QUERY_TOLERANCE;
        }
        if (geometry instanceof LineString) {
            return hitsLine(((LineString) geometry).coordinates(), at);
        }
        if (geometry instanceof MultiLineString) {
            for (List<Point> line : ((MultiLineString) geometry).coordinates()) {
                if (hitsLine(line, at)) {
                    return true;
                }
            }
        }
        // Polygons and other geometry types never count as hit here, whereas the SDK returns any
        // feature drawn at the point, such as a filled polygon.
        return false;
    }

    private boolean hitsLine(List<Point> line, PointF at) {
        for (int i = 0; i + 1 < line.size(); i++) {
            PointF a = toScreen(line.get(i));
            PointF b = toScreen(line.get(i + 1));
            double dx = b.x - a.x;
            double dy = b.y - a.y;
            double lengthSquared = dx * dx + dy * dy;
            double t = lengthSquared == 0 ? 0 : ((at.x - a.x) * dx + (at.y - a.y) * dy) / lengthSquared;
            t = Math.max(0, Math.min(1, t));
            if (Math.hypot(a.x + t * dx - at.x, a.y + t * dy - at.y) <= QUERY_TOLERANCE) {
                return true;
            }
        }
        return false;
    }

    private PointF toScreen(Point point) {
        return projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
    }
}
