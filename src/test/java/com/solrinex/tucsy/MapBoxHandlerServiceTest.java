/*
 * Drives MapBoxHandlerService only through head-unit commands sent over MapTestRig's socket, and
 * checks what comes back. This covers decoded map frames sampled for colours, notify and dismiss
 * messages, nav_places lists, and preferences. Most tests place the phone with moveTo before
 * startMap, which connects the head unit and waits until the map has sent its saved places and has
 * a route layer. longitudeAtSolarHour chooses a place where it is now day or night, so the style
 * can be checked. failingMapbox points the app's Mapbox requests at a local server that answers
 * 503. The GB locale qualifier fixes the distance text, and native graphics make the pixel samples
 * real rendered colours.
 */
package com.solrinex.tucsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.solrinex.tucsy.places.PlaceSearch;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The head unit's map: stream, navigation and search, through the connection service as the head unit uses it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapBoxHandlerServiceTest {
    private MapTestRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new MapTestRig(NetworkCommunicationsService.class, MapBoxHandlerService.class, LocationService.class);
    }

    @After
    public void tearDown() throws Exception {
        // PlaceSearch.provider is static; resetting it keeps one test's GOOGLE choice from
        // reaching the next test.
        PlaceSearch.provider = "";
        rig.close();
    }

    /** Longitude where the sun is now at its highest (hour 12) or lowest (hour 0). */
    private static double longitudeAtSolarHour(int hour) {
        // Milliseconds since UTC midnight, expressed as hours.
        double utcHours = (System.currentTimeMillis() % 86400000L) / 3600000.0;
        double longitude = (hour - utcHours) * 15;
        // Fifteen degrees per hour, wrapped into -180..180; at 18:00 UTC, hour 12 gives (12 - 18)
        // * 15 = -90, and hour 0 gives -270, which the wrap moves to 90.
        return longitude < -180 ? longitude + 360 : longitude > 180 ? longitude - 360 : longitude;
    }

    /**
     * The first answer to start is the saved-places list, and 20 s allows for the service start
     * and the style load. The method returns only once the service exists in the rig and
     * routeLayer is set, so later route commands act on a map that has its route layer.
     */
    private MapBoxHandlerService startMap() throws Exception {
        rig.connectHeadUnit();
        rig.send("command=map_command;map_cmd=start;");
        assertEquals("saved", rig.awaitMessage("nav_places", 20000).getString("type"));
        MapBoxHandlerService service = rig.await(() -> rig.service(MapBoxHandlerService.class), 1000);
        rig.await(() -> service.routeLayer != null, 5000);
        return service;
    }

    private Bitmap nextFrame(double latitude, double longitude) throws Exception {
        // Clearing received keeps a binary frame sent earlier from being taken as the answer;
        // get_next goes out before the move, and the first binary frame after that is decoded with
        // BitmapFactory.
        rig.received.clear();
        rig.send("command=map_command;map_cmd=get_next;");
        rig.moveTo(latitude, longitude);
        TestHeadUnit.Frame frame = rig.awaitFrame(f -> f.type == NetworkCommunicationsService.messageTypeBinary, 10000);
        return BitmapFactory.decodeByteArray(frame.data, 0, frame.data.length);
    }

    /** A Mapbox web service that answers every request with an error, counting them in asked. */
    private HttpServer failingMapbox(AtomicInteger asked) throws Exception {
        // Port 0 on loopback lets the system pick a free port, which getAddress reads back for the
        // preference.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            // A length of -1 makes HttpServer send the 503 with no body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        // From here on, the app's Mapbox requests go to this server; the caller must stop the
        // server, and the preference stays set for the rest of the test.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit()
                .putString("mapbox_base_url", "http://127.0.0.1:" + server.getAddress().getPort()).apply();
        return server;
    }

    /**
     * Compares only red, green and blue, each within less than 24, and ignores alpha, because
     * rendering and image compression shift colours slightly; for example, 0xff102030 against
     * 0xff182a28 differs by 8, 10 and 8 and passes.
     */
    private static void assertColour(int expected, int actual) {
        assertTrue(String.format("%08x ~ %08x", expected, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 24 && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
    }

    @Test
    public void startStreamsJpegFramesWithTheSpeedOverlays() throws Exception {
        // Solar hour 0 puts the phone where it is local midnight, so the map draws its night
        // colours.
        double longitude = longitudeAtSolarHour(0);
        rig.moveTo(0, longitude);
        MapBoxHandlerService service = startMap();
        assertEquals(9, shadowOf(service).getLastForegroundNotificationId());
        String channel = shadowOf(service).getLastForegroundNotification().getChannelId();
        assertTrue(rig.app.getSystemService(NotificationManager.class).getNotificationChannel(channel).getImportance()
                > NotificationManager.IMPORTANCE_NONE); // shown, not blocked

        // The wait on speedLimit confirms that this get_next and its parameters were handled
        // before the frame is taken.
        rig.send("command=map_command;map_cmd=get_next;map_param1=80;map_param2=50;");
        rig.await(() -> service.speedLimit == 50, 5000);
        rig.idle(java.time.Duration.ofMillis(100));
        // Each moveTo reports 13.9 m/s, about 50 km/h; the frame is 480 by 480, and the first
        // sample is its centre.
        Bitmap frame = nextFrame(0.001, longitude);
        assertEquals(480, frame.getWidth());
        assertEquals(480, frame.getHeight());
        assertColour(0xff1c2733, frame.getPixel(240, 240)); // night map: the sun is down there
        assertColour(0xffffcdd2, frame.getPixel(32, 428)); // speed bubble, over the limit
        assertColour(0xffffffff, frame.getPixel(70, 416)); // limit sign

        rig.send("command=map_command;map_cmd=pause;");
        rig.await(() -> MapBoxHandlerService.paused, 5000);
        // Received frames are cleared before the move, so any binary frame found afterwards would
        // have been sent while paused; text frames do not count.
        rig.received.clear();
        rig.moveTo(0.002, longitude);
        rig.idle(java.time.Duration.ofMillis(500));
        assertTrue(rig.received.stream().noneMatch(f -> f.type == NetworkCommunicationsService.messageTypeBinary));

        rig.send("command=map_command;map_cmd=stop;");
        // The rig drops a service once it has stopped itself or was stopped, so null here means
        // the service has been destroyed.
        rig.await(() -> rig.service(MapBoxHandlerService.class) == null, 5000);
        assertFalse(MapBoxHandlerService.isRunning());
    }

    @Test
    public void startRouteGuidesToTheDestinationAndReroutesOffRoute() throws Exception {
        // Solar hour 12 is local noon, so the style URI must name the day style.
        double longitude = longitudeAtSolarHour(12);
        rig.moveTo(0, longitude);
        MapBoxHandlerService service = startMap();
        assertTrue(service.map.getStyle().getUri().contains("day")); // the sun is up there

        // The route parameter packs name, lat, lon, location and type as key:value pairs joined by
        // '&'; the destination lies 0.02 degrees south and 0.03 degrees east of the start.
        rig.send("command=map_command;map_cmd=start_route;map_param1=name:Office&lat:-0.02&lon:" + (longitude + 0.03)
                + "&location:Office road 1&type:route;");
        rig.await(() -> service.navigating, 10000);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(rig.app).getString("nav_history", "").contains("Office road 1"));
        Bitmap frame = nextFrame(0, longitude + 0.005);
        // The samples are rows 4 and 476 of the 480-pixel frame, at the top and bottom edges where
        // the two panels lie.
        assertColour(0xff004d40, frame.getPixel(240, 4)); // instruction panel
        assertColour(0xff004d40, frame.getPixel(240, 476)); // arrival panel

        rig.send("command=map_command;map_cmd=pause;");
        rig.await(() -> MapBoxHandlerService.paused, 5000);
        rig.moveTo(0, longitude + 0.01);
        // While paused, progress is awaited as a notify message keyed tucsymap:route, whose title
        // gives the distance to the turn and whose body gives the distance to the end.
        CommandMessage notify = rig.awaitMessage("notify", 5000);
        assertEquals("tucsymap:route", notify.getString("key"));
        assertTrue(notify.getString("title"), notify.getString("title").startsWith("2.2 km - ")); // to the turn
        assertTrue(notify.getString("body"), notify.getString("body").contains(" \u00b7 4.4 km \u00b7 ")); // to the end

        rig.moveTo(0.01, longitude + 0.02); // off route: a new route from here
        // The first off-route fix starts a new route, and half a second of looper time lets it
        // finish; the next fix then reports the new route's remaining 4.3 km against the 4.4 km
        // before.
        rig.idle(java.time.Duration.ofMillis(500));
        rig.moveTo(0.01, longitude + 0.021);
        notify = rig.awaitMessage("notify", 5000);
        assertTrue(notify.getString("body"), notify.getString("body").contains(" \u00b7 4.3 km \u00b7 "));

        rig.send("command=map_command;map_cmd=stop_route;");
        // stop_route must dismiss the notification under the same key it was sent with.
        assertEquals("tucsymap:route", rig.awaitMessage("dismiss", 5000).getString("key"));
        assertFalse(MapBoxHandlerService.isNavigating());
    }

    @Test
    public void aRestartedRouteAsksOnceForANewRouteOffRoute() throws Exception {
        rig.moveTo(0, 0);
        MapBoxHandlerService service = startMap();
        // The same route is started, stopped and started again before the count, so any leftover
        // from the first start would show up as an extra request.
        String office = "command=map_command;map_cmd=start_route;map_param1=name:Office&lat:-0.02&lon:0.03&location:Office road 1&type:route;";
        rig.send(office);
        rig.await(() -> service.navigating, 10000);
        rig.send("command=map_command;map_cmd=stop_route;");
        rig.await(() -> !service.navigating, 5000);
        rig.send(office);
        rig.await(() -> service.navigating, 10000);

        AtomicInteger asked = new AtomicInteger();
        // The failing server is installed only after both routes have been computed, so it counts
        // only the requests made for the off-route fix.
        HttpServer directions = failingMapbox(asked);
        try {
            rig.moveTo(0.01, 0.02); // off route
            rig.await(() -> asked.get() > 0, 5000);
            // Half a second more gives any second request time to arrive before exactly one is
            // required.
            rig.idle(java.time.Duration.ofMillis(500));
            assertEquals(1, asked.get());
        } finally {
            directions.stop(0);
        }
    }

    @Test
    public void routeAndSearchWaitForTheFirstFix() throws Exception {
        // No moveTo has run, so the location service has no fix when the route and search commands
        // arrive.
        MapBoxHandlerService service = startMap(); // the phone has no fix yet
        String office = "command=map_command;map_cmd=start_route;map_param1=name:Office&lat:44.93&lon:10.5&location:Office road 1&type:route;";
        rig.send(office);
        rig.send("command=map_command;map_cmd=find_route;map_param1=piazza;");
        // After a full second of looper time without a fix, navigation must still not have
        // started.
        rig.idle(java.time.Duration.ofMillis(1000));
        assertFalse(service.navigating);

        rig.moveTo(44.9408, 10.4817);
        // start_route is sent again after the fix; the test requires only this second request to
        // start navigating.
        rig.send(office);
        rig.await(() -> service.navigating, 10000);
    }

    private static List<String> names(CommandMessage places) {
        List<String> names = new ArrayList<>();
        // count is read on each pass, and keys are zero-padded: index 3 reads p03.name and
        // p03.distance, giving entries such as "name 2.5 km".
        for (int i = 0; i < places.getInt("count"); i++) {
            names.add(places.getString(String.format("p%02d.name", i)) + " " + places.getString(String.format("p%02d.distance", i)));
        }
        return names;
    }

    @Test
    public void searchesAnswerNavPlacesByDistance() throws Exception {
        // Seeds a home place and one history entry as JSON in the preferences before the map
        // starts, so that get_nav_places has both kinds to list.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit()
                .putString("nav_home", "{\"name\":\"Home\",\"location\":\"Via Roma 1\",\"lat\":44.94,\"lon\":10.48,\"type\":\"home\"}")
                .putString("nav_history", "[{\"name\":\"Gym\",\"location\":\"Via Po 2\",\"lat\":44.95,\"lon\":10.49}]").apply();
        rig.moveTo(44.9408, 10.4817);
        startMap();

        rig.send("command=map_command;map_cmd=find_places;map_param1=fuel;");
        CommandMessage found = rig.awaitMessage("nav_places", 5000);
        assertEquals("routes", found.getString("type"));
        // Results come nearest first; fuel places give short distances in metres, while the route
        // search below shows 0.4 km.
        assertEquals(List.of("Distributore Via Emilia 310 m", "Stazione di servizio Ponte 2.5 km"), names(found));

        rig.send("command=map_command;map_cmd=find_route;map_param1=piazza;");
        found = rig.awaitMessage("nav_places", 5000);
        assertEquals(List.of("Hotel Centrale 0.4 km", "Bancomat Piazza Grande 0.5 km", "Osteria della Piazza 0.5 km",
                "Piazza del Duomo 29 km"), names(found));
        // The next search goes to the failing server, which must answer with a count of 0.
        HttpServer geocoding = failingMapbox(new AtomicInteger());
        try {
            rig.send("command=map_command;map_cmd=find_route;map_param1=piazza;");
            assertEquals(0, rig.awaitMessage("nav_places", 5000).getInt("count")); // an error answers no places
        } finally {
            geocoding.stop(0);
        }

        rig.send("command=map_command;map_cmd=get_nav_places;");
        // The saved list puts home first, with type home, followed by history entries with type
        // history.
        CommandMessage saved = rig.awaitMessage("nav_places", 5000);
        assertEquals("saved", saved.getString("type"));
        assertEquals("Home", saved.getString("p00.name"));
        assertEquals("home", saved.getString("p00.type"));
        assertEquals("Gym", saved.getString("p01.name"));
        assertEquals("history", saved.getString("p01.type"));
    }

    @Test
    public void googleSearchesSortByDistanceInMetres() throws Exception {
        // Switches the static provider; tearDown sets it back.
        PlaceSearch.provider = "GOOGLE";
        rig.moveTo(44.9408, 10.4817);
        startMap();

        rig.send("command=map_command;map_cmd=find_route;map_param1=piazza;");
        // The GOOGLE provider must give the same names, order and distance text as the Mapbox
        // searches.
        assertEquals(List.of("Hotel Centrale 0.4 km", "Bancomat Piazza Grande 0.5 km", "Osteria della Piazza 0.5 km",
                "Piazza del Duomo 29 km"), names(rig.awaitMessage("nav_places", 5000)));

        rig.send("command=map_command;map_cmd=find_places;map_param1=fuel;");
        assertEquals(List.of("Distributore Via Emilia 310 m", "Stazione di servizio Ponte 2.5 km"),
                names(rig.awaitMessage("nav_places", 5000)));
    }

    @Test
    public void historyKeepsTheTenLatestNamedRoutesOnce() throws Exception {
        rig.moveTo(44.9408, 10.4817);
        MapBoxHandlerService service = startMap();
        // Entries without a colon are route names; the others are type:name pairs. The list
        // includes an empty name, a home and a saved entry, B and b, and eleven distinct route
        // names from A to K.
        String[] sent = {"A", "", "home:H", "saved:S", "B", "b", "C", "D", "E", "F", "G", "H", "I", "J", "K"};
        for (String entry : sent) {
            // Splitting "home:H" gives {"home", "H"}, while "C" becomes {"route", "C"}.
            String[] typeName = entry.contains(":") ? entry.split(":") : new String[] {"route", entry};
            rig.send("command=map_command;map_cmd=start_route;map_param1=name:" + typeName[1] + "&lat:44.9&lon:10.5&location:x&type:"
                    + typeName[0] + ";");
        }
        // K is the last one sent, so its presence means every start has been handled; the extra
        // second lets any later history write land before reading.
        rig.await(() -> PreferenceManager.getDefaultSharedPreferences(rig.app).getString("nav_history", "").contains("K"), 5000);
        rig.await(() -> service.navigating, 5000);
        rig.idle(java.time.Duration.ofMillis(1000));
        JSONArray history = new JSONArray(PreferenceManager.getDefaultSharedPreferences(rig.app).getString("nav_history", ""));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < history.length(); i++) {
            names.add(history.getJSONObject(i).getString("name"));
        }
        // Of eleven distinct route names, only the ten latest are kept, so A drops out. The empty,
        // home and saved entries are not recorded, and b adds no second entry beside B. The list
        // is in the order sent.
        assertEquals(List.of("B", "C", "D", "E", "F", "G", "H", "I", "J", "K"), names);
    }
}
