package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for Vagalume's lyrics search: GET {base}/search.php?art=ARTIST&mus=TITLE answers
 * {"type":"exact","art":{...},"mus":[{"name","lang","text",...}]} for a song of
 * stubs/data/vagalume/lyrics.json with the same artist and title (case and punctuation aside),
 * {"type":"song_notfound","art":{...}} when only the artist is known, else {"type":"notfound"}.
 */
public class VagalumeStandIn implements WebStandIn.Service {
    @Override
    public void handle(HttpExchange exchange, File dataDir) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/vagalume/search.php")) {
            WebStandIn.reply(exchange, 404, "text/plain", "Not found");
            return;
        }
        Map<String, String> params = WebStandIn.query(exchange);
        String artist = params.getOrDefault("art", "");
        String title = params.getOrDefault("mus", "");
        JsonObject answer = new JsonObject();
        answer.addProperty("type", "notfound");
        for (JsonElement element : TermSearch.readJson(dataDir, "vagalume/lyrics.json").getAsJsonArray()) {
            JsonObject song = element.getAsJsonObject();
            if (!TermSearch.same(artist, song.get("art").getAsString())) {
                continue;
            }
            String slug = String.join("-", TermSearch.words(song.get("art").getAsString()));
            JsonObject art = new JsonObject();
            art.addProperty("id", "3ade" + Integer.toHexString(slug.hashCode()));
            art.addProperty("name", song.get("art").getAsString());
            art.addProperty("url", TermSearch.base(exchange) + "/vagalume/" + slug + "/");
            answer.add("art", art);
            if (!TermSearch.same(title, song.get("mus").getAsString())) {
                answer.addProperty("type", "song_notfound");
                continue;
            }
            JsonObject mus = new JsonObject();
            String songSlug = String.join("-", TermSearch.words(song.get("mus").getAsString()));
            mus.addProperty("id", "3ade" + Integer.toHexString((slug + songSlug).hashCode()));
            mus.addProperty("name", song.get("mus").getAsString());
            mus.addProperty("lang", song.get("lang").getAsInt());
            mus.addProperty("url", art.get("url").getAsString() + songSlug + ".html");
            mus.addProperty("text", song.get("text").getAsString());
            JsonArray found = new JsonArray();
            found.add(mus);
            answer.addProperty("type", "exact");
            answer.add("mus", found);
            answer.addProperty("badwords", false);
            break;
        }
        WebStandIn.reply(exchange, 200, "application/json", answer.toString());
    }
}
