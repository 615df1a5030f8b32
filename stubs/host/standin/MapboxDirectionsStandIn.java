package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Mapbox Directions API v5 (GET /directions/v5/{user}/{profile}/{lon,lat;lon,lat...}
 * ?access_token=...), as mapbox-java's MapboxDirections calls it for the Navigation SDK. The route
 * between each pair of the request's points runs first east or west along the start's latitude,
 * then turns north or south to the end: a depart, a turn and an arrive step, with their polyline6
 * geometry, banner and voice instructions and congestion, driven at 50 km/h. Any token is accepted.
 */
class MapboxDirectionsStandIn implements WebStandIn.Service {
    private static final double SPEED = 50 / 3.6;

    @Override
    public void handle(HttpExchange exchange, File dataDir) throws IOException {
        Map<String, String> query = WebStandIn.query(exchange);
        if (query.getOrDefault("access_token", "").isEmpty()) {
            WebStandIn.reply(exchange, 401, "application/json", "{\"message\":\"Not Authorized - No Token\"}");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        List<Point> points = new ArrayList<>();
        for (String pair : path.substring(path.lastIndexOf('/') + 1).split(";")) {
            String[] lonLat = pair.split(",");
            points.add(Point.fromLngLat(Double.parseDouble(lonLat[0]), Double.parseDouble(lonLat[1])));
        }
        if (points.size() < 2) {
            WebStandIn.reply(exchange, 422, "application/json", "{\"code\":\"InvalidInput\",\"message\":\"At least two coordinates\"}");
            return;
        }
        List<Point> line = new ArrayList<>();
        JsonArray legs = new JsonArray();
        double distance = 0;
        JsonArray waypoints = new JsonArray();
        for (int i = 0; i + 1 < points.size(); i++) {
            JsonObject leg = leg(points.get(i), points.get(i + 1), line);
            distance += leg.get("distance").getAsDouble();
            legs.add(leg);
        }
        for (Point point : points) {
            JsonObject waypoint = new JsonObject();
            waypoint.addProperty("name", "");
            waypoint.add("location", lonLat(point));
            waypoints.add(waypoint);
        }
        // The answer is always one route with steps, banner and voice instructions, congestion and
        // polyline6 geometry, whatever the query asks and whichever profile the path names. The
        // real API returns steps, instructions and annotations only when the request asks for
        // them, gives alternatives on request, and defaults to precision-5 polyline geometry.
        JsonObject route = new JsonObject();
        route.addProperty("distance", distance);
        route.addProperty("duration", distance / SPEED);
        route.addProperty("weight", distance / SPEED);
        route.addProperty("weight_name", "routability");
        route.addProperty("geometry", PolylineUtils.encode(line, 6));
        route.add("legs", legs);
        route.addProperty("voiceLocale", query.getOrDefault("language", "en"));
        JsonArray routes = new JsonArray();
        routes.add(route);
        JsonObject body = new JsonObject();
        body.addProperty("code", "Ok");
        body.add("routes", routes);
        body.add("waypoints", waypoints);
        body.addProperty("uuid", "standin-" + Long.toHexString(System.nanoTime()));
        WebStandIn.reply(exchange, 200, "application/json", body.toString());
    }

    /** One leg from a to b by way of the corner on a's latitude and b's longitude; adds its points to line. */
    private static JsonObject leg(Point a, Point b, List<Point> line) {
        Point corner = Point.fromLngLat(b.longitude(), a.latitude());
        List<Point> turns = new ArrayList<>();
        turns.add(a);
        if (metres(a, corner) > 1 && metres(corner, b) > 1) {
            turns.add(corner);
        }
        turns.add(b);
        JsonArray steps = new JsonArray();
        JsonArray congestion = new JsonArray();
        JsonArray segmentDistances = new JsonArray();
        double distance = 0;
        for (int i = 0; i < turns.size(); i++) {
            boolean arrive = i == turns.size() - 1;
            Point from = turns.get(i);
            Point to = arrive ? from : turns.get(i + 1);
            double length = metres(from, to);
            double before = i == 0 ? 0 : bearing(turns.get(i - 1), from);
            double after = arrive ? 0 : bearing(from, to);
            String type = i == 0 ? "depart" : arrive ? "arrive" : "turn";
            String modifier = i == 0 || arrive ? "straight" : turnModifier(before, after);
            String road = arrive ? "" : roadName(after);
            JsonObject maneuver = new JsonObject();
            maneuver.add("location", lonLat(from));
            maneuver.addProperty("bearing_before", Math.round(before));
            maneuver.addProperty("bearing_after", Math.round(after));
            maneuver.addProperty("type", type);
            maneuver.addProperty("modifier", modifier);
            maneuver.addProperty("instruction", instruction(type, modifier, road));
            JsonObject step = new JsonObject();
            step.addProperty("distance", length);
            step.addProperty("duration", length / SPEED);
            step.addProperty("weight", length / SPEED);
            step.addProperty("name", road);
            step.addProperty("mode", "driving");
            // The side is fixed to right, whereas the real API gives the driving side of the
            // country the step is in.
            step.addProperty("driving_side", "right");
            List<Point> geometry = new ArrayList<>();
            geometry.add(from);
            geometry.add(to);
            step.addProperty("geometry", PolylineUtils.encode(geometry, 6));
            step.add("maneuver", maneuver);
            JsonObject intersection = new JsonObject();
            intersection.add("location", lonLat(from));
            JsonArray bearings = new JsonArray();
            bearings.add(Math.round(after));
            intersection.add("bearings", bearings);
            JsonArray entry = new JsonArray();
            entry.add(true);
            intersection.add("entry", entry);
            intersection.addProperty("out", 0);
            JsonArray intersections = new JsonArray();
            intersections.add(intersection);
            step.add("intersections", intersections);
            JsonArray banners = new JsonArray();
            JsonArray voices = new JsonArray();
            if (!arrive) {
                // what comes at the end of this step
                boolean nextArrive = i + 1 == turns.size() - 1;
                double nextAfter = nextArrive ? after : bearing(to, turns.get(i + 2));
                String nextType = nextArrive ? "arrive" : "turn";
                String nextModifier = nextArrive ? "straight" : turnModifier(after, nextAfter);
                String nextRoad = nextArrive ? "Destination" : roadName(nextAfter);
                JsonObject component = new JsonObject();
                component.addProperty("text", nextRoad);
                component.addProperty("type", "text");
                JsonArray components = new JsonArray();
                components.add(component);
                JsonObject primary = new JsonObject();
                primary.addProperty("text", nextRoad);
                primary.addProperty("type", nextType);
                primary.addProperty("modifier", nextModifier);
                primary.add("components", components);
                JsonObject banner = new JsonObject();
                banner.addProperty("distanceAlongGeometry", length);
                banner.add("primary", primary);
                banners.add(banner);
                JsonObject voice = new JsonObject();
                double at = Math.min(length, 500);
                String announcement = "In " + Math.round(at) + " meters, " + instruction(nextType, nextModifier, nextRoad).toLowerCase();
                voice.addProperty("distanceAlongGeometry", at);
                voice.addProperty("announcement", announcement);
                voice.addProperty("ssmlAnnouncement", "<speak>" + announcement + "</speak>");
                voices.add(voice);
                congestion.add(i == 0 ? "low" : "moderate");
                segmentDistances.add(length);
            }
            if (line.isEmpty() || !line.get(line.size() - 1).equals(from)) {
                line.add(from);
            }
            step.add("bannerInstructions", banners);
            step.add("voiceInstructions", voices);
            steps.add(step);
            distance += length;
        }
        JsonObject annotation = new JsonObject();
        annotation.add("distance", segmentDistances);
        annotation.add("congestion", congestion);
        JsonObject leg = new JsonObject();
        leg.addProperty("distance", distance);
        leg.addProperty("duration", distance / SPEED);
        leg.addProperty("summary", roadName(bearing(turns.get(0), turns.get(1))));
        leg.add("steps", steps);
        leg.add("annotation", annotation);
        return leg;
    }

    private static String instruction(String type, String modifier, String road) {
        switch (type) {
            case "depart":
                return "Drive along " + road;
            case "arrive":
                return "You have arrived at your destination";
            default:
                return "Turn " + modifier + " onto " + road;
        }
    }

    private static String turnModifier(double before, double after) {
        double turn = ((after - before) % 360 + 360) % 360;
        if (turn < 20 || turn > 340) {
            return "straight";
        }
        return turn < 180 ? "right" : "left";
    }

    private static String roadName(double bearing) {
        String[] names = {"Northbound road", "Eastbound road", "Southbound road", "Westbound road"};
        return names[(int) Math.round(((bearing % 360) + 360) % 360 / 90) % 4];
    }

    private static double bearing(Point from, Point to) {
        double lat1 = Math.toRadians(from.latitude());
        double lat2 = Math.toRadians(to.latitude());
        double dLon = Math.toRadians(to.longitude() - from.longitude());
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    private static double metres(Point a, Point b) {
        return PlacesData.metres(a.latitude(), a.longitude(), b.latitude(), b.longitude());
    }

    private static JsonArray lonLat(Point point) {
        JsonArray array = new JsonArray();
        array.add(point.longitude());
        array.add(point.latitude());
        return array;
    }
}
