package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The start command: launches the app under Robolectric from its launcher intent, as Android
 * does, taps the buttons whose ids are given (in order; "android:button1" is a dialog's OK), runs
 * the app's main looper in step with the clock for the given seconds, so that the programs in
 * stubs/ can talk to it meanwhile, and writes a screenshot of the main screen.
 *
 * mvn -q test -Dtest=StartApp -Dstart.taps=ID,ID -Dstart.seconds=N -Dstart.png=FILE
 *
 * Every outside address is pointed at this machine first (settings whose defaults are the code's
 * own addresses): see {@link LocalSettings}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalSettings.apply(PreferenceManager.getDefaultSharedPreferences(context));
        CarWifi.join(context);
        Elm327Emulator.attach(Elm327Emulator.ADDRESS); // the OBD-II adapter the services connect to
        LocalSettings.locate(RuntimeEnvironment.getApplication());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(launchedActivity(context, launch), launch).setup().get();
        runFor(Duration.ofMillis(500));
        String taps = System.getProperty("start.taps", "");
        for (String id : taps.split(",")) {
            if (!id.isEmpty()) {
                tap(activity, id.trim());
                runFor(Duration.ofMillis(500));
            }
        }
        runFor(Duration.ofSeconds(Long.parseLong(System.getProperty("start.seconds", "0"))));
        screenshot(activity, System.getProperty("start.png", "target/main-screen.png"));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launchedActivity(Context context, Intent launch) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName(), true, context.getClassLoader());
    }

    /** Taps the view with this id in the dialog in front, else in the activity. */
    static void tap(Activity activity, String name) {
        String[] parts = name.split(":");
        String pkg = parts.length > 1 ? parts[0] : activity.getPackageName();
        int id = activity.getResources().getIdentifier(parts[parts.length - 1], "id", pkg);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (view == null) {
            view = activity.findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("No view with id " + name + " on screen");
        }
        System.out.println("tap " + name);
        view.performClick();
    }

    /** Runs the main looper as Android would: its clock follows the real one. */
    static void runFor(Duration duration) throws InterruptedException {
        long end = System.nanoTime() + duration.toNanos();
        long last = System.nanoTime();
        do {
            Thread.sleep(10);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            runStartedServices(RuntimeEnvironment.getApplication());
            last = now;
        } while (last < end);
    }

    /** The running services, one instance of each class, as Android keeps them. */
    static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * Runs the services the app started, as Android does: created at the first start, each start
     * delivered to onStartCommand, destroyed once they stop themselves.
     */
    static void runStartedServices(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            try {
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, service);
                }
                service.withIntent(intent).startCommand(0, 1);
            } catch (Throwable e) {
                System.out.println("service " + name + ": " + e);
            }
        }
        services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && destroy(service));
    }

    static boolean destroy(ServiceController<? extends Service> service) {
        try {
            service.destroy();
        } catch (Throwable e) {
            System.out.println("service " + service.get().getClass().getName() + ": " + e);
        }
        return true;
    }

    static void screenshot(Activity activity, String file) throws IOException {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + file);
    }
}
