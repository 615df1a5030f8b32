/*
 * Loads the URL from the "location" extra in an off-screen WebView on the main looper and
 * snapshots the page at its full content height. It sends the result as Base64 JPEG tiles inside
 * one CommandMessage through NetworkCommunicationsService.broadcastMessage. onStartCommand passes
 * each intent and its start id to the handler, and handleMessage creates and loads the WebView.
 * onPageFinished measures and captures the page, then uploadTiles cuts and sends it on a worker
 * thread before stopping the service for that start id.
 */
package com.solrinex.tucsy;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

public class ScreenshotService extends Service {
    private ScreenshotHandler handler;
    /**
     * Height in pixels of one tile, and of the WebView before the page loads; the width is fixed
     * at 800 in both places.
     */
    int tileHeight = 480;

    @Override
    public void onCreate() {
        // The handler uses the main looper because a WebView must be created and used on the UI
        // thread.
        this.handler = new ScreenshotHandler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = this.handler.obtainMessage();
        msg.obj = intent;
        msg.arg1 = startId;
        msg.arg2 = 0;

        this.handler.sendMessage(msg);
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // new start intents are waiting.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final class ScreenshotHandler extends Handler {
        private ThumbnailWebView webView;
        /**
         * Set once an upload has finished; stopIfDone needs it together with stopWhenDone, which
         * nothing here changes.
         */
        private boolean uploaded = false;
        boolean stopWhenDone = true;

        private void uploadTiles(int startId, int pageHeight, Bitmap pageBitmap) {
            new Thread(() -> {
                // wait a second before cutting the page into tiles
                try {
                    TimeUnit.MILLISECONDS.sleep(1000);
                } catch (InterruptedException e) {
                    Log.e("ScreenshotService", "InterruptedException when taking webview screenshot ", e);
                }
                CommandMessage message = new CommandMessage();
                message.putString("command", "url_preview");
                message.putInt("height", pageHeight);
                message.putInt("tiles_height", tileHeight);
                // This is ceiling division: a 1000-pixel page with 480-pixel tiles gives 2 + 1 = 3
                // tiles.
                int vTilesCount = pageHeight / tileHeight + (pageHeight % tileHeight == 0 ? 0 : 1);

                // With the cap, anything below 15 × 480 = 7200 pixels is not sent; tiles_count
                // records how many tiles were actually added.
                vTilesCount = Math.min(vTilesCount, 15); // no more than 15 tiles

                for (int i = 0; i < vTilesCount; i++) {
                    int currentTileHeight = tileHeight;
                    // The last tile takes only the rest of the page. With a page height of 1000
                    // and i = 2, (2+1)*480 = 1440 ≥ 1000, so the tile height is 1000 - 960 = 40.
                    if ((i + 1) * tileHeight >= pageHeight) //avoid using a tileHeight bigger than the remaining rest
                        currentTileHeight = pageHeight - i * tileHeight;

                    // Each tile starts at x 0 and y tileHeight × i and is 800 wide, matching the
                    // bitmap width set in onPageFinished.
                    Bitmap croppedBitmap = Bitmap.createBitmap(pageBitmap, 0, tileHeight * i, 800, currentTileHeight);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                    String tileBase64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                    // Keys carry two-digit indexes, tile_00, tile_01 and so on, which a receiver
                    // can walk up to tiles_count.
                    message.putString(String.format("tile_%02d", i), tileBase64);
                }
                message.putInt("tiles_count", vTilesCount);
                NetworkCommunicationsService.broadcastMessage(ScreenshotService.this, message);
                this.uploaded = true;
                // stopSelf(startId) stops the service only if this is the latest start id, so a
                // newer request still pending keeps it running.
                stopIfDone(startId);
            }).start();
        }

        @Override
        public void handleMessage(Message message) {
            // Each request keeps its own start id, page height and bitmap, so an upload that is still
            // running when the next request arrives stops with the id it was started for.
            final int startId = message.arg1;
            Intent intent = (Intent) message.obj;
            if (intent == null) {
                return;
            }

            String location = intent.getStringExtra("location");

            // The whole-document drawing mode is set before the WebView below is created, as the
            // platform requires for snapshots beyond the visible area. It is enabled only on
            // versions above LOLLIPOP.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                WebView.enableSlowWholeDocumentDraw();

            try {
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = pref.edit();
                // Records the last requested location; any failure while writing the preference is
                // ignored.
                editor.putString("last_web_screenshot", location);
                editor.apply();
            } catch (Throwable ignored) {
            }

            final ThumbnailWebView webView = new ThumbnailWebView(ScreenshotService.this);
            this.webView = webView;
            Toast.makeText(ScreenshotService.this, "Save completed.", Toast.LENGTH_SHORT).show();

            int deviceWidth = 800;
            // Giving the WebView an 800 × 480 size lets it lay out and load without being attached
            // to a window.
            webView.measure(deviceWidth, tileHeight);
            webView.layout(0, 0, deviceWidth, tileHeight);

            this.webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.i("ScreenshotService", "Page finished, getting thumbnail");

                    final int pageHeight = webView.getFullContentHeight();
                    final Bitmap pageBitmap = Bitmap.createBitmap(deviceWidth, pageHeight, Bitmap.Config.ARGB_8888);
                    // The view is laid out again at the full content height so that the snapshot
                    // covers the whole page, not just the first 480 pixels.
                    webView.layout(0, 0, deviceWidth, pageHeight);
                    webView.takeSnapshot(pageBitmap, () -> {
                        ScreenshotHandler.this.uploadTiles(startId, pageHeight, pageBitmap);
                        // The WebView is destroyed once the bitmap has been handed to uploadTiles,
                        // which keeps its own reference.
                        webView.takeSnapshot(null, null);
                        webView.destroy();
                    });
                    Log.i("ScreenshotService", "Measured height: " + pageHeight);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                    // Load errors are only logged; for such a request, tiles are sent and the
                    // service stopped only if onPageFinished still follows.
                    Log.w("ScreenshotService",
                            "Recieved error from WebView, description: " + description + ", Failing url: " + failingUrl
                    );
                }
            });

            webView.loadUrl(location);
            Log.i("ScreenshotService", "Loading URL: " + location);
        }

        private void stopIfDone(int startId) {
            if (this.uploaded && this.stopWhenDone) {
                Log.i("ScreenshotService", "Service stopped, with startId " + startId + " completed");
                ScreenshotService.this.stopSelf(startId);
            }
        }

        public ScreenshotHandler(Looper looper) {
            super(looper);
        }
    }
}
