package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The start command: launches the app under Robolectric from its launcher intent, as Android
 * does, taps what is given (in order), runs the app's main looper in step with the clock for the
 * given seconds, so that the programs in stubs/ can talk to it meanwhile, and writes a screenshot
 * of the activity in front, with its dialog in front drawn on top.
 *
 * mvn -q test -Dtest=StartApp -Dstart.taps=TAP,TAP -Dstart.seconds=N -Dstart.png=FILE
 *
 * A tap is a view id ("android:button1" is a dialog's OK), tapped in the dialog in front, else in
 * the activity in front; else a preference's key on a settings page; else an options-menu item's
 * id. "back" presses Back; "ID=text" types the text into that view (a spinner selects the entry
 * with that text, a date picker takes YYYY-MM-DD); "ID#N" taps entry N of that list or
 * RecyclerView, "hold:ID#N" long-presses it.
 *
 * As Android does, each activity of the app that the app starts is created and comes in front;
 * when it finishes, the one below comes back with its result. Other apps are only printed, but for
 * the system's image picker, which answers as a user picking stubs/data/images/road-trip.jpg. The
 * phone has the car's head unit and the OBD-II adapter paired and a battery at 80%, and every
 * outside address is pointed at this machine first (settings whose defaults are the code's own
 * addresses): see {@link LocalSettings}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PageLoadingWebView.class)
public class StartApp {
    /** The car's head unit, as the phone has it paired over Bluetooth. */
    public static final String HEAD_UNIT_ADDRESS = "00:11:22:33:44:55";
    static final File PICKED_PICTURE = new File("stubs/data/images/road-trip.jpg");

