package com.solrinex.tucsy;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Path;
import android.os.Build;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accessibility service (enabled by the user) that presses buttons in other apps and injects the
 * touches mirrored from the head unit. Clicks queued with addPendingClick are made on the next
 * window of that package that shows the text.
 */
public class TucsyAccessibilityService extends AccessibilityService {
    private static String logTag = "AccessibilityService";
    private static TucsyAccessibilityService instance = null;
    private static final Map<String, String> pendingClicks = new ConcurrentHashMap<>();
    private static final long TAP_DURATION_MS = 50;
    private static final long STROKE_STEP_MS = 20;

    private GestureDescription.StrokeDescription currentStroke = null;
    private float lastX = 0;
    private float lastY = 0;

    public static boolean isConnected() {
        return instance != null;
    }

    /**
     * When the service is enabled in the settings but not bound, the component is toggled so the
     * system binds it again. An app cannot enable it: that is left to the user.
     */
    static void ensureConnected(Context context) {
        if (isConnected())
            return;
        ComponentName component = new ComponentName(context.getPackageName(), TucsyAccessibilityService.class.getCanonicalName());
        String enabledServices = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServices == null || (!enabledServices.contains(component.flattenToString()) && !enabledServices.contains(component.flattenToShortString()))) {
            AppLogger.warning(context, logTag, "Accessibility service not enabled in settings");
            return;
        }
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Queues a click on the view showing viewText (text or content description) in packageName;
     * a later request for the same package replaces it.
     */
    static void addPendingClick(String packageName, String viewText) {
        pendingClicks.put(packageName, viewText);
    }

    /**
     * Injects one mirrored touch at screen coordinates: "down" starts a stroke, "move" continues
     * it, "up" ends it; any other type is a tap. False when the service is not connected or the
     * gesture could not be sent (a move or up without a down).
     */
    static boolean dispatchTouch(String type, float x, float y) {
        TucsyAccessibilityService service = instance;
        if (service == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return false;
        return service.touch(type, x, y);
    }

    private synchronized boolean touch(String type, float x, float y) {
        Path path = new Path();
        GestureDescription.StrokeDescription stroke;
        switch (type) {
            case "down":
                path.moveTo(x, y);
                stroke = new GestureDescription.StrokeDescription(path, 0, STROKE_STEP_MS, true);
                break;
            case "move":
            case "up":
                if (currentStroke == null)
                    return false;
                path.moveTo(lastX, lastY);
                path.lineTo(x, y);
                stroke = currentStroke.continueStroke(path, 0, STROKE_STEP_MS, type.equals("move"));
                break;
            default:
                path.moveTo(x, y);
                stroke = new GestureDescription.StrokeDescription(path, 0, TAP_DURATION_MS, false);
                break;
        }
        currentStroke = stroke.willContinue() ? stroke : null;
        lastX = x;
        lastY = y;
        return dispatchGesture(new GestureDescription.Builder().addStroke(stroke).build(), null, null);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        AppLogger.info(this, logTag, "Accessibility service connected");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        instance = null;
        AppLogger.info(this, logTag, "Accessibility service disconnected");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getPackageName() == null)
            return;
        String packageName = event.getPackageName().toString();
        String viewText = pendingClicks.get(packageName);
        if (viewText == null)
            return;
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null)
            return;
        List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByText(viewText);
        for (AccessibilityNodeInfo node : nodes) {
            AccessibilityNodeInfo target = node;
            while (target != null && !target.isClickable())
                target = target.getParent();
            if (target != null && target.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
                pendingClicks.remove(packageName);
                AppLogger.info(this, logTag, "Clicked [" + viewText + "] in " + packageName);
                return;
            }
        }
    }

    @Override
    public void onInterrupt() {
        synchronized (this) {
            currentStroke = null;
        }
    }
}
