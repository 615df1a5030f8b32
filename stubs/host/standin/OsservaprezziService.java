package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Osservaprezzi fuel-price search (POST /OssPrezziSearch/ricerca/position, a
 * form with pointsListStr "lat-lon#" corners, carb "FUEL-x" and ordPrice): it answers
 * {"array":[station...]} with the stations of stubs/data/osservaprezzi/stations.json that lie in
 * the area the corners enclose and sell the asked fuel, cheapest first when ordPrice is "asc".
 * A station is {"bnd","addr","lat","lon","carburanti":[{"idCarb","isSelf","prezzo"}]}.
 */
public class OsservaprezziService implements WebStandIn.Service {
    private static final Pattern CORNER = Pattern.compile("(-?[0-9.]+(?:E-?[0-9]+)?)-(-?[0-9.]+(?:E-?[0-9]+)?)");

    @Override
    public void handle(HttpExchange exchange, File dataDir) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/ricerca/position")) {
            WebStandIn.reply(exchange, 404, "text/plain", "not found");
            return;
        }
        Map<String, String> form = WebStandIn.form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        for (String corner : form.getOrDefault("pointsListStr", "").split("#")) {
            Matcher m = CORNER.matcher(corner);
            if (!m.matches()) {
                continue;
            }
            double lat = Double.parseDouble(m.group(1));
            double lon = Double.parseDouble(m.group(2));
            minLat = Math.min(minLat, lat);
            maxLat = Math.max(maxLat, lat);
            minLon = Math.min(minLon, lon);
            maxLon = Math.max(maxLon, lon);
        }
        int fuel = Integer.parseInt(form.getOrDefault("carb", "2-x").split("-")[0]);

        String text = new String(Files.readAllBytes(new File(dataDir, "osservaprezzi/stations.json").toPath()), StandardCharsets.UTF_8);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(text).getAsJsonArray()) {
            JsonObject station = element.getAsJsonObject();
            double lat = station.get("lat").getAsDouble();
            double lon = station.get("lon").getAsDouble();
            if (lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon && cheapest(station, fuel) < Double.MAX_VALUE) {
                found.add(station);
            }
        }
        if ("asc".equals(form.get("ordPrice"))) {
            found.sort(Comparator.comparingDouble(station -> cheapest(station, fuel)));
        }
        JsonArray array = new JsonArray();
        found.forEach(array::add);
        JsonObject body = new JsonObject();
        body.add("array", array);
        WebStandIn.reply(exchange, 200, "application/json; charset=UTF-8", body.toString());
    }

    /** The station's lowest price for the fuel, or MAX_VALUE when it doesn't sell it. */
    private static double cheapest(JsonObject station, int fuel) {
        double price = Double.MAX_VALUE;
        for (JsonElement element : station.getAsJsonArray("carburanti")) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get("idCarb").getAsInt() == fuel) {
                price = Math.min(price, entry.get("prezzo").getAsDouble());
            }
        }
        return price;
    }
}