    @Test
    public void start() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        LocalSettings.apply(PreferenceManager.getDefaultSharedPreferences(context));
        CarWifi.join(context);
        Elm327Emulator.attach(Elm327Emulator.ADDRESS); // the OBD-II adapter the services connect to
        pairCarDevices(context);
        chargeBattery(context);
        LocalSettings.locate(context);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        task.add(new Opened(Robolectric.buildActivity(activityClass(context, launch.getComponent().getClassName()), launch).setup(), null));
        runFor(Duration.ofMillis(500));
        String taps = System.getProperty("start.taps", "");
        for (String item : taps.split(",")) {
            if (!item.isEmpty()) {
                tap(front(), item.trim());
                runFor(Duration.ofMillis(500));
            }
        }
        runFor(Duration.ofSeconds(Long.parseLong(System.getProperty("start.seconds", "0"))));
        screenshot(front(), System.getProperty("start.png", "target/main-screen.png"));
    }

    /** The car's two Bluetooth devices, paired with the phone. */
    static void pairCarDevices(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice headUnit = adapter.getRemoteDevice(HEAD_UNIT_ADDRESS);
        BluetoothDevice obd = adapter.getRemoteDevice(Elm327Emulator.ADDRESS);
        shadowOf(headUnit).setName("Car head unit");
        shadowOf(obd).setName("OBDII");
        shadowOf(adapter).setBondedDevices(new HashSet<>(List.of(headUnit, obd)));
    }

    /** The phone's battery, as Android's system keeps it: a sticky broadcast, 80 of 100, discharging. */
    static void chargeBattery(Context context) {
        // The battery stays at 80 and discharging for the whole run; nothing sends a later
        // ACTION_BATTERY_CHANGED, as Android's system would.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Context context, String name) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(name, true, context.getClassLoader());
    }

    /** An open activity, and the intent that started it for a result (else null). */
    static final class Opened {
        final ActivityController<? extends Activity> controller;
        final Intent request;

        Opened(ActivityController<? extends Activity> controller, Intent request) {
            this.controller = controller;
            this.request = request;
        }
    }

    /** The app's open activities, as Android's task keeps them: the one in front last. */
    static final List<Opened> task = new ArrayList<>();

    static Opened top() {
        return task.get(task.size() - 1);
    }

    static Activity front() {
        return top().controller.get();
    }

    /**
     * Follows the activities that the app started and finished since the last call, as Android's
     * activity manager does.
     */
    static void followActivities(Application app) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            Activity caller = front();
            ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
            boolean forResult = started != null && started.requestCode >= 0;
            ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
            ActivityInfo info = resolved == null ? null : resolved.activityInfo;
            // An intent that no activity resolves is only printed here, where Android's
            // startActivity throws ActivityNotFoundException.
            if (info == null || !info.packageName.equals(app.getPackageName())) {
                System.out.println("start (another app) " + intent);
                // Any other request for a result sent to another app never gets onActivityResult
                // here. Android delivers a result once that app's activity finishes.
                if (forResult && Intent.ACTION_GET_CONTENT.equals(intent.getAction()) && "image/*".equals(intent.getType())) {
                    shadowOf(caller).receiveResult(intent, Activity.RESULT_OK,
                            new Intent().setData(Uri.fromFile(PICKED_PICTURE.getAbsoluteFile())));
                }
                continue;
            }
            System.out.println("start " + info.name);
            Opened open = null;
            for (Opened opened : task) {
                if (opened.controller.get().getClass().getName().equals(info.name)) open = opened;
            }
            // Only singleTop is honoured. singleTask and singleInstance activities are built anew
            // each time, where Android brings the existing instance forward.
            boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            // With CLEAR_TOP, the kept activity always gets onNewIntent. Android instead finishes
            // and recreates it when neither the singleTop launch mode nor FLAG_ACTIVITY_SINGLE_TOP
            // is set.
            if (open != null && ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || (singleTop && open == top()))) {
                while (top() != open) {
                    task.remove(task.size() - 1).controller.pause().stop().destroy();
                }
                open.controller.newIntent(intent);
                continue;
            }
            ActivityController<? extends Activity> opened = Robolectric.buildActivity(activityClass(app, info.name), intent);
            if (forResult) {
                shadowOf(opened.get()).setCallingActivity(caller.getComponentName());
            }
            top().controller.pause();
            opened.setup();
            top().controller.stop();
            task.add(new Opened(opened, forResult ? intent : null));
        }
        // Only the front activity is checked for finishing, and the last one is never removed. So
        // an activity below the front that finishes stays in the task, and a finishing root does
        // not end the app as it would on Android.
        while (task.size() > 1 && front().isFinishing()) {
            Opened finished = task.remove(task.size() - 1);
            System.out.println("finish " + finished.controller.get().getClass().getName());
            finished.controller.pause();
            ActivityController<? extends Activity> below = top().controller;
            below.restart();
            if (finished.request != null) {
                shadowOf(below.get()).receiveResult(finished.request, shadowOf(finished.controller.get()).getResultCode(),
                        shadowOf(finished.controller.get()).getResultIntent());
            }
            below.resume();
            finished.controller.stop().destroy();
        }
    }

    /** The dialog in front of this activity, or null. */
    static Dialog frontDialog(Activity activity) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context context = shown.get(i).getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (shown.get(i).isShowing() && context == activity) return shown.get(i);
        }
        return null;
    }

    /** One tap item (see the class's comment) on the activity in front. */
    static void tap(Activity activity, String item) {
        System.out.println("tap " + item);
        Dialog dialog = frontDialog(activity);
        if (item.equals("back")) {
            if (dialog != null) dialog.onBackPressed();
            else activity.onBackPressed();
            return;
        }
        boolean hold = item.startsWith("hold:");
        String name = hold ? item.substring(5) : item;
        String text = null;
        int entry = -1;
        if (name.contains("=")) {
            text = name.substring(name.indexOf('=') + 1);
            name = name.substring(0, name.indexOf('='));
        } else if (name.contains("#")) {
            entry = Integer.parseInt(name.substring(name.indexOf('#') + 1));
            name = name.substring(0, name.indexOf('#'));
        }
        String[] parts = name.split(":");
        String pkg = parts.length > 1 ? parts[0] : activity.getPackageName();
        int id = activity.getResources().getIdentifier(parts[parts.length - 1], "id", pkg);
        View view = id != 0 && dialog != null ? dialog.findViewById(id) : null;
        if (view == null && id != 0) {
            view = activity.findViewById(id);
        }
        if (view == null && dialog instanceof AlertDialog && parts[parts.length - 1].equals("select_dialog_listview")) {
            view = ((AlertDialog) dialog).getListView();
        }
        if (view == null) {
            if (!tapPreference(activity, name) && (id == 0 || !shadowOf(activity).clickMenuItem(id))) {
                throw new IllegalArgumentException("No view, preference or menu item " + name + " on screen");
            }
        } else if (text != null) {
            type(view, text);
        } else if (entry >= 0) {
            tapEntry(view, entry, hold);
        } else if (hold) {
            view.performLongClick();
        } else {
            view.performClick();
        }
    }

    /** Taps the preference with this key on the settings page in front, if there is one. */
    static boolean tapPreference(Activity activity, String key) {
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            Preference preference = fragment instanceof PreferenceFragment ? ((PreferenceFragment) fragment).findPreference(key) : null;
            if (preference != null) {
                preference.performClick(((PreferenceFragment) fragment).getPreferenceScreen());
                return true;
            }
        }
        return false;
    }

    /** Types into a text field; selects a spinner's entry by its text; sets a date picker's date. */
    static void type(View view, String text) {
        if (view instanceof AbsSpinner) {
            AbsSpinner spinner = (AbsSpinner) view;
            int i = 0;
            while (!String.valueOf(spinner.getItemAtPosition(i)).equals(text)) {
                if (++i == spinner.getCount()) throw new IllegalArgumentException("No entry " + text);
            }
            spinner.setSelection(i);
        } else if (view instanceof DatePicker) {
            String[] date = text.split("-");
            ((DatePicker) view).updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
        } else {
            ((TextView) view).setText(text);
        }
    }

    /** Taps (or long-presses) entry N of a list or a RecyclerView; selects it in a spinner. */
    static void tapEntry(View view, int entry, boolean hold) {
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            list.scrollToPosition(entry);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            View item = list.findViewHolderForAdapterPosition(entry).itemView;
            if (hold) item.performLongClick();
            else item.performClick();
            return;
        }
        if (view instanceof AbsSpinner) {
            ((AbsSpinner) view).setSelection(entry);
            return;
        }
        AdapterView<?> list = (AdapterView<?>) view;
        View item = list.getAdapter().getView(entry, null, list);
        long itemId = list.getAdapter().getItemId(entry);
        if (hold) list.getOnItemLongClickListener().onItemLongClick(list, item, entry, itemId);
        else list.performItemClick(item, entry, itemId);
    }

    /** Runs the main looper as Android would: its clock follows the real one. */
    static void runFor(Duration duration) throws Exception {
        long end = System.nanoTime() + duration.toNanos();
        long last = System.nanoTime();
        do {
            // Messages run in batches after each sleep of at least 10 ms, not at the moment they
            // fall due as on Android.
            Thread.sleep(10);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            runStartedServices(RuntimeEnvironment.getApplication());
            followActivities(RuntimeEnvironment.getApplication());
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
            // A start without a component is skipped without notice. Android throws
            // IllegalArgumentException for an implicit service intent from an app targeting API 21
            // or later.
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
                // Every start gets flags 0 and startId 1, where Android gives each start a new,
                // larger startId.
                service.withIntent(intent).startCommand(0, 1);
            } catch (Throwable e) {
                System.out.println("service " + name + ": " + e);
            }
        }
        // A service is destroyed only once it stops itself; a stopService call from the app does
        // not end it here, unlike Android.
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

    /** The activity's window, with its dialog in front drawn on top (centred, over a dimmed screen). */
    static void screenshot(Activity activity, String file) throws IOException {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = frontDialog(activity);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            // The dialog is always centred, whatever gravity or position its window asks for,
            // where Android follows the window's layout parameters.
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + file);
    }
}
