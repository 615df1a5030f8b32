/*
 * Runs the web snapshot tester end to end. A local HTTP server serves files from stubs/data, and
 * the debug screen's button gives the intent that opens WebViewTesterActivity. The shown snapshot,
 * the zoom and the emoji grid are then checked down to pixels. The web view is shadowed by
 * PageLoadingWebView, and native graphics mode draws real pixels, so bitmap sizes and colours can
 * be read.
 */
package com.solrinex.tucsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import standin.LocalSettings;
import standin.PageLoadingWebView;
import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLoadingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebViewTesterActivityTest {
    /**
     * A new server for each test, since JUnit builds a new test instance for every test; tearDown
     * stops it with no delay.
     */
    private final HttpServer web;

    public WebViewTesterActivityTest() throws Exception {
        web = WebStandIn.start(0, new File("stubs/data"));
    }

    @After
    public void tearDown() {
        web.stop(0);
    }

    /** The snapshot shown once the page loaded and the snapshot's second passed. */
    private static Bitmap shownSnapshot(ImageView view) throws InterruptedException {
        // Waits up to 50 × 100 ms = 5 s for the view to become visible, running the main looper on
        // each pass.
        for (int i = 0; i < 50 && view.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(View.VISIBLE, view.getVisibility());
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void snapshotZoomAndEmojiGrid() throws Exception {
        // The server's base URL is set before LocalSettings.apply runs, so the apply sees it.
        LocalSettings.webBase = WebStandIn.baseUrl(web);
        LocalSettings.apply(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        ActivityController<DebugActivity> debug = Robolectric.buildActivity(DebugActivity.class).setup();
        debug.get().findViewById(R.id.btnTestWebScreenshot).performClick();
        Intent open = shadowOf(debug.get()).getNextStartedActivity();
        // The debug screen is closed before the tester is built from the intent it started.
        debug.pause().stop().destroy();
        WebViewTesterActivity tester = Robolectric.buildActivity(WebViewTesterActivity.class, open).setup().get();
        ImageView screenshot = tester.findViewById(R.id.fakeView);

        Bitmap page = shownSnapshot(screenshot);
        // The page snapshot is 800 px wide and as tall as PageLoadingWebView.pageHeight.
        assertEquals(800, page.getWidth());
        assertEquals(PageLoadingWebView.pageHeight, page.getHeight());

        // Zooming reloads the page with the new text size and shows a new snapshot
        tester.findViewById(R.id.wvb_zoom_more).performClick();
        assertEquals(85, tester.webView.getSettings().getTextZoom());
        // assertNotSame compares objects, so a new bitmap must be shown even if it looks the same.
        assertNotSame(page, shownSnapshot(screenshot));

        // The "Smileys & Emotion" emoji of json/emoji.json in a grid of 32 px cells, 10 a row
        tester.findViewById(R.id.wvb_test_emoji).performClick();
        // The grid is read at once, with no wait, so it must already be drawn when the click
        // returns.
        Bitmap grid = ((BitmapDrawable) screenshot.getDrawable()).getBitmap();
        assertEquals(320, grid.getWidth());
        // 12 emoji at 10 a row take two rows: 10 × 32 = 320 px wide and 2 × 32 = 64 px high.
        assertEquals(64, grid.getHeight());
        byte[] saved = Files.readAllBytes(new File(tester.getFilesDir(), "1.jpg").toPath());
        // The grid is also saved as 1.jpg in the app's files, and that file decodes to the same
        // height.
        assertEquals(64, BitmapFactory.decodeByteArray(saved, 0, saved.length).getHeight());
        // Each of the 12 emoji is drawn in its own cell (seen in the cell's lower half)
        for (int index = 0; index < 12; index++) {
            // Finds the emoji's cell. For example, index 11 gives left = 1 × 32 = 32 and top = 1 ×
            // 32 = 32, so the cell's lower half spans x 32 to 63 and y 48 to 63. Any non-zero
            // pixel there counts as ink.
            int left = index % 10 * 32, top = index / 10 * 32, ink = 0;
            for (int x = left; x < left + 32; x++)
                for (int y = top + 16; y < top + 32; y++)
                    if (grid.getPixel(x, y) != 0) ink++;
            assertTrue("emoji " + index + " is not in its cell", ink > 0);
        }
    }
}
