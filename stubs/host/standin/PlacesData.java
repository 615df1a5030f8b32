package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The places data file (stubs/data/places.json) that the map and place-search stand-ins answer from:
 * each place has a name, an address, a position and the categories the services know it by.
 */
final class PlacesData {
    private PlacesData() {
    }

    static List<JsonObject> load(File dataDir) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, "places.json").toPath()), StandardCharsets.UTF_8);
        List<JsonObject> places = new ArrayList<>();
        for (JsonElement place : JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("places")) {
            places.add(place.getAsJsonObject());
        }
        return places;
    }

    static double lat(JsonObject place) {
        return place.get("lat").getAsDouble();
    }

    static double lon(JsonObject place) {
        return place.get("lon").getAsDouble();
    }

    /** Whether every word of the query is in the place's name, address or categories. */
    static boolean matches(JsonObject place, String query) {
        String text = (place.get("name").getAsString() + " " + place.get("address").getAsString() + " "
                + place.get("google")).toLowerCase(Locale.ROOT);
        boolean any = false;
        for (String word : query.toLowerCase(Locale.ROOT).split("[\\s,]+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (!text.contains(word)) {
                return false;
            }
            any = true;
        }
        return any;
    }

    /** Whether the place is in any of the given categories of the named list ("foursquare", "google"). */
    static boolean inCategory(JsonObject place, String list, String categories) {
        JsonArray known = place.getAsJsonArray(list);
        for (String category : categories.split(",")) {
            for (JsonElement item : known) {
                if (item.getAsString().equals(category.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371008.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
