package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the Mapbox Geocoding API v5 (GET /geocoding/v5/{mode}/{query}.json?access_token=...),
 * as mapbox-java's MapboxGeocoding calls it: the places of the data file whose name or address holds
 * every word of the query, as a GeoJSON FeatureCollection of "poi" features. Any token is accepted.
 */
class MapboxGeocodingStandIn implements WebStandIn.Service {
    @Override
    public void handle(HttpExchange exchange, File dataDir) throws IOException {
        Map<String, String> query = WebStandIn.query(exchange);
        if (query.getOrDefault("access_token", "").isEmpty()) {
            WebStandIn.reply(exchange, 401, "application/json", "{\"message\":\"Not Authorized - No Token\"}");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String text = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.json$", "");
        JsonArray features = new JsonArray();
        int index = 0;
        for (JsonObject place : PlacesData.load(dataDir)) {
            index++;
            if (!PlacesData.matches(place, text)) {
                continue;
            }
            JsonArray center = new JsonArray();
            center.add(PlacesData.lon(place));
            center.add(PlacesData.lat(place));
            JsonObject geometry = new JsonObject();
            geometry.addProperty("type", "Point");
            geometry.add("coordinates", center);
            JsonObject properties = new JsonObject();
            properties.addProperty("address", place.get("address").getAsString());
            JsonArray placeType = new JsonArray();
            placeType.add("poi");
            JsonObject feature = new JsonObject();
            feature.addProperty("id", "poi." + index);
            feature.addProperty("type", "Feature");
            feature.add("place_type", placeType);
            // Relevance is always 1, and every matching place is returned in file order. The real
            // Geocoding API scores relevance between 0 and 1, honours mode, proximity, types and
            // limit, and returns at most five features by default.
            feature.addProperty("relevance", 1);
            feature.add("properties", properties);
            feature.addProperty("text", place.get("name").getAsString());
            feature.addProperty("place_name", place.get("name").getAsString() + ", " + place.get("address").getAsString());
            feature.add("center", center);
            feature.add("geometry", geometry);
            features.add(feature);
        }
        JsonArray words = new JsonArray();
        for (String word : text.toLowerCase().split("\\s+")) {
            words.add(word);
        }
        JsonObject body = new JsonObject();
        body.addProperty("type", "FeatureCollection");
        body.add("query", words);
        body.add("features", features);
        body.addProperty("attribution", "stand-in");
        WebStandIn.reply(exchange, 200, "application/json", body.toString());
    }
}
