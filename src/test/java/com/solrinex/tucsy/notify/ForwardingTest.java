/*
 * Covers how phone notifications are forwarded to the head unit as "notify" messages and how their
 * removal is sent as "dismiss". The tests check the field-by-field mapping of a rich message and
 * the replay of active notifications and canned responses on connect. They also check which
 * notifications are filtered out and how text is pulled from custom RemoteViews. HeadUnit provides
 * the listener and a context; the tests call the listener's callbacks directly and wait for
 * messages. posted and message build the inputs.
 */
package com.solrinex.tucsy.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import com.solrinex.tucsy.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ForwardingTest {
    private HeadUnit headUnit;

    @After
    public void tearDown() throws Exception {
        if (headUnit != null) headUnit.close();
    }

    /**
     * Wraps the notification as posted by pkg under the given id, with this process's uid and
     * user, no tag and post time 1000. The key asserted in the tests is derived from these values.
     */
    static StatusBarNotification posted(String pkg, int id, Notification notification) {
        return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, notification, Process.myUserHandle(), null, 1000L);
    }

    /**
     * Builds a plain notification on channel "chat" with a small icon, title and text; callers add
     * the rest.
     */
    static Notification.Builder message(Context context, String title, String text) {
        return new Notification.Builder(context, "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(text);
    }

    @Test
    public void postedNotificationReachesTheHeadUnitAndItsRemovalDismissesIt() throws Exception {
        headUnit = HeadUnit.connect();
        Context context = headUnit.context;
        PendingIntent replyIntent = PendingIntent.getBroadcast(context, 1, new Intent("reply"), PendingIntent.FLAG_MUTABLE);
        PendingIntent readIntent = PendingIntent.getBroadcast(context, 2, new Intent("read"), PendingIntent.FLAG_IMMUTABLE);
        Bitmap avatar = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        avatar.eraseColor(0xFF3366CC);
        // The large icon is expected as "image" and the big picture as "picture".
        Notification notification = message(context, "Anna", "See you at eight")
                .setLargeIcon(Icon.createWithBitmap(avatar))
                .setStyle(new Notification.BigPictureStyle().bigPicture(Bitmap.createBitmap(1600, 960, Bitmap.Config.ARGB_8888)))
                .addAction(new Notification.Action.Builder(null, "Reply", replyIntent)
                        .addRemoteInput(new RemoteInput.Builder("quick_reply").build()).build())
                .addAction(new Notification.Action.Builder(null, "Archive", readIntent).build())
                .build();
        StatusBarNotification sbn = posted("com.whatsapp", 5, notification);
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        whatsapp.applicationInfo = new ApplicationInfo();
        whatsapp.applicationInfo.packageName = "com.whatsapp";
        whatsapp.applicationInfo.nonLocalizedLabel = "WhatsApp";
        // Installs a package carrying a label, so that "WhatsApp" can be reported as app_name.
        shadowOf(context.getPackageManager()).installPackage(whatsapp);

        headUnit.listener.onNotificationPosted(sbn);
        Map<String, String> notify = headUnit.await("notify");

        assertEquals(sbn.getKey(), notify.get("key"));
        assertEquals("Anna", notify.get("title"));
        assertEquals("See you at eight", notify.get("body").trim());
        assertEquals("com.whatsapp", notify.get("origin"));
        assertEquals("WhatsApp", notify.get("app_name"));
        // No category was set on the notification, yet "messaging" is expected.
        assertEquals("messaging", notify.get("category"));
        // No color was set on the notification, and "-1" is expected.
        assertEquals("-1", notify.get("color"));
        // The action carrying a RemoteInput becomes the reply. Its title, its result key and its
        // pending intent's hashCode are sent as the reply fields.
        assertEquals("Reply", notify.get("reply_name"));
        assertEquals("quick_reply", notify.get("reply_key"));
        assertEquals(String.valueOf(replyIntent.hashCode()), notify.get("reply_intent"));
        // Only the other action is counted, so the reply action is not listed again among the
        // plain actions.
        assertEquals("1", notify.get("actions_count"));
        assertEquals("Archive", notify.get("action_00_name"));
        assertFalse(notify.get("image").isEmpty());
        assertFalse(notify.get("picture").isEmpty());

        headUnit.listener.onNotificationRemoved(sbn);
        assertEquals(sbn.getKey(), headUnit.await("dismiss").get("key"));
    }

    @Test
    public void connectingHeadUnitGetsEveryActiveNotificationAndTheCannedResponses() throws Exception {
        // Starts without connecting, so active notifications can be added before the connection
        // opens.
        headUnit = HeadUnit.start();
        ShadowNotificationListenerService active = Shadow.extract(headUnit.listener);
        StatusBarNotification first = posted("com.whatsapp", 1, message(headUnit.context, "Anna", "Hi").build());
        StatusBarNotification second = posted("com.google.android.gm", 2, message(headUnit.context, "Bank", "Statement").build());
        active.addActiveNotification(first);
        active.addActiveNotification(second);

        // Opening the connection sends every active notification and then the canned responses.
        headUnit.open();

        // Reads two "notify" messages and compares their keys as a set, so either order passes.
        Set<String> keys = new HashSet<>(Arrays.asList(headUnit.await("notify").get("key"), headUnit.await("notify").get("key")));
        Map<String, String> canned = headUnit.await("canned_responses");

        // With no edits, the four default responses are sent.
        assertEquals("4", canned.get("count"));
        Set<String> entries = new HashSet<>();
        for (int i = 0; i < 4; i++) entries.add(canned.get(String.format("entry_%02d", i)));
        assertEquals(new HashSet<>(Arrays.asList(headUnit.context.getResources().getStringArray(R.array.default_canned_responses))), entries);
        assertEquals(new HashSet<>(Arrays.asList(first.getKey(), second.getKey())), keys);
    }

    @Test
    public void filteredNotificationsAreNotSent() throws Exception {
        headUnit = HeadUnit.connect();
        Context context = headUnit.context;
        // The app's own package is on the enabled list, so its group summary below must be dropped
        // for another reason than the list.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("enabled_applist",
                new HashSet<>(Arrays.asList("com.whatsapp", "com.google.android.apps.maps", "com.facebook.lite", context.getPackageName()))).commit();
        // This one is local-only and from maps, yet it is expected to be forwarded; its navigation
        // category is what sets it apart from id 5.
        StatusBarNotification navigation = posted("com.google.android.apps.maps", 1, message(context, "Turn left", "200 m")
                .setLocalOnly(true).setCategory(Notification.CATEGORY_NAVIGATION).build());
        // Each of these is expected to be dropped. They are group summaries, local-only
        // notifications without the navigation category, a package not on the enabled list, an
        // ongoing one, and one titled "WhatsApp".
        StatusBarNotification[] filtered = {
                posted("com.whatsapp", 2, message(context, "Anna", "2 messages").setGroup("chats").setGroupSummary(true).build()),
                posted(context.getPackageName(), 3, message(context, "Tucsy", "services").setGroup("own").setGroupSummary(true).build()),
                posted("com.whatsapp", 4, message(context, "Anna", "backup").setLocalOnly(true).build()),
                posted("com.google.android.apps.maps", 5, message(context, "Location", "shared").setLocalOnly(true).build()),
                posted("org.telegram.messenger", 6, message(context, "Marco", "hello").build()),
                posted("com.facebook.lite", 7, message(context, "Upload", "50%").setOngoing(true).build()),
                posted("com.whatsapp", 8, message(context, "WhatsApp", "3 new messages").build())};
        StatusBarNotification last = posted("com.whatsapp", 9, message(context, "Anna", "Hi").build());

        headUnit.listener.onNotificationPosted(navigation);
        for (StatusBarNotification sbn : filtered) headUnit.listener.onNotificationPosted(sbn);
        headUnit.listener.onNotificationPosted(last);

        List<String> sent = new ArrayList<>();
        // Reads until the last notification's message arrives, so any filtered notification that
        // slipped through would appear in the list before it.
        do sent.add(headUnit.await("notify").get("key")); while (!sent.contains(last.getKey()));
        assertEquals(Arrays.asList(navigation.getKey(), last.getKey()), sent);
    }

    @Test
    public void customViewNotificationIsForwardedWithTheTextAndImageOfItsViews() throws Exception {
        headUnit = HeadUnit.connect();
        Context context = headUnit.context;
        RemoteViews views = new RemoteViews(context.getPackageName(), android.R.layout.simple_list_item_2);
        // Each text view is set twice, and the assertions below fix which of the values end up in
        // title, body and ticker.
        views.setTextViewText(android.R.id.text1, "Telegram");
        views.setTextViewText(android.R.id.text1, "Marco");
        views.setTextViewText(android.R.id.text2, "Parking is on the left");
        views.setTextViewText(android.R.id.text2, "1 new message");
        // The background colour set here is expected back as "color".
        views.setInt(android.R.id.background, "setBackgroundColor", 0xFF224466);
        Bitmap photo = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFFFF0000);
        views.setImageViewBitmap(android.R.id.icon, photo);
        views.setOnClickPendingIntent(android.R.id.background,
                PendingIntent.getBroadcast(context, 3, new Intent("open"), PendingIntent.FLAG_IMMUTABLE));
        Notification notification = new Notification.Builder(context, "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setCustomContentView(views).build();

        headUnit.listener.onNotificationPosted(posted("org.telegram.messenger", 9, notification));
        Map<String, String> notify = headUnit.await("notify");

        assertEquals("Marco - Parking is on the left", notify.get("title"));
        assertEquals("Parking is on the left", notify.get("body"));
        assertEquals("1 new message", notify.get("ticker"));
        // The literal has its top bit set, so as an int it is negative, and the expected string is
        // its signed decimal form.
        assertEquals(String.valueOf(0xFF224466), notify.get("color"));
        assertFalse(notify.get("image").isEmpty());
    }
}
