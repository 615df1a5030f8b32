package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Spotify Web API calls that SpotifyService makes, for the user of
 * stubs/data/spotify/library.json (catalogue tracks, playlists, the player and the saved tracks):
 * GET /v1/me/player/currently-playing and /v1/me/player/queue (the player's playlist from its
 * position on), GET /v1/me/playlists, GET /v1/search?type=track (the q terms track:, artist:,
 * album: and bare words, each finding at least half of its words), PUT /v1/me/player/play with a
 * playlist's context_uri, and PUT, DELETE and GET /v1/me/tracks (the saved tracks). Every call
 * needs a token issued by {@link SpotifyAccountsStandIn}, else it answers 401. Album and playlist
 * images are served under /image/. A sign-in starts the user's state again from the data file.
 */
public class SpotifyApiStandIn implements WebStandIn.Service {
    /** The signed-in user's state; null until a request after a sign-in loads it. */
    private static State state;

    private static final class State {
        final Map<String, JsonObject> tracks = new LinkedHashMap<>();
        final Map<String, JsonObject> playlists = new LinkedHashMap<>();
        final Set<String> saved = new LinkedHashSet<>();
        JsonObject user;
        String playlist;
        int index;
        long progressMs;
        boolean playing;
    }

    /**
     * Every sign-in resets this one shared state, so every token acts for the single user of
     * library.json and earlier saves are lost. On Spotify, each account keeps its own library.
     */
    static synchronized void signedIn() {
        state = null;
    }

    private static synchronized State state(File dataDir) throws IOException {
        if (state == null) {
            JsonObject data = TermSearch.readJson(dataDir, "spotify/library.json").getAsJsonObject();
            State loaded = new State();
            for (JsonElement track : data.getAsJsonArray("tracks")) {
                loaded.tracks.put(track.getAsJsonObject().get("id").getAsString(), track.getAsJsonObject());
            }
            for (JsonElement playlist : data.getAsJsonArray("playlists")) {
                loaded.playlists.put(playlist.getAsJsonObject().get("id").getAsString(), playlist.getAsJsonObject());
            }
            for (JsonElement id : data.getAsJsonArray("saved")) {
                loaded.saved.add(id.getAsString());
            }
            JsonObject player = data.getAsJsonObject("player");
            loaded.user = data.getAsJsonObject("user");
            loaded.playlist = player.has("playlist") ? player.get("playlist").getAsString() : null;
            loaded.index = player.get("index").getAsInt();
            loaded.progressMs = player.get("progress_ms").getAsLong();
            loaded.playing = player.get("is_playing").getAsBoolean();
            state = loaded;
        }
        return state;
    }

