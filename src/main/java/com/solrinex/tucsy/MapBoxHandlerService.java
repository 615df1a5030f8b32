package com.solrinex.tucsy;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.api.directions.v5.models.BannerInstructions;
import com.mapbox.api.directions.v5.models.BannerText;
import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.core.constants.Constants;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.building.BuildingPlugin;
import com.mapbox.mapboxsdk.plugins.traffic.TrafficPlugin;
import com.mapbox.services.android.navigation.ui.v5.camera.NavigationCamera;
import com.mapbox.services.android.navigation.ui.v5.camera.NavigationCameraUpdate;
import com.mapbox.services.android.navigation.ui.v5.instruction.maneuver.ManeuverView;
import com.mapbox.services.android.navigation.ui.v5.instruction.turnlane.TurnLaneAdapter;
import com.mapbox.services.android.navigation.ui.v5.route.NavigationMapRoute;
import com.mapbox.services.android.navigation.v5.location.replay.ReplayRouteLocationEngine;
import com.mapbox.services.android.navigation.v5.milestone.BannerInstructionMilestone;
import com.mapbox.services.android.navigation.v5.milestone.VoiceInstructionMilestone;
import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigation;
import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigationOptions;
import com.mapbox.services.android.navigation.v5.navigation.NavigationRoute;
import com.mapbox.services.android.navigation.v5.utils.DistanceFormatter;
import com.mapbox.services.android.navigation.v5.utils.LocaleUtils;
import com.mapbox.services.android.navigation.v5.utils.time.TimeFormatter;
import com.solrinex.tucsy.places.PlaceSearch;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Everything outside the service callbacks reaches the running service through the static instance
 * field, which onStartCommand sets and shutdown clears after dropping queued handler messages.
 */
