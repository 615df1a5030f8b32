/*
 * Mirrors the phone screen to a head unit end to end. The test registers a launcher activity in
 * another package and connects the accessibility service that plays touches, then sends set_mirror
 * from a TestHeadUnit. It builds the MainActivity the app starts, grants the capture request with
 * a projection token made from a proxy, and checks the virtual display and the split-screen
 * launch. It then checks frame pacing, where a frame is sent only after the head unit confirms the
 * previous one, the mapping of a tap to screen coordinates, and the stop request arriving as a new
 * intent.
 */
package com.solrinex.tucsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.ScreenCapture;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenCapture.class)
public class MirroringTest {
    /**
     * Kept in a field so tearDown can unbind it even when the test fails.
     */
    private TucsyAccessibilityService accessibility;

    @After
    public void tearDown() throws Exception {
        accessibility.onUnbind(null);
        TestSupport.closeDatabases();
    }

    /** The system's answer when the user allows the capture: a projection token (stopped flag set on stop). */
    private static Intent captureAllowed(AtomicBoolean stopped) {
        // Answers every projection call: stop sets the flag, boolean methods return true, int
        // methods return their first argument or 0, and all others return null; a call passing 7
        // returns 7.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("stop")) stopped.set(true);
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? (args != null ? args[0] : 0) : null;
                });
        Binder token = new Binder();
        // Attaching the interface lets the binder hand out the proxy locally, without a real IPC
        // call.
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // The token goes under the platform's projection extra key, as the system's own result
        // intent carries it.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** The screen changes: the system draws a new frame into the mirror's surface. */
    private static void drawScreen() {
        // Reads MainActivity's private static virtualDisplay through Robolectric's reflection
        // helper.
        VirtualDisplay display = ReflectionHelpers.getStaticField(MainActivity.class, "virtualDisplay");
        Surface surface = display.getSurface();
        // An empty canvas is enough: locking and posting it counts as a new frame, whatever it
        // contains.
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
    }

    private static Intent nextStartedActivity(Application app) throws InterruptedException {
        Intent intent = null;
        // Polls 100 times at 50 ms, about 5 s, because the start comes from other threads; returns
        // null on timeout.
        for (int i = 0; i < 100 && intent == null; i++) {
            Thread.sleep(50);
            intent = shadowOf(app).getNextStartedActivity();
        }
        return intent;
    }

    @Test
    public void headUnitMirrorsThePhoneScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An app to open in split screen, and the accessibility service that plays the touches
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.nav", "com.example.nav.Main"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.example.nav", "com.example.nav.Main"),
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        // Created and connected so that the app has a service through which to dispatch gestures.
        accessibility = Robolectric.buildService(TucsyAccessibilityService.class).create().get();
        accessibility.onServiceConnected();
        AtomicBoolean projectionStopped = new AtomicBoolean();

        try (TestHeadUnit car = TestHeadUnit.connect()) {
            car.send("command=set_mirror;active=TRUE;screen_width=1024;screen_height=600;split_screen=TRUE;start_package=com.example.nav;");
            Intent mirror = nextStartedActivity(app);
            assertEquals(MainActivity.class.getName(), mirror.getComponent().getClassName());
            // The activity is built from the very intent the app started, so it sees the mirror
            // request's extras.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, mirror).setup();
            MainActivity main = controller.get();

            // The capture is asked of the user, who allows it
            ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
            MediaProjectionManager projectionManager = (MediaProjectionManager) app.getSystemService(Application.MEDIA_PROJECTION_SERVICE);
            // The request must be the platform's screen-capture intent, matched by component.
            assertEquals(projectionManager.createScreenCaptureIntent().getComponent(), capture.intent.getComponent());
            shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, captureAllowed(projectionStopped));
            assertTrue(MainActivity.isProjecting());
            Display[] displays = ((DisplayManager) app.getSystemService(Application.DISPLAY_SERVICE)).getDisplays();
            // The newest virtual display is last in the list, so its name and size are those of
            // the mirror.
            Display mirrorDisplay = displays[displays.length - 1];
            assertEquals("TucsyMirror", mirrorDisplay.getName());
            Point size = new Point();
            mirrorDisplay.getRealSize(size);
            assertEquals(new Point(1024, 600), size);
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals("com.example.nav", opened.getComponent().getPackageName());
            // FLAG_ACTIVITY_LAUNCH_ADJACENT is what opens the other app beside the mirror in split
            // screen.
            assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT) != 0);

            // The first frame goes out when drawn; the next only after the head unit showed it
            drawScreen();
            byte[] frame = car.nextBinary(3000);
            assertNotNull(frame);
            // The decoded width equals the screen_width sent, 1024.
            assertEquals(1024, BitmapFactory.decodeByteArray(frame, 0, frame.length).getWidth());
            drawScreen();
            // The second draw is held while the first frame is unconfirmed; the confirmation
            // releases it, and a further confirmation with nothing new drawn sends nothing.
            assertNull(car.nextBinary(500));
            car.send("command=mirror_image_done;");
            assertNotNull(car.nextBinary(3000));
            car.send("command=mirror_image_done;");
            assertNull(car.nextBinary(500));
            drawScreen();
            assertNotNull(car.nextBinary(3000));

            // A touch in the middle of the mirror image lands in the middle of the phone's screen
            car.send("command=mirror_event;type=tap;x=512;y=300;");
            ShadowAccessibilityService shadowAccessibility = shadowOf(accessibility);
            // Gestures are dispatched on another thread, so the test polls up to 100 times at 20
            // ms.
            for (int i = 0; i < 100 && shadowAccessibility.getGesturesDispatched().isEmpty(); i++) Thread.sleep(20);
            RectF touched = new RectF();
            shadowAccessibility.getGesturesDispatched().get(0).description().getStroke(0).getPath().computeBounds(touched, true);
            // The first stroke's bounds must centre on half the phone's display width and height,
            // within one pixel.
            assertEquals(main.getResources().getDisplayMetrics().widthPixels / 2f, touched.centerX(), 1f);
            assertEquals(main.getResources().getDisplayMetrics().heightPixels / 2f, touched.centerY(), 1f);

            // Stopped by the head unit: the same activity gets the request
            car.send("command=set_mirror;active=FALSE;");
            // Waiting for the pong ensures the command has been handled before the stop intent is
            // read.
            car.next("pong", 3000);
            // The stop request is delivered to the existing activity as a new intent, not to a new
            // activity.
            controller.newIntent(nextStartedActivity(app));
            assertFalse(MainActivity.isProjecting());
            assertTrue(projectionStopped.get());
        }
    }
}