    @Override
    public void handle(HttpExchange exchange, File dataDir) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/spotify-api".length());
        String method = exchange.getRequestMethod();
        if (path.startsWith("/image/")) {
            TermSearch.image(exchange, dataDir, path.substring("/image/".length()));
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !SpotifyAccountsStandIn.ACCESS_TOKENS.contains(auth.substring(7))) {
            error(exchange, 401, auth == null ? "No token provided" : "Invalid access token");
            return;
        }
        String base = TermSearch.base(exchange) + "/spotify-api";
        Map<String, String> params = WebStandIn.query(exchange);
        synchronized (SpotifyApiStandIn.class) {
            State user = state(dataDir);
            List<JsonObject> upcoming = upcoming(user);
            String route = method + " " + path;
            switch (route) {
                case "GET /v1/me/player/currently-playing": {
                    if (upcoming.isEmpty()) {
                        WebStandIn.reply(exchange, 204, "application/json", "");
                        return;
                    }
                    JsonObject answer = new JsonObject();
                    answer.addProperty("timestamp", Instant.now().toEpochMilli());
                    // progress_ms stays at its loaded or last-started value and the track never
                    // ends. On Spotify it grows while is_playing is true, and playback moves on to
                    // the next track.
                    answer.addProperty("progress_ms", user.progressMs);
                    answer.addProperty("is_playing", user.playing);
                    answer.addProperty("currently_playing_type", "track");
                    JsonObject context = new JsonObject();
                    context.addProperty("type", "playlist");
                    context.addProperty("uri", "spotify:playlist:" + user.playlist);
                    answer.add("context", context);
                    answer.add("item", track(base, upcoming.get(0)));
                    WebStandIn.reply(exchange, 200, "application/json", answer.toString());
                    return;
                }
                case "GET /v1/me/player/queue": {
                    JsonObject answer = new JsonObject();
                    JsonArray queue = new JsonArray();
                    // The queue is only the rest of the playlist; Spotify's queue also holds
                    // tracks that the user added.
                    for (int ix = 1; ix < upcoming.size(); ix++) {
                        queue.add(track(base, upcoming.get(ix)));
                    }
                    answer.add("currently_playing", upcoming.isEmpty() ? null : track(base, upcoming.get(0)));
                    answer.add("queue", queue);
                    WebStandIn.reply(exchange, 200, "application/json", answer.toString());
                    return;
                }
                case "GET /v1/me/playlists": {
                    // Every playlist is returned whatever limit and offset ask for, and limit is
                    // only echoed back. Spotify returns one page and a next link.
                    JsonArray items = new JsonArray();
                    for (JsonObject playlist : user.playlists.values()) {
                        items.add(playlist(base, user, playlist));
                    }
                    JsonObject answer = new JsonObject();
                    answer.addProperty("limit", Integer.parseInt(params.getOrDefault("limit", "20")));
                    answer.addProperty("offset", 0);
                    answer.addProperty("total", items.size());
                    answer.add("items", items);
                    WebStandIn.reply(exchange, 200, "application/json", answer.toString());
                    return;
                }
                case "GET /v1/search": {
                    // Only type=track is served. Spotify also searches albums, artists, playlists
                    // and more, and accepts several types at once.
                    if (!"track".equals(params.get("type"))) {
                        error(exchange, 400, "This stand-in searches tracks only");
                        return;
                    }
                    int limit = Integer.parseInt(params.getOrDefault("limit", "20"));
                    // Matching uses word scores of at least 0.5 per term, not Spotify's ranking.
                    // Filters other than track:, artist: and album: (such as year:) are read as
                    // ordinary words.
                    List<JsonObject> found = search(user, params.getOrDefault("q", ""));
                    JsonArray items = new JsonArray();
                    // offset is ignored, and limit is not capped at Spotify's 50.
                    for (int ix = 0; ix < found.size() && ix < limit; ix++) {
                        items.add(track(base, found.get(ix)));
                    }
                    JsonObject tracks = new JsonObject();
                    tracks.addProperty("limit", limit);
                    tracks.addProperty("offset", 0);
                    tracks.addProperty("total", found.size());
                    tracks.add("items", items);
                    JsonObject answer = new JsonObject();
                    answer.add("tracks", tracks);
                    WebStandIn.reply(exchange, 200, "application/json", answer.toString());
                    return;
                }
                case "PUT /v1/me/player/play": {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    // Only a context_uri naming a playlist of library.json starts playback, and no
                    // active device is needed. uris, offset and position_ms are ignored, and an
                    // empty body gives 404 where Spotify resumes playback.
                    JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                    String uri = request.has("context_uri") ? request.get("context_uri").getAsString() : "";
                    String id = uri.startsWith("spotify:playlist:") ? uri.substring("spotify:playlist:".length()) : "";
                    if (!user.playlists.containsKey(id)) {
                        error(exchange, 404, "Context not found: " + uri);
                        return;
                    }
                    user.playlist = id;
                    user.index = 0;
                    user.progressMs = 0;
                    user.playing = true;
                    WebStandIn.reply(exchange, 204, "application/json", "");
                    return;
                }
                case "PUT /v1/me/tracks":
                case "DELETE /v1/me/tracks": {
                    List<String> ids = new ArrayList<>();
                    // ids are read from the query only, not from a JSON body as Spotify also
                    // allows, and the number of ids is not limited.
                    for (String id : params.getOrDefault("ids", "").split(",")) {
                        if (!user.tracks.containsKey(id)) {
                            error(exchange, 400, "Invalid track id: " + id);
                            return;
                        }
                        ids.add(id);
                    }
                    if (method.equals("PUT")) {
                        user.saved.addAll(ids);
                    } else {
                        user.saved.removeAll(ids);
                    }
                    WebStandIn.reply(exchange, 200, "application/json", "");
                    return;
                }
                case "GET /v1/me/tracks": {
                    JsonArray items = new JsonArray();
                    // Saved tracks come all at once, in first-saved order, without added_at.
                    // Spotify pages them, newest first, and gives each one an added_at.
                    for (String id : user.saved) {
                        JsonObject item = new JsonObject();
                        item.add("track", track(base, user.tracks.get(id)));
                        items.add(item);
                    }
                    JsonObject answer = new JsonObject();
                    answer.addProperty("total", items.size());
                    answer.add("items", items);
                    WebStandIn.reply(exchange, 200, "application/json", answer.toString());
                    return;
                }
                default:
                    error(exchange, 404, "Service not found: " + route);
            }
        }
    }

    /** The current track of the player's playlist and those after it. */
    private static List<JsonObject> upcoming(State user) {
        List<JsonObject> result = new ArrayList<>();
        JsonObject playlist = user.playlist == null ? null : user.playlists.get(user.playlist);
        if (playlist == null) {
            return result;
        }
        JsonArray ids = playlist.getAsJsonArray("tracks");
        for (int ix = user.index; ix < ids.size(); ix++) {
            result.add(user.tracks.get(ids.get(ix).getAsString()));
        }
        return result;
    }

    /** Tracks whose fields hold at least half the words of every term of q, best first. */
    private static List<JsonObject> search(State user, String q) {
        List<String> terms = new ArrayList<>();
        for (String part : q.trim().split("\\s+(?=(track|artist|album):)")) {
            if (!part.isEmpty()) {
                terms.add(part);
            }
        }
        List<JsonObject> found = new ArrayList<>();
        Map<JsonObject, Double> scores = new LinkedHashMap<>();
        for (JsonObject track : user.tracks.values()) {
            String name = track.get("name").getAsString();
            String album = track.get("album").getAsString();
            StringBuilder artists = new StringBuilder();
            for (JsonElement artist : track.getAsJsonArray("artists")) {
                artists.append(artist.getAsString()).append(' ');
            }
            double total = 0;
            for (String term : terms) {
                double score;
                if (term.startsWith("track:")) {
                    score = TermSearch.score(term.substring(6), name);
                } else if (term.startsWith("artist:")) {
                    score = TermSearch.score(term.substring(7), artists.toString());
                } else if (term.startsWith("album:")) {
                    score = TermSearch.score(term.substring(6), album);
                } else {
                    score = TermSearch.score(term, name, artists.toString(), album);
                }
                if (score < 0.5) {
                    total = -1;
                    break;
                }
                total += score;
            }
            if (total > 0) {
                found.add(track);
                scores.put(track, total);
            }
        }
        found.sort((a, b) -> Double.compare(scores.get(b), scores.get(a)));
        return found;
    }

    private static JsonArray images(String base, JsonObject data) {
        JsonObject image = new JsonObject();
        image.addProperty("url", base + "/image/" + data.get("image").getAsString());
        image.addProperty("height", 300);
        image.addProperty("width", 300);
        JsonArray images = new JsonArray();
        images.add(image);
        return images;
    }

    private static JsonObject track(String base, JsonObject data) {
        String id = data.get("id").getAsString();
        JsonObject track = new JsonObject();
        track.addProperty("id", id);
        track.addProperty("name", data.get("name").getAsString());
        track.addProperty("type", "track");
        track.addProperty("uri", "spotify:track:" + id);
        track.addProperty("duration_ms", data.get("duration_ms").getAsLong());
        JsonArray artists = new JsonArray();
        for (JsonElement name : data.getAsJsonArray("artists")) {
            JsonObject artist = new JsonObject();
            artist.addProperty("name", name.getAsString());
            artist.addProperty("type", "artist");
            artists.add(artist);
        }
        track.add("artists", artists);
        JsonObject album = new JsonObject();
        album.addProperty("name", data.get("album").getAsString());
        album.add("images", images(base, data));
        track.add("album", album);
        JsonObject urls = new JsonObject();
        urls.addProperty("spotify", base + "/track/" + id);
        track.add("external_urls", urls);
        return track;
    }

    private static JsonObject playlist(String base, State user, JsonObject data) {
        String id = data.get("id").getAsString();
        JsonObject playlist = new JsonObject();
        playlist.addProperty("id", id);
        playlist.addProperty("name", data.get("name").getAsString());
        playlist.addProperty("description", data.get("description").getAsString());
        playlist.addProperty("public", data.get("public").getAsBoolean());
        playlist.addProperty("uri", "spotify:playlist:" + id);
        JsonObject owner = new JsonObject();
        owner.addProperty("id", user.user.get("id").getAsString());
        owner.addProperty("display_name", user.user.get("display_name").getAsString());
        playlist.add("owner", owner);
        JsonObject urls = new JsonObject();
        urls.addProperty("spotify", base + "/playlist/" + id);
        playlist.add("external_urls", urls);
        playlist.add("images", images(base, data));
        JsonObject tracks = new JsonObject();
        tracks.addProperty("total", data.getAsJsonArray("tracks").size());
        playlist.add("tracks", tracks);
        return playlist;
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        WebStandIn.reply(exchange, status, "application/json", answer.toString());
    }
}
