package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for Foursquare's venue search (GET /v2/venues/search?client_id&client_secret&v&ll=lat,lng
 * &radius=m[&categoryId=id,id]): the places of the data file within the radius of ll, of one of the
 * categories when given, each with its distance in metres from ll. Any client id is accepted.
 */
class FoursquareStandIn implements WebStandIn.Service {
    @Override
    public void handle(HttpExchange exchange, File dataDir) throws IOException {
        Map<String, String> query = WebStandIn.query(exchange);
        String[] ll = query.getOrDefault("ll", "").split(",");
        if (query.getOrDefault("client_id", "").isEmpty() || ll.length != 2) {
            WebStandIn.reply(exchange, 400, "application/json", "{\"meta\":{\"code\":400,\"errorType\":\"param_error\"},\"response\":{}}");
            return;
        }
        double lat = Double.parseDouble(ll[0]);
        double lon = Double.parseDouble(ll[1]);
        double radius = Double.parseDouble(query.getOrDefault("radius", "100000"));
        String categories = query.get("categoryId");
        JsonArray venues = new JsonArray();
        int index = 0;
        for (JsonObject place : PlacesData.load(dataDir)) {
            index++;
            double distance = PlacesData.metres(lat, lon, PlacesData.lat(place), PlacesData.lon(place));
            if (distance > radius || (categories != null && !PlacesData.inCategory(place, "foursquare", categories))) {
                continue;
            }
            JsonArray formatted = new JsonArray();
            for (String line : place.get("address").getAsString().split(", ")) {
                formatted.add(line);
            }
            JsonObject location = new JsonObject();
            location.addProperty("address", place.get("address").getAsString());
            location.addProperty("lat", PlacesData.lat(place));
            location.addProperty("lng", PlacesData.lon(place));
            location.addProperty("distance", Math.round(distance));
            location.add("formattedAddress", formatted);
            JsonArray venueCategories = new JsonArray();
            for (com.google.gson.JsonElement id : place.getAsJsonArray("foursquare")) {
                JsonObject category = new JsonObject();
                category.add("id", id);
                venueCategories.add(category);
            }
            JsonObject venue = new JsonObject();
            venue.addProperty("id", "venue" + index);
            venue.addProperty("name", place.get("name").getAsString());
            venue.add("location", location);
            venue.add("categories", venueCategories);
            venues.add(venue);
        }
        JsonObject response = new JsonObject();
        response.add("venues", venues);
        JsonObject meta = new JsonObject();
        meta.addProperty("code", 200);
        JsonObject body = new JsonObject();
        body.add("meta", meta);
        body.add("response", response);
        WebStandIn.reply(exchange, 200, "application/json", body.toString());
    }
}
