package com.solrinex.tucsy;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Stands in for the web engine, which a WebView lacks under Robolectric: loadUrl and reload fetch
 * the page over HTTP as the engine would, then tell the WebViewClient that it finished (or the
 * error). The loaded page is {@link #pageHeight} pixels high.
 */
@Implements(WebView.class)
public class PageLoadingWebView extends ShadowWebView {
    static int pageHeight = 1000;

    @RealObject private WebView realWebView;
    private int contentHeight;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        try (InputStream page = new URL(url).openStream()) {
            page.readAllBytes();
            contentHeight = pageHeight;
            performSuccessfulPageLoadClientCallbacks();
        } catch (IOException e) {
            contentHeight = 0;
            performNoPageLoadClientCallbacks();
            WebViewClient client = getWebViewClient();
            if (client != null) {
                client.onReceivedError(realWebView, WebViewClient.ERROR_CONNECT, e.toString(), url);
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
        return contentHeight;
    }
}
