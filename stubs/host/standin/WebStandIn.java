package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the outside web services that the app calls (lyrics, cover art, music metadata,
 * Spotify's Web API, map directions and geocoding, place search, fuel prices): one small HTTP
 * server on this machine that answers each from the data files in stubs/data, searched by the
 * request's own terms. The app reaches it through the settings that hold each service's base
 * address. Each service is a {@link Service} registered in {@link #SERVICES} under its path.
 *
 * Run: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.WebStandIn [-Dexec.args="PORT"]
 */
public class WebStandIn {
    /** One outside web service; it answers every request under its path prefix. */
    public interface Service {
        void handle(HttpExchange exchange, File dataDir) throws IOException;
    }

    /** Path prefix on this server → the service answering there. */
    static final Map<String, Service> SERVICES = new LinkedHashMap<>();

    static {
        // One line a service: SERVICES.put("/path/prefix/", new SomeService());
        SERVICES.put("/OssPrezziSearch/", new OsservaprezziService());
        SERVICES.put("/musicbrainz/", new MusicBrainzStandIn());
        SERVICES.put("/coverart/", new CoverArtStandIn());
        SERVICES.put("/vagalume/", new VagalumeStandIn());
        SERVICES.put("/spotify-accounts/", new SpotifyAccountsStandIn());
        SERVICES.put("/spotify-api/", new SpotifyApiStandIn());
        SERVICES.put("/preview/", new PreviewPage());
        SERVICES.put("/directions/v5/", new MapboxDirectionsStandIn());
        SERVICES.put("/geocoding/v5/", new MapboxGeocodingStandIn());
        SERVICES.put("/v2/venues/", new FoursquareStandIn());
        SERVICES.put("/maps/api/place/", new GooglePlacesStandIn());
    }

    public static final int DEFAULT_PORT = 8089;

    /** Starts the server on the loopback address; port 0 picks a free one (see getAddress()). */
    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (Map.Entry<String, Service> entry : SERVICES.entrySet()) {
            Service service = entry.getValue();
            server.createContext(entry.getKey(), exchange -> {
                try {
                    service.handle(exchange, dataDir);
                } catch (RuntimeException e) {
                    reply(exchange, 500, "text/plain", String.valueOf(e));
                } finally {
                    exchange.close();
                }
            });
        }
        server.start();
        return server;
    }

    /** The base address ("http://127.0.0.1:PORT") of a started server. */
    public static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        reply(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query string's parameters, decoded (the last value of a repeated name wins). */
    public static Map<String, String> query(HttpExchange exchange) {
        return form(exchange.getRequestURI().getRawQuery());
    }

    /** Decodes "a=1&b=2" (a query string or a form body). */
    public static Map<String, String> form(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/data");
        HttpServer server = start(port, dataDir);
        System.out.println("Web stand-in at " + baseUrl(server) + " serving " + SERVICES.keySet());
    }
}
