package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the web pages that the app renders: the page of a head unit's URL preview
 * (get_url_preview) and the web view tester's last page. Every path under /preview/ answers with
 * the page in stubs/data/preview.html.
 */
public class PreviewPage implements WebStandIn.Service {
    /** The path of the page on the web stand-in. */
    public static final String PATH = "/preview/page.html";

    @Override
    public void handle(HttpExchange exchange, File dataDir) throws IOException {
        WebStandIn.reply(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(new File(dataDir, "preview.html").toPath()));
    }
}
