package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for Google Places' text search (GET /maps/api/place/textsearch/json?query=...|type=...
 * [&location=lat,lng&radius=m]&key=...): the places of the data file that hold every word of the
 * query, or are of the type, within the radius of the location when one is given. Any key is accepted.
 */
class GooglePlacesStandIn implements WebStandIn.Service {
    @Override
    public void handle(HttpExchange exchange, File dataDir) throws IOException {
        Map<String, String> query = WebStandIn.query(exchange);
        if (!query.containsKey("key") || (!query.containsKey("query") && !query.containsKey("type"))) {
            WebStandIn.reply(exchange, 200, "application/json", "{\"results\":[],\"status\":\"INVALID_REQUEST\"}");
            return;
        }
        String[] location = query.getOrDefault("location", "").split(",");
        double radius = Double.parseDouble(query.getOrDefault("radius", "50000"));
        JsonArray results = new JsonArray();
        int index = 0;
        for (JsonObject place : PlacesData.load(dataDir)) {
            index++;
            if (query.containsKey("query") && !PlacesData.matches(place, query.get("query"))) {
                continue;
            }
            if (query.containsKey("type") && !PlacesData.inCategory(place, "google", query.get("type"))) {
                continue;
            }
            if (location.length == 2 && PlacesData.metres(Double.parseDouble(location[0]), Double.parseDouble(location[1]),
                    PlacesData.lat(place), PlacesData.lon(place)) > radius) {
                continue;
            }
            JsonObject position = new JsonObject();
            position.addProperty("lat", PlacesData.lat(place));
            position.addProperty("lng", PlacesData.lon(place));
            JsonObject geometry = new JsonObject();
            geometry.add("location", position);
            JsonObject result = new JsonObject();
            result.addProperty("place_id", "place" + index);
            result.addProperty("name", place.get("name").getAsString());
            result.addProperty("formatted_address", place.get("address").getAsString());
            result.add("geometry", geometry);
            result.add("types", place.getAsJsonArray("google"));
            results.add(result);
        }
        JsonObject body = new JsonObject();
        body.add("results", results);
        body.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
        WebStandIn.reply(exchange, 200, "application/json", body.toString());
    }
}