public class MapBoxHandlerService extends Service
{
    // handle to service
    static MapBoxHandlerService instance;
    /**
     * Created in onCreate on the main looper, so every queued command runs on the same thread as
     * the overlay views, the map callbacks and the navigation listeners.
     */
    private ServiceHandler handler;
    /**
     * Static nested handler, so it reaches the service only through the static instance; the
     * command code travels in arg2 and the start id in arg1.
     */
    private final static class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            int startId = msg.arg1;
            int command = msg.arg2;
            // Codes 1 and 2 come from onStartCommand and codes 3 to 6 from handleCommand; any
            // other value matches no case and the message is dropped.
            switch (command)
            {
                case 1: // start
                    // showOverlay returns at once when mapView already exists, so repeated start
                    // commands do not build a second overlay.
                    instance.showOverlay();
                    break;
                case 2: // stop
                    // shutdown nulls instance and stops the service, so no message handled after
                    // this one can use it.
                    instance.shutdown();
                    break;
                case 3: // start route
                    Point current = null;
                    // Under a debugger the replay location engine set in configureMap may not have
                    // reported a fix yet, so the same fixed coordinate that configureMap moves the
                    // replay engine to is used as the origin.
                    if (debugging) {
                        Location loc = instance.map.getLocationComponent().getLastKnownLocation();
                        if (loc != null) {
                            current = Point.fromLngLat(loc.getLongitude(), loc.getLatitude());
                        } else {
                            current = Point.fromLngLat(10.4817253, 44.9408236);
                        }
                    } else {
                        Location loc = instance.map.getLocationComponent().getLastKnownLocation();
                        // Before the first fix there is no origin, and no route is asked for.
                        if (loc == null) {
                            break;
                        }
                        current = Point.fromLngLat(loc.getLongitude(), loc.getLatitude());
                    }
                    // The destination field is initialised to this same coordinate and replaced by
                    // start_route, so this value is used only when that field has been set to
                    // null.
                    Point destination = Point.fromLngLat(10.798298, 44.8158579);
                    if (instance.destination != null) {
                        destination = instance.destination;
                    }
                    // A null location makes requestRoute send the origin with no bearing, so the
                    // first route is free to start in any direction.
                    instance.requestRoute(current, destination, null);
                    break;
                case 4: // stop route
                    // stopNavigation returns at once when no route is active, so a stop_route
                    // without a route has no effect.
                    instance.stopNavigation();
                    break;
                case 5: // find and nav
                    // findRoute reads findRouteQuery, which handleCommand stores before posting
                    // code 5.
                    instance.findRoute();
                    break;
                case 6: // find places
                    // findPlaces reads placesQuery, which handleCommand stores before posting code
                    // 6.
                    instance.findPlaces();
                    break;
            }
        }
    };

    // members on creation
    View overlayRoot;
    /**
     * Each of these views is looked up from overlayRoot in showOverlay; captureFrame paints the
     * instruction, status, sub-instruction and search-box views onto every snapshot it sends.
     */
    View navInstructionsView;
    View navStatusView;
    View fakeSearchDay;
    View fakeSearchNight;
    View navInstructionsSubView;
    /**
     * mapView is non-null from a successful showOverlay until shutdown and also serves as the sign
     * that the overlay exists; map is set only when getMapAsync calls back, so it is still null in
     * the window between the two.
     */
    MapView mapView;
    MapboxMap map;
    NavigationMapRoute routeLayer;
    /**
     * Built in showOverlay before the map is ready, and destroyed and nulled in shutdown.
     */
    MapboxNavigation navigation;
    NavigationCamera camera;
    ManeuverView maneuverView;
    ManeuverView maneuverViewSub;
    TextView nextStepDistanceText;
    TextView nextStepWhereText;
    TextView nextStepSecondaryText;
    TextView arrivalTimeText;
    TextView arrivalDistanceText;
    TextView arrivalTimeRemainingText;
    ProgressBar speedWidget;
    View speedLimitWidget;
    TextView speedText;
    TextView speedLimitText;
    RecyclerView turnLaneList;
    /**
     * Filled with lane components by the milestone listener whenever the sub banner describes
     * lanes.
     */
    TurnLaneAdapter turnLaneAdapter;
    View turnLaneLayout;
    /**
     * Built lazily by getFormatter on first use and reused for every later distance.
     */
    DistanceFormatter formatter;
    /**
     * Starts true so the first rendered frame after setup is sent; it is only read and cleared
     * through the synchronized takeFrameRequest and set through requestFrame.
     */
    boolean frameRequested = true;
    /**
     * Remembers which drawables the speed widget has, so updateSpeedWidget swaps them only when
     * the high-speed state changes.
     */
    boolean highSpeedState = false;
    /**
     * Both queries are stored by handleCommand on the calling thread and read by findRoute and
     * findPlaces on the handler thread.
     */
    String findRouteQuery;
    String placesQuery;
    // render listener
    class RenderListener implements MapView.OnDidFinishRenderingFrameListener
    {
        @Override
        public void onDidFinishRenderingFrame(boolean fullyRendered)
        {
            // Called for each rendered frame, which setupNavigation caps at ten per second;
            // captureFrame decides whether this frame is snapshotted and sent.
            captureFrame();
        }
    }
    RenderListener renderListener = new RenderListener();

    // values
    static boolean paused; // map stopped
    /**
     * Read in onStartCommand; when true, captureFrame ignores connection and pause state,
     * configureMap uses a replay location engine, and the progress and milestone listeners feed
     * fake speed and limit values.
     */
    static boolean debugging;  // debugger connected
    boolean navigating = false; // are we currently navigating?
    boolean tracking = false; // are we currently tracking?
    /**
     * Cleared in shutdown together with navigation, because a new MapboxNavigation built by the
     * next showOverlay needs its listeners attached again.
     */
    boolean routeListenersAdded = false; // off-route and progress listeners on the navigation
    /**
     * night mirrors the tunnel flag from route progress; nightMode is the last style choice the
     * progress listener applied, so it only reloads the style on a change.
     */
    boolean night = false;
    boolean nightMode = false;
    /**
     * Static, so it keeps its value across service restarts; captureFrame forces a frame when more
     * than 5000 ms have passed since it.
     */
    static long lastFrameTime; // time of the last frame
    /**
     * Debug-only fake speed: each progress update adds one modulo 150, so from 2 the values run 3,
     * 4 up to 149 and back to 0.
     */
    static int frameIndex = 2;
    /**
     * Debug-only fake limits: each banner milestone advances the index before reading, so from
     * index 0 the limits go 50, 70, 90, 130, 30, 50 and so on.
     */
    static int[] speedSteps = { 30, 50, 70, 90, 130 };
    static int speedStepIndex = 0;
    /**
     * Both stay -1 until a get_next command supplies values; a limit of zero or less disables the
     * over-limit and high-speed display in updateSpeedWidget.
     */
    int currentSpeed = -1;
    int speedLimit = -1;
    /**
     * Set with hysteresis in updateSpeedWidget: it turns on at five over the limit and off only
     * below the limit, and in between keeps its previous value.
     */
    boolean overLimit = false;
    NavigationNotifier notifier = new NavigationNotifier();
    /**
     * Replaced by each parsed start_route; read by command code 3 and by the off-route listener
     * when a new route is needed.
     */
    Point destination = Point.fromLngLat(10.798298, 44.8158579);
    /**
     * Holds the entries from loadPlaces plus any history added by saveHistory; broadcast as the
     * saved group on overlay creation and on get_nav_places.
     */
    ArrayList<Place> places = new ArrayList<Place>();

    // helper class
    static class NavigationNotifier
    {
        /**
         * The last instruction, distance, ticker and body are kept so updateText can skip
         * identical updates and postNotification can rebuild the title from values set by either
         * update method.
         */
        String instruction = "";
        String distanceText = "";
        /**
         * Created once at the maneuver view's size on the first updateFromView and then redrawn in
         * place; iconBitmap gets a solid background, mapBitmap a transparent one.
         */
        Bitmap iconBitmap, mapBitmap;
        String title = "";
        String ticker = "";
        String body = "";
        /**
         * ARGB value used both as the icon background and as the color field of the notification
         * message.
         */
        int color = 0xff0d9d58;
        // generate new notification
        void updateFromView(Context context, ManeuverView maneuver, String instruction)
        {
            // The size is fixed at the first call; if the maneuver view has no width or height
            // yet, createBitmap throws, the milestone listener logs it, and the fields stay null
            // so the next milestone tries again.
            if (iconBitmap == null) {
                iconBitmap = Bitmap.createBitmap(maneuver.getWidth(), maneuver.getHeight(), Bitmap.Config.ARGB_8888);
                mapBitmap = Bitmap.createBitmap(maneuver.getWidth(), maneuver.getHeight(), Bitmap.Config.ARGB_8888);
            }
            // update icon
            Canvas cv = new Canvas(iconBitmap);
            // Filling with the notifier color first gives the icon an opaque background behind the
            // maneuver glyph.
            cv.drawColor(color);
            maneuver.draw(cv);
            // update map symbol
            cv = new Canvas(mapBitmap);
            // Clearing to transparent pixels leaves only the maneuver glyph, which is sent as the
            // png field.
            cv.drawColor(0, PorterDuff.Mode.CLEAR);
            maneuver.draw(cv);
            // other info
            this.instruction = instruction;
            // Posts with the distance and body already stored by updateText, so a new maneuver
            // alone refreshes the notification.
            postNotification(context);
        }
        void updateText(Context context, String instruction, String ticker, String distanceText)
        {
            // The progress listener calls this on every location update; when all three strings
            // repeat, the same notification is not broadcast again.
            if (this.body.equals(instruction) && this.ticker.equals(ticker) && this.distanceText.equals(distanceText)) {
                return;
            }
            this.body = instruction;
            this.ticker = ticker;
            this.distanceText = distanceText;
            postNotification(context);
        }
        private void postNotification(Context context)
        {
            if (instruction == null || distanceText == null) {
                return;
            }
            // notify only while paused
            if (!paused) {
                return;
            }
            // For a distance text of 300 m and an instruction of Main St, the title becomes 300 m
            // - Main St.
            title = distanceText + " - " + instruction;
            CommandMessage msg = new CommandMessage();
            msg.putString("command", "notify");
            msg.putString("category", "maps");
            // A fixed key lets the receiver replace one ongoing notification on each post, and
            // stopNavigation dismisses it with the same key.
            msg.putString("key", "tucsymap:route");
            msg.putString("app_name", "tucsymap");
            msg.putString("title", title);
            msg.putString("ticker", ticker);
            msg.putString("body", body);
            msg.putInt("color", this.color);
            msg.putString("is_ongoing", "TRUE");
            // icon and image are both encoded from iconBitmap, while png carries the transparent
            // mapBitmap.
            msg.putString("icon", TucsyHelpers.encodeThumbnail(iconBitmap, this.color));
            msg.putString("image", TucsyHelpers.encodeThumbnail(iconBitmap, this.color));
            msg.putString("png", TucsyHelpers.encodeBitmapPng(mapBitmap));
            NetworkCommunicationsService.broadcastMessage(context, msg);
        }
    }

    // service interface

    // called when created
    @Override
    public void onCreate()
    {
        // The main looper is used so commands run on the thread that owns the overlay views and
        // the map.
        handler = new ServiceHandler(Looper.getMainLooper());
        // The map, Directions and Geocoding take the access token from the SDK: a setting, by
        // default the manifest's meta-data.
        Mapbox.getInstance(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(this).getString("mapbox_access_token", TucsyHelpers.readMetaData(this, "com.mapbox.AccessToken")));
    }

    // called when a command arrives
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // request to stop?
        if (intent != null && intent.hasExtra("stop")) {
            // The stop path runs through instance.shutdown, so with no instance there is nothing
            // to stop and nothing is queued.
            if (instance == null) {
                return START_NOT_STICKY;
            }
            Message msg = handler.obtainMessage();
            msg.obj = intent;
            msg.arg1 = startId;
            msg.arg2 = 2;
            handler.sendMessage(msg);
            // START_NOT_STICKY keeps the system from recreating the service after an explicit
            // stop.
            return START_NOT_STICKY;
        }
        // With a route in progress a repeated start leaves the overlay, route and foreground state
        // as they are.
        if (isNavigating()) {
            // service already running
            return START_STICKY;
        }
        // Captured once per start command, so attaching or detaching a debugger later changes
        // nothing until the next start.
        debugging = Debug.isDebuggerConnected();
        // instance must be set before the start message is handled, because ServiceHandler calls
        // showOverlay through it.
        instance = this;
        // get start command
        Message msg = handler.obtainMessage();
        msg.obj = intent;
        msg.arg1 = startId;
        msg.arg2 = 1;
        handler.sendMessage(msg);
        // use our own foreground notification
        Notification noti = TucsyHelpers.buildServicesNotification(this, "Map service", getResources().getString(R.string.service_active));
        // startForeground with notification id 9 keeps the service in the foreground so the
        // overlay map can keep rendering without a visible activity.
        startForeground(9, noti);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // unused
    }

    // other methods

    // initialize the service
    private void showOverlay()
    {
        if (mapView != null) {
            // already visible, ok
            return;
        }
        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission; without it addView
        // throws and the method returns before any view or navigation object is set up.
        WindowManager manager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        overlayRoot = layoutInflater.inflate(R.layout.mapbox_layout, null);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                0,
                0,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.RGBA_8888);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // if not in debug mode, move out of sight
        params.x = DebugActivity.isLogEnabled() || Debug.isDebuggerConnected() ? 0 : -960;
        params.y = 100;
        // These 960-pixel sizes match the explicit measure and layout in the map callback and the
        // 960x960 snapshot that captureFrame scales to 480x480.
        params.width = 960;
        params.height = 960;
        try {
            manager.addView(overlayRoot, params);
        } catch (Throwable e) {
            Log.e("MapService", TucsyHelpers.describeThrowable(e));
            // mapView is still null after this return, so a later start command runs showOverlay
            // again from the beginning.
            return;
        }
        // prepare all views
        navInstructionsView = overlayRoot.findViewById(R.id.navInstructions);
        navInstructionsSubView = overlayRoot.findViewById(R.id.navInstructionsSub);
        navStatusView = overlayRoot.findViewById(R.id.navStatus);
        fakeSearchDay = overlayRoot.findViewById(R.id.fakeSearchBoxDay);
        fakeSearchNight = overlayRoot.findViewById(R.id.fakeSearchBoxNight);
        mapView = overlayRoot.findViewById(R.id.mapView);
        maneuverView = overlayRoot.findViewById(R.id.mapManeuverView);
        maneuverViewSub = overlayRoot.findViewById(R.id.mapManeuverViewSub);
        nextStepDistanceText = overlayRoot.findViewById(R.id.nextStepDistance);
        nextStepWhereText = overlayRoot.findViewById(R.id.nextStepWhere);
        nextStepSecondaryText = overlayRoot.findViewById(R.id.nextStepSecondary);
        arrivalDistanceText = overlayRoot.findViewById(R.id.arrivalDistanceTotal);
        arrivalTimeRemainingText = overlayRoot.findViewById(R.id.arrivalDistanceTime);
        arrivalTimeText = overlayRoot.findViewById(R.id.arrivalTime);
        speedWidget = overlayRoot.findViewById(R.id.speedWidget);
        speedLimitWidget = overlayRoot.findViewById(R.id.speedLimitWidget);
        speedText = overlayRoot.findViewById(R.id.speedValue);
        speedLimitText = overlayRoot.findViewById(R.id.speedLimitValue);
        turnLaneList = overlayRoot.findViewById(R.id.rvTurnLanes);
        turnLaneLayout = overlayRoot.findViewById(R.id.turnLaneLayout);
        // Horizontal lane list with a fixed size; its adapter is filled from the sub banner in the
        // milestone listener.
        turnLaneAdapter = new TurnLaneAdapter();
        turnLaneList.setAdapter(turnLaneAdapter);
        turnLaneList.setHasFixedSize(true);
        turnLaneList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.HORIZONTAL, false));
        // load the map
        mapView.onCreate(null);
        mapView.getMapAsync(mapboxMap -> {
            // Forces an exact 960x960 measure and layout so the map surface, and so each snapshot,
            // has that size whatever the window does.
            mapView.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
            mapView.layout(0, 0, 960, 960);
            map = mapboxMap;
            // With false as the default, only the sunrise and sunset times decide, since no tunnel
            // state is known yet.
            boolean isNight = resolveNight(false);
            fakeSearchDay.setVisibility(isNight ? View.GONE : View.VISIBLE);
            fakeSearchNight.setVisibility(isNight ? View.VISIBLE : View.GONE);
            // configureMap and setupNavigation both need the loaded Style, so they run only inside
            // this callback and in this order.
            mapboxMap.setStyle(isNight ? "mapbox://styles/mapbox/traffic-night-v2" : "mapbox://styles/mapbox/traffic-day-v2", style -> {
                configureMap(style);
                setupNavigation(style);
            });

        });
        // routing
        MapboxNavigationOptions.Builder navigationOptions = MapboxNavigationOptions.builder();
        // Route refresh every 30000 ms keeps traffic data on the active route current, while
        // faster-route detection stays off.
        navigationOptions.enableFasterRouteDetection(false);
        navigationOptions.enableRefreshRoute(true);
        navigationOptions.refreshIntervalInMilliseconds(30000L);
        navigationOptions.navigationLocationEngineIntervalLagInMilliseconds(2000);
        MapboxNavigationOptions options = navigationOptions.build();
        // Built with the same access token that onCreate passed to the SDK, before the map
        // callback has set map.
        navigation = new MapboxNavigation(getApplicationContext(), Mapbox.getAccessToken(), options);
        // Route and progress listeners are added when tracking first turns on, and kept for later
        // routes.
        navigation.addNavigationEventListener((boolean isTracking) -> {
            tracking = isTracking;
            if (tracking && !routeListenersAdded) {
                routeListenersAdded = true;
                // On leaving the route, a new route is requested from the current fix, and passing
                // the location lets requestRoute constrain the new start to the travel bearing.
                navigation.addOffRouteListener((Location location) -> {
                    Point current = Point.fromLngLat(location.getLongitude(), location.getLatitude());
                    // Falls back to the same fixed coordinate as command code 3 when no
                    // destination is set.
                    Point destination = MapBoxHandlerService.this.destination == null ? Point.fromLngLat(10.798298, 44.8158579) : instance.destination;
                    requestRoute(current, destination, location);
                });
                navigation.addProgressChangeListener((Location location, RouteProgress routeProgress) -> {
                    // After these two checks night always equals inTunnel: entering a tunnel sets
                    // it true, and the first update outside one sets it false.
                    boolean inTunnel = routeProgress.inTunnel();
                    if (inTunnel) {
                        // tunnel
                        if (!night) {
                            night = true;
                        }
                    }
                    if (night) {
                        // tunnel
                        if (!inTunnel) {
                            night = false;
                        }
                    }
                    // resolveNight returns true outside sunrise to sunset and otherwise the tunnel
                    // state, so a midday tunnel still selects the night style; setStyle runs only
                    // when the choice changes.
                    boolean isNight = resolveNight(night);
                    if (isNight != nightMode) {
                        nightMode = isNight;
                        map.setStyle(isNight ? "mapbox://styles/mapbox/traffic-night-v2" : "mapbox://styles/mapbox/traffic-day-v2");
                    }
                    // The style check above runs even without a route, but texts, camera and
                    // notification are updated only while navigating.
                    if (!navigating) {
                        return;
                    }
                    if (map == null) {
                        return;
                    }
                    // Under a debugger the replayed location is pushed into the location component
                    // so the puck moves, and the fake speed steps on each update.
                    if (MapBoxHandlerService.debugging) {
                        // feed the camera
                        map.getLocationComponent().forceLocationUpdate(location);
                        // fake speed updates
                        frameIndex = (frameIndex + 1) % 150;
                        currentSpeed = frameIndex;
                        updateSpeedWidget();
                    }
                    // rotate map
                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    builder.target(new LatLng(location.getLatitude(), location.getLongitude()));
                    builder.bearing(location.getBearing());
                    CameraPosition position = builder.build();
                    camera.update(new NavigationCameraUpdate(CameraUpdateFactory.newCameraPosition(position)));
                    // notification part
                    try {
                        double distanceRemaining = routeProgress.currentLegProgress().currentStepProgress().distanceRemaining();
                        routeProgress.currentLegProgress().currentStepProgress().distanceTraveled();
                        routeProgress.currentLegProgress().currentStep().drivingSide();
                        routeProgress.fractionTraveled();
                        double durationLeg = routeProgress.durationRemaining();
                        double distanceRoute = routeProgress.distanceRemaining();
                        location.getSpeed();
                        // Arrival time is the current time plus the remaining route duration: 1500
                        // seconds left at 14:10 gives 14:35.
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.SECOND, (int)durationLeg);
                        String estimatedTime = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                        nextStepDistanceText.setText(getFormatter().formatDistance(distanceRemaining));
                        arrivalDistanceText.setText(getFormatter().formatDistance(distanceRoute));
                        arrivalTimeRemainingText.setText(TimeFormatter.formatTimeRemaining(getApplicationContext(), durationLeg));
                        arrivalTimeText.setText(estimatedTime);
                        // Joins remaining time, remaining route distance and arrival time with
                        // middle dots, and the same string is used as both body and ticker.
                        String message = String.format("%s \u00b7 %s \u00b7 %s", TimeFormatter.formatTimeRemaining(getApplicationContext(), durationLeg),
                                getFormatter().formatDistance(distanceRoute), estimatedTime);
                        // The notification distance is the distance to the next maneuver, not to
                        // the destination.
                        notifier.updateText(getApplicationContext(), message, message, getFormatter().formatDistance(distanceRemaining).toString());
                        // adjust time text based on congestion
                        PointF point = map.getProjection().toScreenLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                        List<Feature> features = map.queryRenderedFeatures(point, new String[0]);
                        if (features.size() > 0) {
                            for (Feature feature : features) {
                                JsonObject props = feature.properties();
                                if (props == null) continue;
                                // Only features carrying both congestion and primary-route, with
                                // primary-route true, count; the first match sets the color and
                                // the break ends the loop.
                                if (props.has("congestion")) {
                                    if (props.has("primary-route")) {
                                        if (props.get("primary-route").getAsBoolean()) {
                                            String congestion = props.get("congestion").getAsString();
                                            int congestionLevel = -1;
                                            // Any congestion value not listed leaves the level at
                                            // -1, which keeps the default light color below.
                                            switch (congestion) {
                                                case "low":
                                                    congestionLevel = 0;
                                                    break;
                                                case "moderate":
                                                    congestionLevel = 1;
                                                    break;
                                                case "heavy":
                                                    congestionLevel = 2;
                                                    break;
                                                case "severe":
                                                    congestionLevel = 3;
                                                    break;
                                            }
                                            // set time color based on congestion
                                            int color = 0xfff1edea;
                                            switch (congestionLevel) {
                                                case 0:
                                                    color = 0xff82e0aa;
                                                    break;
                                                case 1:
                                                    color = 0xfff7dc6f;
                                                    break;
                                                case 2:
                                                    color = 0xfff1948a;
                                                    break;
                                                case 3:
                                                    color = 0xffe74c3c;
                                                    break;
                                            }
                                            // Without a matching feature the color is not touched,
                                            // so the time keeps the color from the last match.
                                            arrivalTimeRemainingText.setTextColor(color);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Any failure in this block is logged and leaves the texts from the
                        // previous update in place.
                        AppLogger.error(getApplicationContext(), "MapService", TucsyHelpers.describeThrowable(e));
                    }
                });
            }

        });
        // Banner milestones update the main and sub maneuver views, the instruction texts, the
        // lane list and the notification icon; voice milestones are only logged.
        navigation.addMilestoneEventListener((progress, instruction, event) -> {
            if (event instanceof BannerInstructionMilestone) {
                // Under a debugger each banner advances the fake speed limit so the over-limit
                // display can be exercised.
                if (debugging) {
                    speedStepIndex = (speedStepIndex + 1) % speedSteps.length;
                    speedLimit = speedSteps[speedStepIndex];
                    updateSpeedWidget();
                }
                BannerInstructionMilestone bannerMilestone = (BannerInstructionMilestone)event;
                BannerInstructions banner = bannerMilestone.getBannerInstructions();
                BannerText stepInfo = banner.primary();
                String text = stepInfo.text();
                String modifier = stepInfo.modifier();
                String maneuverType = stepInfo.type();
                // degrees is passed as the roundabout angle; when it is null the view keeps the
                // angle it already had.
                updateManeuver(maneuverView, maneuverType, modifier, stepInfo.degrees(), stepInfo.drivingSide());
                nextStepWhereText.setText(text);
                String notificationText = text;
                // The current step's road name is preferred for the notification, and the banner
                // text is used if any call in that chain throws.
                try {
                    notificationText = progress.currentLegProgress().currentStep().name();
                } catch (Throwable e) {
                    notificationText = text;
                }
                BannerText extraStep = banner.secondary();
                nextStepSecondaryText.setVisibility(extraStep == null ? View.GONE : View.VISIBLE);
                if (extraStep != null) {
                    nextStepSecondaryText.setText(extraStep.text());
                    // With a secondary banner, the notification text becomes the secondary text, a
                    // space, then the road name.
                    notificationText = extraStep.text() + " " + notificationText;
                }
                try {
                    // maneuverView was updated just above, so the icon drawn by updateFromView
                    // matches the new maneuver.
                    notifier.updateFromView(getApplicationContext(), maneuverView, notificationText);
                } catch (Throwable e) {
                    AppLogger.error(getApplicationContext(), "MapService", TucsyHelpers.describeThrowable(e));
                }
                boolean laneShown = false;
                boolean maneuverShown = false;
                // The sub banner shows either lanes, when its type contains lane, or a second
                // maneuver; without a sub banner both sections are hidden.
                BannerText nextStep = banner.sub();
                if (nextStep != null) {
                    String nextManeuverType = nextStep.type();
                    if (nextManeuverType != null && nextManeuverType.contains("lane")) {
                        laneShown = true;
                        // show lane info
                        turnLaneAdapter.addTurnLanes(nextStep.components(), modifier);
                    }
                    if (!laneShown) {
                        maneuverShown = true;
                        // show manuever info
                        updateManeuver(maneuverViewSub, nextManeuverType, nextStep.modifier(), nextStep.degrees(), nextStep.drivingSide());
                    }
                }
                // Visibility is set on every banner so sections from the previous step disappear
                // when the new banner lacks them.
                navInstructionsSubView.setVisibility(maneuverShown ? View.VISIBLE : View.GONE);
                turnLaneLayout.setVisibility(laneShown ? View.VISIBLE : View.GONE);
                AppLogger.info(getApplicationContext(), "MapService", "Event - " + text + " - " + maneuverType + " - " + modifier);
            }
            if (event instanceof VoiceInstructionMilestone) {
                VoiceInstructionMilestone voiceMilestone = (VoiceInstructionMilestone)event;
                String announcement = voiceMilestone.getAnnouncement();
                AppLogger.info(getApplicationContext(), "MapService", "Navigation: " + announcement);
            }
        });
        // The saved places are loaded and broadcast once each time the overlay is built, so
        // clients get the list when the map starts.
        loadPlaces(getApplicationContext());
        this.sendPlaces(getApplicationContext(), "saved", places);
    }

    // update the speed widget based on the current
    void updateSpeedWidget()
    {
        // With a limit of 50: at 53 the widget shows an excess of 3 and overLimit keeps its old
        // value, at 55 overLimit turns on, and it turns off again only below 50.
        int excessiveAmount = 0;
        boolean showHighSpeedMode = false;
        if (speedLimit > 0 && currentSpeed > speedLimit) {
            excessiveAmount = currentSpeed - speedLimit;
            showHighSpeedMode = true;
        }
        if (speedLimit > 0) {
            if (currentSpeed >= speedLimit + 5)
                overLimit = true;
            else if (currentSpeed < speedLimit) {
                overLimit = false;
            }
        } else {
            overLimit = false;
        }
        // set the view as required
        if (showHighSpeedMode != highSpeedState) {
            highSpeedState = showHighSpeedMode;
            Drawable bar = ContextCompat.getDrawable(getApplicationContext(), highSpeedState ? R.drawable.circular_progress_bar_high : R.drawable.circular_progress_bar_low);
            Drawable circle  = ContextCompat.getDrawable(getApplicationContext(), highSpeedState ? R.drawable.round_view_high : R.drawable.round_view_low);
            speedWidget.setBackground(circle);
            speedWidget.setProgressDrawable(bar);
        }
        // In high-speed mode the bar spans an excess of 0 to 50, otherwise 0 to the limit, or 0 to
        // 150 without one; a speed of 30 against a limit of 50 fills 60 percent.
        int maxLimit = showHighSpeedMode ? 50 : (speedLimit > 0 ? speedLimit : 150);
        if (speedWidget.getMax() != maxLimit) {
            speedWidget.setMax(maxLimit);
        }
        speedWidget.setProgress(!showHighSpeedMode ? currentSpeed : excessiveAmount);
        // With no data both texts show -1, but captureFrame draws the speed only above 5 and the
        // limit only while overLimit is true.
        String speedTextValue = String.format("%d", currentSpeed);
        speedText.setText(speedTextValue);
        String speedLimitTextValue = String.format("%d", speedLimit);
        speedLimitText.setText(speedLimitTextValue);
    }

    // draw directly on bitmap with no transforms
    void drawViewWithShadow(Canvas canvas, View v, boolean addGlow)
    {
        // The rectangle uses the paint's default black color, and its shadow layer adds an 8-pixel
        // blur around the view's bounds.
        if (addGlow) {
            Paint glow = new Paint();
            glow.setShadowLayer(8.0f, 0, 0, Color.BLACK);
            canvas.drawRect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom(), glow);
        }
        // View.draw paints at the origin, so the canvas is moved to the view's position in its
        // parent; restore runs after the catch, so later drawing is never left translated.
        canvas.save();
        try {
            canvas.translate(v.getLeft(), v.getTop());
            v.draw(canvas);
        } catch (Throwable e) {
            AppLogger.error(getApplicationContext(), "MapService", TucsyHelpers.describeThrowable(e));
        }
        canvas.restore();
    }

    // draw shadow circle around view
    void drawCircleView(Canvas canvas, View v)
    {
        // Centres a shadowed circle on the view with half its width as radius, then draws the view
        // at its position over it.
        Paint glow = new Paint();
        glow.setShadowLayer(8.0f, 0, 0, Color.BLACK);
        canvas.drawCircle(v.getLeft() + (v.getWidth() / 2), v.getTop() +  (v.getHeight() / 2), v.getWidth() / 2, glow);
        canvas.save();
        canvas.translate(v.getLeft(), v.getTop());
        v.draw(canvas);
        canvas.restore();
    }

    // setup all required navigation
    void setupNavigation(Style style)
    {
        // Building and traffic layers are added to the style the map has just loaded.
        BuildingPlugin buildingPlugin = new BuildingPlugin(mapView, map, style);
        buildingPlugin.setVisibility(true);
        TrafficPlugin trafficPlugin = new TrafficPlugin(mapView, map, style);
        trafficPlugin.setVisibility(true);
        // routeLayer must exist before a Directions response arrives, because onResponse calls
        // addRoutes and stopNavigation calls removeRoute on it.
        routeLayer = new NavigationMapRoute(navigation, mapView, map);
        // listen for frame changes
        mapView.setMaximumFps(10);
        mapView.addOnDidFinishRenderingFrameListener(renderListener);
        // Requests a frame so the first render after setup is captured and sent.
        requestFrame();
    }

    /**
     * Reads and clears the flag in one synchronized step, so one request produces one snapshot
     * even if requestFrame runs concurrently.
     */
    synchronized boolean takeFrameRequest()
    {
        boolean res = frameRequested;
        frameRequested = false;
        return res;
    }
    synchronized void requestFrame()
    {
        frameRequested = true;
    }
    void captureFrame()
    {
        // Outside debugging, no frame is taken while no client is connected or the stream is
        // paused.
        if (!debugging) {
            if (!NetworkCommunicationsService.isConnected()) {
                return;
            }
            if (paused) {
                return;
            }
        }
        // if timed out or a frame request
        long cur = System.currentTimeMillis();
        // Guarantees a frame at least every 5 seconds: with the last frame at 10000 ms, a render
        // at 15001 ms requests one even without get_next.
        if (cur - lastFrameTime > 5000) {
            requestFrame();
            AppLogger.debug(getApplicationContext(), "MapService", "getting next frame by timeout");
        }
        if (!takeFrameRequest()) {
            return;
        }
        // The timestamp is set when the snapshot is requested, so the 5-second timeout counts from
        // the request, not from sending.
        lastFrameTime = cur;
        AppLogger.debug(getApplicationContext(), "MapService", "new frame");
        // The callback paints the overlay views at their laid-out positions onto the full-size
        // snapshot before scaling it down.
        map.snapshot((Bitmap snapshot) -> {
            // draw overlays
            Canvas canvas = new Canvas(snapshot);
            if (navigating) {
                // navigation navigationInstructions
                drawViewWithShadow(canvas, navInstructionsView, false);
                drawViewWithShadow(canvas, navStatusView, false);
                // sub turn lane
                drawViewWithShadow(canvas, navInstructionsSubView, false);
            } else {
                // search bar
                drawViewWithShadow(canvas, resolveNight(night) ? fakeSearchNight : fakeSearchDay, true);
            }
            // update, then draw the speed widget at anytime, if needed
            updateSpeedWidget();
            if (currentSpeed > 5) {
                drawCircleView(canvas, speedWidget);
                drawViewWithShadow(canvas, speedText, false);
            }
            // draw over bar if needed
            if (overLimit) {
                drawCircleView(canvas, speedLimitWidget);
                drawViewWithShadow(canvas, speedLimitText, false);
            }
            // compress as jpeg
            Bitmap bitmap = Bitmap.createScaledBitmap(snapshot, 480, 480, true);
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                byte[] byteArray = stream.toByteArray();
                NetworkCommunicationsService.sendToClients(getApplicationContext(), NetworkCommunicationsService.messageTypeBinary, byteArray, null);
            } catch (Throwable e) {
                AppLogger.error(getApplicationContext(), "MapService", TucsyHelpers.describeThrowable(e));
            }
            // The scaled copy is recycled after sending, since it is not used again.
            bitmap.recycle();
        });
    }

    void stopNavigation()
    {
        // Returns early when no route is active, so a repeated stop_route does nothing.
        if (!navigating) {
            return;
        }
        // Puts back the search box that matches the current day or night state, in place of the
        // hidden navigation panels.
        boolean isNight = resolveNight(night);
        fakeSearchDay.setVisibility(isNight ? View.GONE : View.VISIBLE);
        fakeSearchNight.setVisibility(isNight ? View.VISIBLE : View.GONE);
        navStatusView.setVisibility(View.GONE);
        navInstructionsView.setVisibility(View.GONE);
        navigation.stopNavigation();
        routeLayer.removeRoute();
        navigating = false;
        // Dismisses the ongoing route notification that NavigationNotifier posted under the same
        // key.
        CommandMessage msg = new CommandMessage();
        msg.putString("command", "dismiss");
        msg.putString("key", "tucsymap:route");
        NetworkCommunicationsService.broadcastMessage(this, msg);
    }

    private void shutdown()
    {
        // Teardown runs only if the overlay was built: frame capture is detached first, then
        // navigation and the map stop, and the window is removed last.
        if (mapView != null) {
            mapView.removeOnDidFinishRenderingFrameListener(renderListener);
            navigation.stopNavigation();
            navigation.onDestroy();
            mapView.onStop();
            mapView.onDestroy();
            WindowManager manager = (WindowManager)instance.getSystemService(WINDOW_SERVICE);
            if (manager != null) {
                manager.removeView(overlayRoot);
            }
        }
        map = null;
        mapView = null;
        navigation = null;
        maneuverView = null;
        navigating = false;
        // Cleared so the next showOverlay attaches the route listeners to its new navigation
        // object.
        routeListenersAdded = false;
        // Drops queued commands, since each one would reach instance after it is nulled below.
        handler.removeCallbacksAndMessages(null);
        AppLogger.info(instance.getApplicationContext(), "MapService", "Service stopped");
        instance = null;
        stopSelf();
    }

    private void configureMap(Style style)
    {
        LocationComponent locationComponent = map.getLocationComponent();
        // Under a debugger a replay engine starts at a fixed point with speed 130, and the
        // component stays disabled until requestRoute enables it with a route to replay.
        if (debugging) {
            ReplayRouteLocationEngine locationEngine = new ReplayRouteLocationEngine();
            // Configure the Mapbox LocationComponent
            LocationComponentActivationOptions.Builder componentOptions = LocationComponentActivationOptions.builder(getApplicationContext(), style);
            locationComponent.activateLocationComponent(componentOptions.build());
            locationComponent.setLocationEngine(locationEngine);
            // set origin
            Point origin = Point.fromLngLat(10.4817253, 44.9408236);
            locationEngine.moveTo(origin);
            locationEngine.updateSpeed(130);
            LatLng originLatLng = new LatLng(origin.latitude(), origin.longitude());
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(originLatLng, 12.0));
        } else {
            // Configure the Mapbox LocationComponent
            LocationComponentActivationOptions.Builder componentOptions = LocationComponentActivationOptions.builder(getApplicationContext(), style);
            componentOptions.useDefaultLocationEngine(true);
            // Asks for updates every 100 ms at high accuracy from the default engine.
            LocationEngineRequest.Builder requestOptions = new LocationEngineRequest.Builder(100L);
            requestOptions.setFastestInterval(100L);
            requestOptions.setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY);
            componentOptions.locationEngineRequest(requestOptions.build());
            locationComponent.activateLocationComponent(componentOptions.build());
        }
        // Set component padding
        LocationComponentOptions.Builder componentPadding = LocationComponentOptions.builder(getApplicationContext());
        // The padding array is left, top, right, bottom, so 250 pixels of top padding move the
        // tracked position below the map's centre.
        componentPadding.padding(new int[] {0, 250, 0, 0});
        locationComponent.applyStyle(componentPadding.build());
        // Under a debugger the component is enabled later in requestRoute, once the replay engine
        // has a route.
        if (!debugging) {
            locationComponent.setLocationComponentEnabled(true);
        }
        locationComponent.setCameraMode(CameraMode.TRACKING_GPS);
        locationComponent.setRenderMode(RenderMode.GPS);
    }

    /**
     * Shared by the main and sub maneuver views so both apply type, modifier, angle and driving
     * side the same way.
     */
    private void updateManeuver(ManeuverView maneuverView, String maneuverType, String modifier, Double roundaboutAngle, String drivingSide)
    {
        maneuverView.setManeuverTypeAndModifier(maneuverType, modifier);
        if (roundaboutAngle != null) {
            maneuverView.setRoundaboutAngle(roundaboutAngle.floatValue());
        }
        maneuverView.setDrivingSide(drivingSide);
    }

    void requestRoute(Point start, Point destination, Location loc)
    {
        // Builds a driving-traffic Directions request with alternatives; a successful response
        // starts navigation on its first route.
        NavigationRoute.Builder routeBuilder = NavigationRoute.builder(getApplicationContext());
        routeBuilder.accessToken(Mapbox.getAccessToken());
        // The Directions base address is a setting; its default is the library's own address.
        routeBuilder.baseUrl(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("mapbox_base_url", Constants.BASE_API_URL));
        // With a location, the origin carries its bearing and a tolerance of 90 degrees so a
        // rerouted trip starts in the travel direction; without one both are null.
        routeBuilder.origin(start, loc == null ? null : Double.valueOf(loc.getBearing()), loc != null ? Double.valueOf(90.0) : null);
        routeBuilder.destination(destination);
        routeBuilder.continueStraight(true);
        routeBuilder.profile("driving-traffic");
        routeBuilder.alternatives(true);
        routeBuilder.build()
                .getRoute(new Callback<DirectionsResponse>() {
                        @Override
                        public void onResponse(Call<DirectionsResponse> call, Response<DirectionsResponse> response) {
                            // Check that the response isn't null and that there is at least one route
                            if (!response.isSuccessful() || response.body() == null || response.body().routes().isEmpty()) {
                                return;
                            }
                            // Retrieve the directions route
                            map.getLocationComponent().setRenderMode(RenderMode.GPS);
                            List<DirectionsRoute> routes = response.body().routes();
                            DirectionsRoute route = routes.get(0);
                            // Add the route
                            routeLayer.addRoutes(routes);
                            // Under a debugger the component's engine is the replay engine from
                            // configureMap, so the cast holds and the replay follows the chosen
                            // route.
                            if (debugging) {
                                // do a fake route
                                LocationEngine locationEngine = map.getLocationComponent().getLocationEngine();
                                ReplayRouteLocationEngine locationEngineSim = (ReplayRouteLocationEngine)locationEngine;
                                locationEngineSim.assign(route);
                                navigation.setLocationEngine(locationEngine);
                                // force update
                                map.getLocationComponent().setLocationComponentEnabled(true);
                            }
                            // Start the trip
                            camera = new NavigationCamera(map, navigation, map.getLocationComponent());
                            camera.start(route);
                            navigation.startNavigation(route);
                            // navigating becomes true only after navigation starts, which lets the
                            // progress listener update the texts and camera.
                            navigating = true;
                            // show directions
                            fakeSearchDay.setVisibility(View.GONE);
                            fakeSearchNight.setVisibility(View.GONE);
                            navStatusView.setVisibility(View.VISIBLE);
                            navInstructionsView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFailure(Call<DirectionsResponse> call, Throwable throwable) {
                            // Only a fixed message is logged; the throwable is not included.
                            AppLogger.error(MapBoxHandlerService.this.getApplicationContext(), "MapService", "unable to route");
                        }
                });
    }

    private void findRoute() {
        // A null or empty query means find_route did not supply one, so nothing is searched.
        if (findRouteQuery == null) {
            return;
        }
        if (findRouteQuery.isEmpty()) {
            return;
        }
        Location loc = map.getLocationComponent().getLastKnownLocation();
        // The distances are measured from the location, so there is no search before the first fix.
        if (loc == null) {
            return;
        }
        // Results get their distance formatted for the device locale and are sent as the routes
        // group with type route.
        PlaceSearch.search(getApplicationContext(), loc, this.findRouteQuery, places -> {
            ArrayList<Place> prepared = new ArrayList<>();
            for (PlaceSearch.Place place : places) {
                String distance = getFormatter().formatDistance(place.distance).toString();
                Place sendable = new Place(place.name, place.address, place.location, "route", distance);
                prepared.add(sendable);
            }
            this.sendPlaces(getApplicationContext(), "routes", prepared);
        });
    }

    private void findPlaces() {
        // Searches around the last fix with a radius of 10000 and sends results in the same routes
        // group and type as findRoute.
        Location loc = map.getLocationComponent().getLastKnownLocation();
        PlaceSearch.searchWithRadius(getApplicationContext(), loc, this.placesQuery, 10000, places -> {
            ArrayList<Place> prepared = new ArrayList<>();
            for (PlaceSearch.Place place : places) {
                String distance = getFormatter().formatDistance(place.distance).toString();
                Place sendable = new Place(place.name, place.address, place.location, "route", distance);
                prepared.add(sendable);
            }
            this.sendPlaces(getApplicationContext(), "routes", prepared);
        });
    }

    // static methods

    static boolean isNavigating()
    {
        // False when the service is not running, since navigating is only read through instance.
        if (instance == null) {
            return false;
        }
        return instance.navigating;
    }
    static boolean isRunning()
    {
        return instance != null;
    }

    /**
     * Wraps one command string so callers reuse handleCommand's dispatch.
     */
    static void sendCommand(Context c, String command)
    {
        CommandMessage msg = new CommandMessage();
        msg.putString("map_cmd", command);
        MapBoxHandlerService.handleCommand(c, msg);
    }

    static void handleCommand(Context c, CommandMessage msg)
    {
        // A message without map_cmd is treated as start.
        switch (msg.getString("map_cmd", "start")) {
            case "start":
                // paused is cleared before starting, so frames and the paused-only notification
                // behaviour switch back at once.
                paused = false;
                Intent intent = new Intent(c, MapBoxHandlerService.class);
                c.startService(intent);
                break;
            case "stop":
                intent = new Intent(c, MapBoxHandlerService.class);
                // The stop extra makes onStartCommand queue shutdown instead of showing the
                // overlay.
                intent.putExtra("stop", true);
                c.startService(intent);
                break;
            case "pause":
                // Only sets the flag: captureFrame stops sending frames and NavigationNotifier
                // starts broadcasting updates.
                paused = true;
                break;
            case "get_next":
                // set info we need
                if (instance != null) {
                    // map_param1 is the current speed and map_param2 the limit; a missing key
                    // keeps the previous value, and a frame is then requested so the change is
                    // drawn.
                    instance.currentSpeed = msg.getInt("map_param1", instance.currentSpeed);
                    instance.speedLimit = msg.getInt("map_param2", instance.speedLimit);
                    instance.requestFrame();
                }
                break;
            case "start_route":
                // from ui, lets go
                if (instance != null) {
                    CommandMessage destinationMessage = new CommandMessage();
                    // The destination arrives as key:value pairs joined by &, for example
                    // name:Home&lat:1.5&lon:2.5.
                    destinationMessage.pairSeparator = "&";
                    destinationMessage.keyValueSeparator = ":";
                    boolean parsed = destinationMessage.parseSerialized(msg.getString("map_param1"));
                    if (parsed) {
                        // save in history if not already there
                        instance.saveHistory(destinationMessage);
                        instance.destination = Point.fromLngLat(destinationMessage.getDouble("lon"), destinationMessage.getDouble("lat"));
                        Message doNav = instance.handler.obtainMessage();
                        // Code 3 makes the handler request a route from the last fix to this
                        // destination.
                        doNav.arg2 = 3;
                        instance.handler.sendMessage(doNav);
                    }
                }
                break;
            case "stop_route":
                if (instance != null) {
                    Message doNav = instance.handler.obtainMessage();
                    doNav.arg2 = 4;
                    instance.handler.sendMessage(doNav);
                }
                break;
            case "find_route":
                if (instance != null) {
                    Message doSearch = instance.handler.obtainMessage();
                    doSearch.arg2 = 5;
                    // find_route keeps the previous query when map_param1 is absent, whereas
                    // find_places posts nothing without it.
                    if (msg.containsKey("map_param1")) {
                        instance.findRouteQuery = msg.getString("map_param1", "");
                    }
                    instance.handler.sendMessage(doSearch);
                }
                break;
            case "find_places":
                if (instance != null) {
                    Message doSearch = instance.handler.obtainMessage();
                    doSearch.arg2 = 6;
                    if (!msg.containsKey("map_param1")) {
                        break;
                    }
                    instance.placesQuery = msg.getString("map_param1", "");
                    instance.handler.sendMessage(doSearch);
                }
                break;
            case "get_nav_places":
                if (instance != null) {
                    // Resends the in-memory list, including history added since the overlay was
                    // built.
                    instance.sendPlaces(instance.getApplicationContext(), "saved", instance.places);
                }
                break;
        }
    }

    // preferences
    void loadPlaces(Context c)
    {
        // nav_home and nav_work each hold one JSON object, while nav_favourite and nav_history
        // hold arrays; every entry has name, location, lon and lat.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        String homeJson = prefs.getString("nav_home", "");
        String workJson = prefs.getString("nav_work", "");
        String prefJson = prefs.getString("nav_favourite", "");
        String historyJson = prefs.getString("nav_history", "");
        // Cleared first so a reload does not duplicate entries.
        places.clear();
        try {
            // An empty or malformed string makes the JSON constructor throw, so that group is
            // skipped and loading continues with the next one.
            JSONObject entry = new JSONObject(homeJson);
            String name = entry.optString("name", "");
            String location = entry.optString("location", "");
            // A missing lon or lat makes optDouble return NaN, which is passed on to the point
            // unchanged.
            double lon = entry.optDouble("lon");
            double lat  = entry.optDouble("lat");
            Point where = Point.fromLngLat(lon, lat);
            Place place = new Place(name, location, where, "home");
            places.add(place);
        } catch (Throwable e) {
            ; // ok so no home
        }
        try {
            JSONObject entry = new JSONObject(workJson);
            String name = entry.optString("name", "");
            String location = entry.optString("location", "");
            double lon = entry.optDouble("lon");
            double lat  = entry.optDouble("lat");
            Point where = Point.fromLngLat(lon, lat);
            Place place = new Place(name, location, where, "work");
            places.add(place);
        } catch (Throwable e) {
            ; // ok so not saved
        }
        try {
            JSONArray array = new JSONArray(prefJson);
            int len = array.length();
            for (int i = 0; i < len; ++i) {
                // Array items that are not objects are skipped instead of ending the whole group.
                JSONObject obj = array.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                String name = obj.optString("name", "");
                String location = obj.optString("location", "");
                double lon = obj.optDouble("lon");
                double lat  = obj.optDouble("lat");
                Point where = Point.fromLngLat(lon, lat);
                Place place = new Place(name, location, where, "saved");
                places.add(place);
            }
        } catch (Throwable e) {
            ; // ok no places
        }
        try {
            // Parsed the same way as favourites, with type history.
            JSONArray array = new JSONArray(historyJson);
            int len = array.length();
            for (int i = 0; i < len; ++i) {
                JSONObject obj = array.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                String name = obj.optString("name", "");
                String location = obj.optString("location", "");
                double lon = obj.optDouble("lon");
                double lat  = obj.optDouble("lat");
                Point where = Point.fromLngLat(lon, lat);
                Place place = new Place(name, location, where, "history");
                places.add(place);
            }
        } catch (Throwable e) {
            ; // ok no places
        }
    }

    void saveHistory(CommandMessage msg)
    {
        // Only named destinations whose type is not home, work or saved go into history.
        String name = msg.getString("name", "");
        if (name.isEmpty()) {
            return; // unnamed location
        }
        // check category for static
        if (msg.getString("type", "").equals("home")) {
            return;
        }
        if (msg.getString("type", "").equals("work")) {
            return;
        }
        if (msg.getString("type", "").equals("saved")) {
            return;
        }
        // compare to others, if no match, add this
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String historyJson = prefs.getString("nav_history", "");
        boolean exists = false;
        JSONArray array = null;
        try {
            // Missing or invalid stored history starts a new empty array.
            array = new JSONArray(historyJson);
        } catch (Throwable e) {
            try {
                array = new JSONArray();
            } catch (Throwable e2) {
                AppLogger.error(getApplicationContext(), "MapService", TucsyHelpers.describeThrowable(e2));
                return;
            }
        }
        try {
            int len = array.length();
            for (int i = 0; i < len; ++i) {
                JSONObject obj = array.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                String here = obj.optString("name", "");
                // Duplicates are found by name alone, ignoring case, so a place with an existing
                // name is never added again.
                if (here.equalsIgnoreCase(name)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                JSONObject entry = new JSONObject();
                entry.put("name", name);
                entry.put("lat", msg.getDouble("lat"));
                entry.put("lon", msg.getDouble("lon"));
                entry.put("location", msg.getString("location", ""));
                array.put(entry);
                // keep only the 10 most recent, dropping the oldest
                while (array.length() > 10) {
                    array.remove(0);
                }
                historyJson = array.toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("nav_history", historyJson);
                // apply writes the preferences in the background without blocking the handler
                // thread.
                editor.apply();
                Place place = new Place(name, msg.getString("location", ""), Point.fromLngLat(msg.getDouble("lon"), msg.getDouble("lat")), "history");
                // Also added to the in-memory list so get_nav_places includes it without a reload.
                this.places.add(place);
            }
        } catch (Throwable e) {
            AppLogger.error(getApplicationContext(), "MapService", TucsyHelpers.describeThrowable(e));
        }
    }

    void sendPlaces(Context context, String group, ArrayList<Place> places)
    {
        // Flattens the list into keys with a two-digit index prefix: the third place's name goes
        // under p02.name.
        CommandMessage msg = new CommandMessage();
        msg.putString("command", "nav_places");
        msg.putString("type", group);
        // count lets the receiver know how many prefixed groups to read.
        msg.putInt("count", places.size());
        int i = 0;
        for (Place place : places) {
            String prefix = String.format("p%02d.", i);
            msg.putString(prefix + "name", place.name);
            msg.putString(prefix + "location", place.location);
            msg.putString(prefix + "type", place.type);
            msg.putDouble(prefix + "lat", place.point.latitude());
            msg.putDouble(prefix + "lon", place.point.longitude());
            // distance is set only for search results; places from preferences carry none.
            msg.putString(prefix + "distance", place.distance);
            i += 1;
        }
        NetworkCommunicationsService.broadcastMessage(context, msg);
    }

    private DistanceFormatter getFormatter()
    {
        if (formatter != null) {
            return formatter;
        }
        // Language and unit system come from the device locale, and 5 is the rounding increment
        // given to DistanceFormatter.
        LocaleUtils localeUtils = new LocaleUtils();
        String language = localeUtils.inferDeviceLanguage(getApplicationContext());
        String unitType = localeUtils.getUnitTypeForDeviceLocale(getApplicationContext());
        // Create a new formatter
        formatter = new DistanceFormatter(getApplicationContext(), language, unitType, 5);
        return formatter;
    }

    boolean resolveNight(boolean nightDefault)
    {
        // get sun now
        long rise = LocationService.getSunRise();
        long set = LocationService.getSunSet();
        if (rise <= 0 || set <= 0) {
            return nightDefault;
        }
        Date now = new Date();
        long current = now.getTime();
        // Before sunrise or after sunset is night; between them the default decides, so with
        // sunrise 06:00 and sunset 20:00, 21:00 gives true and noon gives the default.
        if (current < rise || current > set) {
            return true;
        }
        return nightDefault;
    }

    /**
     * Holds one destination; type is home, work, saved, history or route, and distance is set only
     * by the five-argument constructor.
     */
    static class Place {
        String name;
        String location;
        Point point;
        String type;
        String distance;

        Place(String name, String location, Point point, String type) {
            this.name = name;
            this.location = location;
            this.point = point;
            this.type = type;
        }

        Place(String name, String location, Point point, String type, String distance) {
            this.name = name;
            this.location = location;
            this.point = point;
            this.type = type;
            this.distance = distance;
        }

        /**
         * distance is not written, and any JSON error returns null, which toJsonString turns into
         * an empty string.
         */
        JSONObject toJson()
        {
            try {
                JSONObject obj = new JSONObject();
                obj.put("name", name);
                obj.put("location", location);
                obj.put("lon", point.longitude());
                obj.put("lat", point.latitude());
                obj.put("type", type);
                return obj;
            } catch (Throwable e) {
                return null;
            }
        }

        String toJsonString() {
            JSONObject obj = toJson();
            if (obj == null) {
                return "";
            }
            return obj.toString();
        }
    }
}
