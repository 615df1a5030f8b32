package standin;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stands in for the web engine, which a WebView lacks under Robolectric: loadUrl and reload fetch
 * the page over HTTP as the engine would, then tell the WebViewClient that it finished (or the
 * error). A redirect is offered to the client's shouldOverrideUrlLoading first and followed unless
 * the client takes it. Spotify's accounts site is looked up on this machine: its pages come from
 * the web stand-in ({@link LocalSettings#webBase}). The loaded page is {@link #pageHeight} pixels
 * high.
 */
@Implements(WebView.class)
public class PageLoadingWebView extends ShadowWebView {
    public static int pageHeight = 1000;
    private static final String SPOTIFY_ACCOUNTS = "https://accounts.spotify.com/";

    @RealObject private WebView realWebView;
    private int contentHeight;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        String address = url.startsWith(SPOTIFY_ACCOUNTS)
                ? LocalSettings.webBase + "/spotify-accounts/" + url.substring(SPOTIFY_ACCOUNTS.length()) : url;
        HttpURLConnection connection = null;
        try {
            // The page is fetched synchronously on the calling thread, and its callbacks fire
            // before loadUrl returns. A real WebView loads asynchronously and runs the page's
            // scripts, which never happens here.
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setInstanceFollowRedirects(false);
            String location = connection.getHeaderField("Location");
            WebViewClient client = getWebViewClient();
            if (connection.getResponseCode() / 100 == 3 && location != null) {
                if (client == null || !client.shouldOverrideUrlLoading(realWebView, location)) {
                    loadUrl(location);
                }
                return;
            }
            try (InputStream page = connection.getInputStream()) {
                page.readAllBytes();
            }
            contentHeight = pageHeight;
            performSuccessfulPageLoadClientCallbacks();
        } catch (IOException e) {
            // A status of 400 or more makes getInputStream throw, so it lands here as a connect
            // error with no page. A real WebView shows the server's error page and reports the
            // status to onReceivedHttpError.
            contentHeight = 0;
            performNoPageLoadClientCallbacks();
            WebViewClient client = getWebViewClient();
            if (client != null) {
                client.onReceivedError(realWebView, WebViewClient.ERROR_CONNECT, e.toString(), url);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void reload() {
        super.reload();
        loadUrl(getLastLoadedUrl());
    }

    @Implementation
    protected int getContentHeight() {
        // The height is the fixed pageHeight after any successful load and 0 after a failure, not
        // a height measured from the page.
        return contentHeight;
    }
}
