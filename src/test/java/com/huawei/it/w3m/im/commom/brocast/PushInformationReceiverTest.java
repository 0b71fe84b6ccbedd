/*
 * Checks when the push broadcast becomes a status-bar notification. Each push goes to the receiver
 * as an explicit broadcast, and the main looper is idled so that it is handled before the
 * assertions. Pushes that must not notify come first: while the host is foregrounded, for another
 * package, without a sender, for an unnamed room, or with either switch off. Then a single sender,
 * a room and a service number each post under their own tag, and the tap intent is captured.
 * Launching that intent must clear them all.
 */
package com.huawei.it.w3m.im.commom.brocast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import com.huawei.it.w3m.im.R;
import com.huawei.w3.mobile.core.system.HostSettings;

import huawei.w3.MainActivity;
import huawei.w3.push.model.W3PushMessage;

/**
 * The host's push broadcast becomes a status-bar notification only while the host is in the background,
 * both push switches are on, the push is for this module and names its sender (and a room its name); counts per chat,
 * a service number under its own id, tapping opens the host's chat tab, which clears them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushInformationReceiverTest {

    /**
     * All broadcasts, system services and string lookups go through the Robolectric application.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The shadow is used to read back the notifications the receiver posts, by tag and id.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void pushesNotifyOnlyWhenTheyMay() {
        // The push extras are JSON, with the sender's JID and display names.
        String li = "{\"from\":\"l00100002@w3m.local/android\",\"nameCn\":\"李四\",\"nameEn\":\"Li Si\"}";
        push("com.huawei.it.w3m.im", "P1", "", li);
        // No process list is set yet, so the host counts as foreground and nothing is posted.
        assertEquals("host in the foreground", 0, notifications.size());

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // A single cached-importance process for the app's own package makes the host count as in
        // the background from here on.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        push("com.huawei.it.w3m.other", "P2", "", li);
        push("com.huawei.it.w3m.im", "P3", "", "{\"nameEn\":\"Li Si\"}");
        push("com.huawei.it.w3m.im", "P4", "", "{\"from\":\"muc_push1@conference.w3m.local\"}");
        HostSettings.set("push.enabled", "false");
        push("com.huawei.it.w3m.im", "P5", "", li);
        HostSettings.set("push.enabled", "true");
        HostSettings.set("push.com.huawei.it.w3m.im.enabled", "false");
        push("com.huawei.it.w3m.im", "P6", "", li);
        HostSettings.set("push.com.huawei.it.w3m.im.enabled", "true");
        // Each push since the process change broke exactly one rule, so none may have posted.
        assertEquals("other package, no sender, unnamed room, switches off", 0, notifications.size());

        push("com.huawei.it.w3m.im", "P7", "", li);
        // A single chat's notification is tagged with the sender's account, the part of the JID
        // before @, and uses id 100.
        Notification single = notifications.getNotification("l00100002", 100);
        assertEquals(app.getString(R.string.push_notification_single_title), single.extras.getString(Notification.EXTRA_TITLE));
        // The first push uses the count-of-one string with the English name.
        assertEquals(app.getString(R.string.push_notification_title_one, "Li Si", 1), text(single));
        push("com.huawei.it.w3m.im", "P8", "", li);
        // A second push from the same sender replaces the notification under the same tag and id,
        // now with a count of 2 and the plural string.
        assertEquals(app.getString(R.string.push_notification_title, "Li Si", 2), text(notifications.getNotification("l00100002", 100)));
        // The tap intent opens the host's main activity on the chat list tab.
        Intent tap = shadowOf(notifications.getNotification("l00100002", 100).contentIntent).getSavedIntent();
        assertEquals("huawei.w3.MainActivity", tap.getComponent().getClassName());
        assertEquals("ChatListFragment", tap.getStringExtra("TAB_INDEX"));

        push("com.huawei.it.w3m.im", "P9", "", "{\"from\":\"muc_push2@conference.w3m.local\",\"roomnameCN\":\"推送群\"}");
        // A room is tagged with the room JID's local part and titled with the room's name from the
        // extras.
        Notification room = notifications.getNotification("muc_push2", 100);
        assertEquals(app.getString(R.string.push_notification_multi_title), room.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.push_notification_multi_one, "推送群", 1), text(room));

        push("com.huawei.it.w3m.im", "P10", "Company News", "{\"from\":\"HX0002\"}");
        // A service number is tagged with its own id but uses id 200, and its title comes from the
        // push's title, not a string resource.
        Notification number = notifications.getNotification("HX0002", 200);
        assertEquals("Company News", number.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.push_notification_pubsub_single_one, 1), text(number));
        // No id-100 notification is posted for the service number.
        assertNull(notifications.getNotification("HX0002", 100));

        Robolectric.buildActivity(MainActivity.class, tap).setup();
        // Opening the chat tab from the tap intent cancels every notification posted above.
        assertEquals("the chat tab clears them", 0, notifications.size());
    }

    private void push(String packageName, String msgId, String title, String extras) {
        Intent intent = new Intent(app, PushInformationReceiver.class);
        intent.putExtra("w3_app_push_packageName", packageName);
        // Only the message id, title and extras change between calls; the other arguments are the
        // same every time.
        intent.putExtra("w3_app_push_message", new W3PushMessage(msgId, "im", "IM", title, "", 1, 0, extras));
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private static String text(Notification n) {
        // Null when the notification has no text, so comparing against a string fails instead of
        // throwing.
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        return text == null ? null : text.toString();
    }
}
