package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Cover Art Archive's release images: GET {base}/release/{mbid}/ lists the
 * release's front image with its thumbnails ("250", "500", "1200", "small", "large", in that
 * order), and GET {base}/release/{mbid}/front[-size].jpg serves the image. Releases and their
 * images are those of stubs/data/coverart/releases.json (image files in stubs/data/images); any
 * other release answers 404, as the archive does for a release without art.
 */
public class CoverArtStandIn implements WebStandIn.Service {
    private static final Pattern PATH = Pattern.compile("/coverart/release/([0-9a-f-]+)/?(front(-\\w+)?\\.jpg)?");

    @Override
    public void handle(HttpExchange exchange, File dataDir) throws IOException {
        Matcher matcher = PATH.matcher(exchange.getRequestURI().getPath());
        JsonObject releases = TermSearch.readJson(dataDir, "coverart/releases.json").getAsJsonObject();
        if (!matcher.matches() || !releases.has(matcher.group(1))) {
            WebStandIn.reply(exchange, 404, "text/plain", "No cover art found for release");
            return;
        }
        String mbid = matcher.group(1);
        if (matcher.group(2) != null) {
            TermSearch.image(exchange, dataDir, releases.get(mbid).getAsString());
            return;
        }
        String front = TermSearch.base(exchange) + "/coverart/release/" + mbid + "/front";
        JsonObject thumbnails = new JsonObject();
        thumbnails.addProperty("250", front + "-250.jpg");
        thumbnails.addProperty("500", front + "-500.jpg");
        thumbnails.addProperty("1200", front + "-1200.jpg");
        thumbnails.addProperty("small", front + "-250.jpg");
        thumbnails.addProperty("large", front + "-500.jpg");
        JsonObject image = new JsonObject();
        image.addProperty("approved", true);
        image.addProperty("front", true);
        image.addProperty("back", false);
        image.addProperty("id", Math.abs((long) mbid.hashCode()));
        image.addProperty("image", front + ".jpg");
        image.add("thumbnails", thumbnails);
        JsonArray types = new JsonArray();
        types.add("Front");
        image.add("types", types);
        JsonArray images = new JsonArray();
        images.add(image);
        JsonObject answer = new JsonObject();
        answer.add("images", images);
        answer.addProperty("release", TermSearch.base(exchange) + "/musicbrainz/release/" + mbid);
        WebStandIn.reply(exchange, 200, "application/json", answer.toString());
    }
}
