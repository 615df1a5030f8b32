package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for MusicBrainz's recording search (GET {base}/ws/2/recording/?query=...&fmt=json), as
 * NowPlayingHelper looks a track up. The query is Lucene-like: terms "field:value" joined by AND
 * (fields release, artist, recording; a bare value searches all three). A recording of
 * stubs/data/musicbrainz/recordings.json is found when each term finds at least half of its
 * words in that field; the best scores come first, as "score" 0-100.
 */
public class MusicBrainzStandIn implements WebStandIn.Service {
    @Override
    public void handle(HttpExchange exchange, File dataDir) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.matches("/musicbrainz/ws/2/recording/?")) {
            WebStandIn.reply(exchange, 404, "application/json", "{\"error\":\"Not Found\"}");
            return;
        }
        Map<String, String> params = WebStandIn.query(exchange);
        if (!"json".equals(params.get("fmt"))) {
            WebStandIn.reply(exchange, 400, "text/plain", "This stand-in answers fmt=json only");
            return;
        }
        String query = params.getOrDefault("query", "");
        JsonArray all = TermSearch.readJson(dataDir, "musicbrainz/recordings.json").getAsJsonObject().getAsJsonArray("recordings");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : all) {
            JsonObject recording = element.getAsJsonObject();
            double score = score(query, recording);
            if (score > 0) {
                JsonObject copy = recording.deepCopy();
                copy.addProperty("score", (int) Math.round(score * 100));
                found.add(copy);
            }
        }
        found.sort((a, b) -> b.get("score").getAsInt() - a.get("score").getAsInt());
        JsonObject answer = new JsonObject();
        // The limit and offset parameters are ignored: every match comes back, offset is always 0
        // and count equals the number returned. MusicBrainz pages its results, 25 by default and
        // at most 100, and its count is the total number of hits.
        answer.addProperty("created", Instant.now().toString());
        answer.addProperty("count", found.size());
        answer.addProperty("offset", 0);
        JsonArray recordings = new JsonArray();
        found.forEach(recordings::add);
        answer.add("recordings", recordings);
        WebStandIn.reply(exchange, 200, "application/json", answer.toString());
    }

    /** The mean of the terms' scores, or 0 when a term finds less than half of its words. */
    private static double score(String query, JsonObject recording) {
        String title = recording.get("title").getAsString();
        StringBuilder artists = new StringBuilder();
        for (JsonElement credit : recording.getAsJsonArray("artist-credit")) {
            artists.append(credit.getAsJsonObject().get("name").getAsString()).append(' ');
        }
        StringBuilder releases = new StringBuilder();
        for (JsonElement release : recording.getAsJsonArray("releases")) {
            releases.append(release.getAsJsonObject().get("title").getAsString()).append(' ');
        }
        String[] terms = query.trim().split("\\s+AND\\s+");
        double total = 0;
        for (String term : terms) {
            int colon = term.indexOf(':');
            String field = colon > 0 ? term.substring(0, colon).trim() : "";
            String value = colon > 0 ? term.substring(colon + 1) : term;
            double score;
            switch (field) {
                case "release":
                    score = TermSearch.score(value, releases.toString());
                    break;
                case "artist":
                    score = TermSearch.score(value, artists.toString());
                    break;
                case "recording":
                    score = TermSearch.score(value, title);
                    break;
                default:
                    score = TermSearch.score(term, title, artists.toString(), releases.toString());
            }
            if (score < 0.5) {
                return 0;
            }
            total += score;
        }
        return total / terms.length;
    }
}
