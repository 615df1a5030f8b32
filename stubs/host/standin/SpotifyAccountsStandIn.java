package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Spotify's accounts service. Its sign-in page (GET {base}/authorize, the address
 * that Spotify's auth library opens in its web dialog) plays a user who signs in and agrees: it
 * issues a new authorization code and redirects to the request's redirect_uri with it (and the
 * request's state). The token endpoint (POST {base}/api/token, a form): grant_type=
 * authorization_code exchanges a code issued here, once, for an access and a refresh token (a new
 * sign-in: the Web API stand-in starts again from its data files), grant_type=refresh_token gives
 * a known refresh token a new access token. The Web API stand-in ({@link SpotifyApiStandIn})
 * refuses every token not issued here.
 */
public class SpotifyAccountsStandIn implements WebStandIn.Service {
    static final Set<String> ACCESS_TOKENS = ConcurrentHashMap.newKeySet();
    private static final Set<String> REFRESH_TOKENS = ConcurrentHashMap.newKeySet();
    private static final Set<String> CODES = ConcurrentHashMap.newKeySet();

    @Override
    public void handle(HttpExchange exchange, File dataDir) throws IOException {
        if (exchange.getRequestURI().getPath().equals("/spotify-accounts/authorize")) {
            Map<String, String> request = WebStandIn.query(exchange);
            // Nothing is shown to the user or checked: a code is issued at once, whatever
            // client_id, response_type or redirect_uri say. Spotify's sign-in page, by contrast,
            // rejects a redirect_uri that was not registered.
            String code = "ac-" + UUID.randomUUID();
            CODES.add(code);
            String state = request.containsKey("state") ? "&state=" + URLEncoder.encode(request.get("state"), StandardCharsets.UTF_8) : "";
            exchange.getResponseHeaders().set("Location", request.getOrDefault("redirect_uri", "") + "?code=" + code + state);
            WebStandIn.reply(exchange, 302, "text/plain", "Signed in");
            return;
        }
        if (!exchange.getRequestURI().getPath().equals("/spotify-accounts/api/token")) {
            WebStandIn.reply(exchange, 404, "text/plain", "Not found");
            return;
        }
        if (!exchange.getRequestMethod().equals("POST")) {
            WebStandIn.reply(exchange, 405, "text/plain", "Method not allowed");
            return;
        }
        Map<String, String> form = WebStandIn.form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grant = form.getOrDefault("grant_type", "");
        JsonObject answer = new JsonObject();
        // Unlike Spotify, this endpoint checks no client credentials, code_verifier or
        // redirect_uri.
        if (grant.equals("authorization_code") && CODES.remove(form.getOrDefault("code", ""))) {
            String refresh = "rt-" + UUID.randomUUID();
            REFRESH_TOKENS.add(refresh);
            answer.addProperty("refresh_token", refresh);
            SpotifyApiStandIn.signedIn();
        } else if (!(grant.equals("refresh_token") && REFRESH_TOKENS.contains(form.getOrDefault("refresh_token", "")))) {
            WebStandIn.reply(exchange, 400, "application/json",
                    "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid authorization code or refresh token\"}");
            return;
        }
        String access = "at-" + UUID.randomUUID();
        ACCESS_TOKENS.add(access);
        answer.addProperty("access_token", access);
        answer.addProperty("token_type", "Bearer");
        // The stated hour is not enforced: a token issued here stays valid for the whole run.
        answer.addProperty("expires_in", 3600);
        answer.addProperty("scope", form.getOrDefault("scope", "user-read-playback-state user-modify-playback-state"
                + " user-read-currently-playing playlist-read-private user-library-read user-library-modify"));
        WebStandIn.reply(exchange, 200, "application/json", answer.toString());
    }
}
