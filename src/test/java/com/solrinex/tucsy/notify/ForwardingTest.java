package com.solrinex.tucsy.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ForwardingTest {
    private HeadUnit headUnit;

    @After
    public void tearDown() throws Exception {
        if (headUnit != null) headUnit.close();
    }

    static StatusBarNotification posted(String pkg, int id, Notification notification) {
        return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, notification, Process.myUserHandle(), null, 1000L);
    }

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
        Notification notification = message(context, "Anna", "See you at eight")
                .setLargeIcon(Icon.createWithBitmap(avatar))
                .addAction(new Notification.Action.Builder(null, "Reply", replyIntent)
                        .addRemoteInput(new RemoteInput.Builder("quick_reply").build()).build())
                .addAction(new Notification.Action.Builder(null, "Archive", readIntent).build())
                .build();
        StatusBarNotification sbn = posted("com.whatsapp", 5, notification);

        headUnit.listener.onNotificationPosted(sbn);
        Map<String, String> notify = headUnit.await("notify");

        assertEquals(sbn.getKey(), notify.get("key"));
        assertEquals("Anna", notify.get("title"));
        assertEquals("See you at eight", notify.get("body").trim());
        assertEquals("com.whatsapp", notify.get("origin"));
        assertEquals("messaging", notify.get("category"));
        assertEquals("-1", notify.get("color"));
        assertEquals("Reply", notify.get("reply_name"));
        assertEquals("quick_reply", notify.get("reply_key"));
        assertEquals(String.valueOf(replyIntent.hashCode()), notify.get("reply_intent"));
        assertEquals("1", notify.get("actions_count"));
        assertEquals("Archive", notify.get("action_00_name"));
        assertFalse(notify.get("image").isEmpty());

        headUnit.listener.onNotificationRemoved(sbn);
        assertEquals(sbn.getKey(), headUnit.await("dismiss").get("key"));
    }

    @Test
    public void customViewNotificationIsForwardedWithTheTextAndImageOfItsViews() throws Exception {
        headUnit = HeadUnit.connect();
        Context context = headUnit.context;
        RemoteViews views = new RemoteViews(context.getPackageName(), android.R.layout.simple_list_item_2);
        views.setTextViewText(android.R.id.text1, "Telegram");
        views.setTextViewText(android.R.id.text1, "Marco");
        views.setTextViewText(android.R.id.text2, "Parking is on the left");
        views.setTextViewText(android.R.id.text2, "1 new message");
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
        assertEquals(String.valueOf(0xFF224466), notify.get("color"));
        assertFalse(notify.get("image").isEmpty());
    }
}
