/*
 * Tests the service that loads a web page, snapshots it and sends it to a connected head unit as a
 * url_preview message of base64 JPEG tiles. A local HTTP server from WebStandIn serves the page.
 * The PageLoadingWebView shadow takes the WebView's place, and its static pageHeight sets the
 * loaded page's height. tearDown resets that height to 1000, stops the server and closes the
 * databases, so tests don't leak state. TestHeadUnit connects as the head unit, sends commands and
 * waits for named replies with a timeout.
 */
package com.solrinex.tucsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;

import standin.PageLoadingWebView;
import standin.PreviewPage;
import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLoadingWebView.class)
public class ScreenshotServiceTest {
    private final HttpServer web;

    public ScreenshotServiceTest() throws Exception {
        // Port 0 lets the system pick a free port; baseUrl reads it back, so URLs are built from
        // the running server.
        web = WebStandIn.start(0, new File("stubs/data"));
    }

    @After
    public void tearDown() throws Exception {
        PageLoadingWebView.pageHeight = 1000;
        web.stop(0);
        TestSupport.closeDatabases();
    }

    @Test
    public void headUnitGetsAPreviewOfAPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = WebStandIn.baseUrl(web) + PreviewPage.PATH;
        try (TestHeadUnit car = TestHeadUnit.connect()) {
            car.send("command=get_url_preview;url=" + url + ";");
            Intent start = null;
            // The command is handled on another thread, so this polls up to 100 × 50 ms = 5 s. It
            // skips any other service started meanwhile until the ScreenshotService start appears.
            for (int i = 0; i < 100 && (start == null || !start.getComponent().getClassName().equals(ScreenshotService.class.getName())); i++) {
                Thread.sleep(50);
                start = shadowOf(app).getNextStartedService();
            }
            assertEquals(url, start.getStringExtra("location"));
            // Robolectric only records started services, so the service is built from the captured
            // intent and its start command is delivered with start id 7.
            ServiceController<ScreenshotService> screenshots = Robolectric.buildService(ScreenshotService.class, start).create().startCommand(0, 7);
            // Runs what the start left queued on the main thread, where the page is loaded.
            shadowOf(Looper.getMainLooper()).idle();

            // The 1000 px page in tiles of 480 px: 480, 480 and 40
            CommandMessage preview = car.next("url_preview", 10000);
            assertEquals(1000, preview.getInt("height"));
            assertEquals(480, preview.getInt("tiles_height"));
            assertEquals(3, preview.getInt("tiles_count"));
            int[] heights = {480, 480, 40};
            for (int i = 0; i < 3; i++) {
                // Tiles are keyed tile_00, tile_01 and tile_02: %02d pads the index to two digits.
                byte[] jpeg = Base64.decode(preview.getString(String.format("tile_%02d", i)), Base64.DEFAULT);
                Bitmap tile = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                assertNotNull(tile);
                // Every tile keeps the page's 800 px width; only the height differs.
                assertEquals(800, tile.getWidth());
                assertEquals(heights[i], tile.getHeight());
            }
            // The last previewed address is kept in the default preferences under
            // last_web_screenshot.
            assertEquals(url, PreferenceManager.getDefaultSharedPreferences(app).getString("last_web_screenshot", ""));
            // The stop comes after the upload on another thread, so it is polled for up to 100 ×
            // 20 ms = 2 s.
            for (int i = 0; i < 100 && !shadowOf(screenshots.get()).isStoppedBySelf(); i++) Thread.sleep(20);
            assertTrue(shadowOf(screenshots.get()).isStoppedBySelf());
        }
    }

    @Test
    public void aSecondRequestWhileTheFirstPageIsTiledLeavesTheFirstPreviewWhole() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The same intent starts the service twice, with start ids 1 and 2, and the page height
        // changes in between.
        Intent request = new Intent(app, ScreenshotService.class).putExtra("location", WebStandIn.baseUrl(web) + PreviewPage.PATH);
        try (TestHeadUnit car = TestHeadUnit.connect()) {
            ServiceController<ScreenshotService> screenshots = Robolectric.buildService(ScreenshotService.class, request).create().startCommand(0, 1);
            // The first page (1000 px) is snapshotted a second after it loaded: its tiles are cut
            // a second after that, and the second request's page (500 px) loads in between.
            Thread.sleep(1500);
            // The static height makes the second load a 500 px page: 480 + 20 px, so two tiles.
            PageLoadingWebView.pageHeight = 500;
            screenshots.withIntent(request).startCommand(0, 2);

            CommandMessage first = car.next("url_preview", 10000);
            assertEquals(1000, first.getInt("height"));
            assertEquals(3, first.getInt("tiles_count"));
            // The recorded stop id stays 0 until the first stop. It must then be 1, the first
            // request's id, so the stop covers only that request while request 2 is still pending.
            for (int i = 0; i < 100 && shadowOf(screenshots.get()).getStopSelfId() == 0; i++) Thread.sleep(20);
            assertEquals("the first upload stops only its own request", 1, shadowOf(screenshots.get()).getStopSelfId());
            CommandMessage second = car.next("url_preview", 10000);
            assertEquals(500, second.getInt("height"));
            assertEquals(2, second.getInt("tiles_count"));
            // Waits for the recorded id to move past 1 to the second request's 2.
            for (int i = 0; i < 100 && shadowOf(screenshots.get()).getStopSelfId() == 1; i++) Thread.sleep(20);
            assertEquals(2, shadowOf(screenshots.get()).getStopSelfId());
        }
    }
}
