package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What the music stand-ins (MusicBrainz, Cover Art Archive, Vagalume, Spotify) share: their data
 * files in stubs/data, and a loose word search by the request's own terms, as the real services
 * rank their answers.
 */
final class TermSearch {
    private TermSearch() {
    }

    /** The lower-case words (letters and digits) of a text. */
    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        if (text == null) {
            return words;
        }
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /** The share (0 to 1) of the searched value's words that the texts hold; 0 for no words. */
    static double score(String value, String... texts) {
        List<String> wanted = words(value);
        if (wanted.isEmpty()) {
            return 0;
        }
        List<String> have = new ArrayList<>();
        for (String text : texts) {
            have.addAll(words(text));
        }
        int found = 0;
        for (String word : wanted) {
            if (have.contains(word)) {
                found++;
            }
        }
        return (double) found / wanted.size();
    }

    /** True when both texts hold the same words in the same order (case and punctuation aside). */
    static boolean same(String a, String b) {
        return words(a).equals(words(b));
    }

    static JsonElement readJson(File dataDir, String path) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, path).toPath()), StandardCharsets.UTF_8));
    }

    /** This server's address as the caller reached it ("http://host:port"). */
    static String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
    }

    /** Serves one of the images in stubs/data/images, or 404. */
    static void image(HttpExchange exchange, File dataDir, String name) throws IOException {
        File file = new File(new File(dataDir, "images"), name);
        if (name.contains("/") || name.contains("..") || !file.isFile()) {
            WebStandIn.reply(exchange, 404, "text/plain", "No image " + name);
            return;
        }
        WebStandIn.reply(exchange, 200, "image/jpeg", Files.readAllBytes(file.toPath()));
    }
}
