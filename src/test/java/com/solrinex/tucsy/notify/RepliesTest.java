/*
 * Tests notification actions sent from the head unit: a reply through a RemoteInput with a
 * location placeholder, a plain action button, dismissal by key and by wildcard, dropping a
 * package from the enabled list, and a messaging shortcut. Notifications built with
 * ForwardingTest.message and ForwardingTest.posted are added as active through the listener's
 * shadow. Each command goes over the head unit connection, and each step waits with until for an
 * effect the test can see: a broadcast, the active count, a preference or a started activity.
 */
package com.solrinex.tucsy.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import com.solrinex.tucsy.ApplicationFilterFragment;
import com.solrinex.tucsy.TucsyAccessibilityService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RepliesTest {
    private HeadUnit headUnit;

    @After
    public void tearDown() throws Exception {
        if (headUnit != null) headUnit.close();
    }

    @Test
    public void replyGoesThroughTheRemoteInputAndAButtonFiresItsAction() throws Exception {
        headUnit = HeadUnit.connect();
        Context context = headUnit.context;
        // Broadcasts are collected in delivery order, and until polls the list's size.
        List<Intent> fired = new ArrayList<>();
        // Both PendingIntents below broadcast the "chat.ACTION" action, so both reach this
        // receiver.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                fired.add(intent);
            }
        }, new IntentFilter("chat.ACTION"), Context.RECEIVER_EXPORTED);
        // Request codes 1 and 2 keep the two PendingIntents distinct. The reply must be
        // FLAG_MUTABLE so RemoteInput results can be added to its intent when it is sent.
        PendingIntent reply = PendingIntent.getBroadcast(context, 1, new Intent("chat.ACTION").putExtra("button", "reply"), PendingIntent.FLAG_MUTABLE);
        PendingIntent read = PendingIntent.getBroadcast(context, 2, new Intent("chat.ACTION").putExtra("button", "read"), PendingIntent.FLAG_IMMUTABLE);
        // The Reply action's RemoteInput key "quick_reply" matches the action_key sent below.
        Notification notification = ForwardingTest.message(context, "Anna", "Where are you?")
                .addAction(new Notification.Action.Builder(null, "Reply", reply)
                        .addRemoteInput(new RemoteInput.Builder("quick_reply").build()).build())
                .addAction(new Notification.Action.Builder(null, "Mark as read", read).build())
                .build();
        StatusBarNotification sbn = ForwardingTest.posted("com.whatsapp", 3, notification);
        ((ShadowNotificationListenerService) Shadow.extract(headUnit.listener)).addActiveNotification(sbn);
        Location here = new Location("gps");
        here.setLatitude(45.5);
        here.setLongitude(9.25);
        HeadUnit.field(Class.forName("com.solrinex.tucsy.LocationService"), "lastLocation").set(null, here);

        // action_intent carries the PendingIntent's hashCode. The expected reply text holds the
        // coordinates set above in place of the placeholder.
        headUnit.send("command=action;key=" + sbn.getKey() + ";action_key=quick_reply;action_name=Reply;action_intent="
                + reply.hashCode() + ";action_data=$SEND:LOCATION$;");
        headUnit.until(() -> fired.size() == 1);
        // No action_key is sent, so no RemoteInput result is attached and the broadcast simply
        // fires.
        headUnit.send("command=action;key=" + sbn.getKey() + ";action_name=Mark as read;action_intent=" + read.hashCode() + ";");
        headUnit.until(() -> fired.size() == 2);

        assertEquals("reply", fired.get(0).getStringExtra("button"));
        assertEquals("http://maps.google.com/?q=45.5,9.25",
                RemoteInput.getResultsFromIntent(fired.get(0)).getCharSequence("quick_reply").toString());
        assertEquals("read", fired.get(1).getStringExtra("button"));
    }

    @Test
    public void headUnitDismissesNotificationsAndDropsAnAppFromTheDefaultList() throws Exception {
        headUnit = HeadUnit.connect();
        Context context = headUnit.context;
        ShadowNotificationListenerService active = Shadow.extract(headUnit.listener);
        // Four notifications from one package, ids 0 to 3, all active.
        StatusBarNotification[] posted = new StatusBarNotification[4];
        for (int i = 0; i < posted.length; i++) {
            posted[i] = ForwardingTest.posted("com.whatsapp", i, ForwardingTest.message(context, "Anna", "message " + i).build());
            active.addActiveNotification(posted[i]);
        }

        // Three ways to dismiss: a dismiss command with a key, a raw "-" + key frame, and "-*" for
        // the rest. The active count goes from 4 to 3, then 2, then 0.
        headUnit.send("command=dismiss;key=" + posted[0].getKey() + ";");
        headUnit.until(() -> headUnit.listener.getActiveNotifications().length == 3);
        headUnit.send("-" + posted[1].getKey());
        headUnit.until(() -> headUnit.listener.getActiveNotifications().length == 2);
        headUnit.send("-*");
        headUnit.until(() -> headUnit.listener.getActiveNotifications().length == 0);
        // Waits until the package is gone from the enabled packages loaded from preferences.
        headUnit.send("command=ignore_package;package=com.whatsapp;");
        headUnit.until(() -> !ApplicationFilterFragment.loadEnabledPackages(
                PreferenceManager.getDefaultSharedPreferences(context)).contains("com.whatsapp"));

        // Another package from the default list is still there, so only the named one was dropped.
        assertTrue(ApplicationFilterFragment.loadEnabledPackages(PreferenceManager.getDefaultSharedPreferences(context))
                .contains("com.google.android.gm"));
    }

    @Test
    public void shortcutOpensTheMessagingShareAndQueuesTheSendClick() throws Exception {
        headUnit = HeadUnit.connect();

        // The expected result is a share intent to the com.whatsapp package and a click queued for
        // it.
        headUnit.send("command=shortcut;action_message=On my way;");
        headUnit.until(() -> shadowOf(headUnit.context).peekNextStartedActivity() != null);
        Intent share = shadowOf(headUnit.context).getNextStartedActivity();

        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("On my way", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("15555550100@s.whatsapp.net", share.getStringExtra("jid"));
        // remove both reads the queued click and takes it out of the static map, so it does not
        // carry into later tests.
        Map<?, ?> clicks = (Map<?, ?>) HeadUnit.field(TucsyAccessibilityService.class, "pendingClicks").get(null);
        assertEquals("Invia", clicks.remove("com.whatsapp"));
    }
}
