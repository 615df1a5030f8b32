// Stand-in for the Mapbox Navigation SDK for Android (com.mapbox.mapboxsdk:mapbox-android-navigation, legacy v0.x):
// class MapboxNavigation. The SDK's route following runs in a native library; this stand-in walks
// the route's steps in Java: each location from the LocationEngine is matched to the nearest step,
// progress and due banner/voice instructions go to the listeners, and a location farther than 50 m
// from the route is reported as off route.
package com.mapbox.services.android.navigation.v5.navigation;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.api.directions.v5.models.BannerInstructions;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.LegStep;
import com.mapbox.api.directions.v5.models.RouteLeg;
import com.mapbox.api.directions.v5.models.StepIntersection;
import com.mapbox.api.directions.v5.models.VoiceInstructions;
import com.mapbox.core.constants.Constants;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.services.android.navigation.v5.milestone.BannerInstructionMilestone;
import com.mapbox.services.android.navigation.v5.milestone.MilestoneEventListener;
import com.mapbox.services.android.navigation.v5.milestone.VoiceInstructionMilestone;
import com.mapbox.services.android.navigation.v5.offroute.OffRouteListener;
import com.mapbox.services.android.navigation.v5.routeprogress.ProgressChangeListener;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteLegProgress;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteStepProgress;
import com.mapbox.turf.TurfConstants;
import com.mapbox.turf.TurfMeasurement;
import com.mapbox.turf.TurfMisc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapboxNavigation {
    private static final String TAG = "MapboxNavigation";
    private static final double OFF_ROUTE_METRES = 50;
    private static final int BANNER_MILESTONE = 1;
    private static final int VOICE_MILESTONE = 2;

    private final Context context;
    private final String accessToken;
    private final MapboxNavigationOptions options;
    private final List<NavigationEventListener> navigationEventListeners = new CopyOnWriteArrayList<>();
    private final List<OffRouteListener> offRouteListeners = new CopyOnWriteArrayList<>();
    private final List<ProgressChangeListener> progressChangeListeners = new CopyOnWriteArrayList<>();
    private final List<MilestoneEventListener> milestoneEventListeners = new CopyOnWriteArrayList<>();
    private final LocationEngineRequest request =
            new LocationEngineRequest.Builder(1000).setFastestInterval(500).setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY).build();
    private LocationEngine locationEngine;
    private boolean running;
    private boolean offRoute;

    // the route being walked, step by step over all legs
    private DirectionsRoute route;
    private final List<StepTrack> tracks = new ArrayList<>();
    private int currentTrack;
    private int lastBannerKey = -1;
    private final Set<Integer> spokenVoiceKeys = new HashSet<>();

    private final LocationEngineCallback<LocationEngineResult> callback = new LocationEngineCallback<LocationEngineResult>() {
        @Override
        public void onSuccess(LocationEngineResult result) {
            Location location = result == null ? null : result.getLastLocation();
            if (location != null) {
                onLocation(location);
            }
        }

        @Override
        public void onFailure(Exception exception) {
            Log.e(TAG, "Location update failed", exception);
        }
    };

    /** One step of the route with its geometry and the distance along it of each vertex. */
    private static final class StepTrack {
        final LegStep step;
        final List<Point> points;
        final double[] along;
        final double[] intersectionAlong;

        StepTrack(LegStep step) {
            this.step = step;
            this.points = step.geometry() == null ? Collections.emptyList()
                    : LineString.fromPolyline(step.geometry(), Constants.PRECISION_6).coordinates();
            along = new double[points.size()];
            for (int i = 1; i < points.size(); i++) {
                along[i] = along[i - 1] + TurfMeasurement.distance(points.get(i - 1), points.get(i), TurfConstants.UNIT_METERS);
            }
            List<StepIntersection> intersections = step.intersections();
            intersectionAlong = new double[intersections == null ? 0 : intersections.size()];
            for (int i = 0; i < intersectionAlong.length; i++) {
                double[] snap = snap(intersections.get(i).location());
                intersectionAlong[i] = snap == null ? 0 : snap[1];
            }
        }

        double length() {
            return along.length == 0 ? 0 : along[along.length - 1];
        }

        /** {distance from the route in metres, distance along this step in metres}, or null. */
        double[] snap(Point point) {
            if (points.isEmpty()) {
                return null;
            }
            if (points.size() == 1) {
                return new double[] {TurfMeasurement.distance(point, points.get(0), TurfConstants.UNIT_METERS), 0};
            }
            Feature nearest = TurfMisc.nearestPointOnLine(point, points, TurfConstants.UNIT_METERS);
            int index = nearest.getNumberProperty("index").intValue();
            Point snapped = (Point) nearest.geometry();
            double distanceAlong = along[index] + TurfMeasurement.distance(points.get(index), snapped, TurfConstants.UNIT_METERS);
            return new double[] {nearest.getNumberProperty("dist").doubleValue(), Math.min(distanceAlong, length())};
        }
    }

    public MapboxNavigation(Context context, String accessToken, MapboxNavigationOptions options) {
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
        this.accessToken = accessToken;
        // The options are kept but never read, while the SDK's MapboxNavigation takes settings
        // such as whether to use its default milestones from them.
        this.options = options;
        this.locationEngine = LocationEngineProvider.getBestLocationEngine(this.context);
    }

    public void addNavigationEventListener(NavigationEventListener listener) {
        navigationEventListeners.add(listener);
    }

    public void addOffRouteListener(OffRouteListener listener) {
        offRouteListeners.add(listener);
    }

    public void addProgressChangeListener(ProgressChangeListener listener) {
        progressChangeListeners.add(listener);
    }

    public void addMilestoneEventListener(MilestoneEventListener listener) {
        milestoneEventListeners.add(listener);
    }

    public void setLocationEngine(LocationEngine engine) {
        stopUpdates();
        locationEngine = engine;
        if (running) {
            startUpdates();
        }
    }

    /** Starts following the route; while running, a new route just replaces the old one. */
    public void startNavigation(DirectionsRoute directionsRoute) {
        route = directionsRoute;
        tracks.clear();
        List<RouteLeg> legs = directionsRoute.legs();
        if (legs != null) {
            for (RouteLeg leg : legs) {
                if (leg.steps() == null) {
                    continue;
                }
                for (LegStep step : leg.steps()) {
                    tracks.add(new StepTrack(step));
                }
            }
        }
        currentTrack = 0;
        lastBannerKey = -1;
        spokenVoiceKeys.clear();
        offRoute = false;
        if (!running) {
            running = true;
            // Location updates come straight to this object on the main looper, with no service or
            // notification, unlike the SDK, which starts a foreground NavigationService.
            startUpdates();
            for (NavigationEventListener listener : navigationEventListeners) {
                listener.onRunning(true);
            }
        }
    }

    public void stopNavigation() {
        if (!running) {
            return;
        }
        stopUpdates();
        running = false;
        route = null;
        tracks.clear();
        for (NavigationEventListener listener : navigationEventListeners) {
            listener.onRunning(false);
        }
    }

    public void onDestroy() {
        stopNavigation();
        navigationEventListeners.clear();
        offRouteListeners.clear();
        progressChangeListeners.clear();
        milestoneEventListeners.clear();
    }

    private void startUpdates() {
        if (locationEngine == null) {
            return;
        }
        try {
            locationEngine.requestLocationUpdates(request, callback, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission", e);
        }
    }

    private void stopUpdates() {
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    private void onLocation(Location location) {
        if (!running || route == null || tracks.isEmpty()) {
            return;
        }
        Point point = Point.fromLngLat(location.getLongitude(), location.getLatitude());
        // nearest step from the current one on; an earlier step wins a tie
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        double bestAlong = 0;
        for (int i = currentTrack; i < tracks.size(); i++) {
            double[] snap = tracks.get(i).snap(point);
            if (snap != null && snap[0] < bestDistance) {
                best = i;
                bestDistance = snap[0];
                bestAlong = snap[1];
            }
        }
        if (best < 0 || bestDistance > OFF_ROUTE_METRES) {
            if (!offRoute) {
                offRoute = true;
                for (OffRouteListener listener : offRouteListeners) {
                    listener.userOffRoute(location);
                }
            }
            return;
        }
        offRoute = false;
        currentTrack = best;
        StepTrack track = tracks.get(best);
        double fraction = track.length() > 0 ? bestAlong / track.length() : 1;
        double stepDistance = track.step.distance() > 0 ? track.step.distance() : track.length();
        double stepTraveled = stepDistance * fraction;
        double stepRemaining = stepDistance - stepTraveled;
        double distanceRemaining = stepRemaining;
        double durationRemaining = track.step.duration() * (1 - fraction);
        for (int i = best + 1; i < tracks.size(); i++) {
            distanceRemaining += tracks.get(i).step.distance();
            durationRemaining += tracks.get(i).step.duration();
        }
        RouteProgress progress = new RouteProgress(route, distanceRemaining, durationRemaining, inTunnel(track, bestAlong),
                new RouteLegProgress(track.step, new RouteStepProgress(stepTraveled, stepRemaining)));
        for (ProgressChangeListener listener : progressChangeListeners) {
            listener.onProgressChange(location, progress);
        }
        checkMilestones(best, track, stepRemaining, progress);
    }

    /** The last intersection passed on the step tells whether the road is a tunnel. */
    private static boolean inTunnel(StepTrack track, double along) {
        List<StepIntersection> intersections = track.step.intersections();
        StepIntersection last = null;
        for (int i = 0; i < track.intersectionAlong.length; i++) {
            if (track.intersectionAlong[i] <= along) {
                last = intersections.get(i);
            }
        }
        return last != null && last.classes() != null && last.classes().contains("tunnel");
    }

    /**
     * Instructions count their distanceAlongGeometry back from the end of the step; one is due once
     * the distance left on the step is no more than that. The latest due banner is shown once, and
     * each voice instruction is announced once (only the latest when several fall due together).
     */
    private void checkMilestones(int trackIndex, StepTrack track, double stepRemaining, RouteProgress progress) {
        List<BannerInstructions> banners = track.step.bannerInstructions();
        if (banners != null) {
            int due = -1;
            for (int i = 0; i < banners.size(); i++) {
                if (banners.get(i).distanceAlongGeometry() >= stepRemaining
                        && (due < 0 || banners.get(i).distanceAlongGeometry() < banners.get(due).distanceAlongGeometry())) {
                    due = i;
                }
            }
            int key = trackIndex * 1000 + due;
            if (due >= 0 && key != lastBannerKey) {
                lastBannerKey = key;
                BannerInstructions banner = banners.get(due);
                String instruction = banner.primary() == null ? "" : banner.primary().text();
                BannerInstructionMilestone milestone = new BannerInstructionMilestone(BANNER_MILESTONE, banner);
                for (MilestoneEventListener listener : milestoneEventListeners) {
                    listener.onMilestoneEvent(progress, instruction, milestone);
                }
            }
        }
        List<VoiceInstructions> voices = track.step.voiceInstructions();
        if (voices != null) {
            VoiceInstructions announce = null;
            for (int i = 0; i < voices.size(); i++) {
                VoiceInstructions voice = voices.get(i);
                Double distanceAlong = voice.distanceAlongGeometry();
                if (distanceAlong != null && distanceAlong >= stepRemaining && spokenVoiceKeys.add(trackIndex * 1000 + i)) {
                    if (announce == null || distanceAlong < announce.distanceAlongGeometry()) {
                        announce = voice;
                    }
                }
            }
            if (announce != null) {
                VoiceInstructionMilestone milestone = new VoiceInstructionMilestone(VOICE_MILESTONE, announce);
                for (MilestoneEventListener listener : milestoneEventListeners) {
                    listener.onMilestoneEvent(progress, announce.announcement(), milestone);
                }
            }
        }
    }
}
