package com.huawei.it.w3m.im.commom.util.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import com.huawei.it.w3m.im.ChatScreens;
import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.chat.handler.ConversationHandler;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;

import huawei.w3.MainActivity;

/**
 * Jobs 98, 95, 94 and 96 for live messages: Li Si writes while the app is open (the chat list shows it, the chat tab's
 * red point counts it, no notification), then while the host is in the background (a status-bar notification counts
 * the messages); tapping it opens the host's chat tab, which clears the notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveMessageTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void liveMessagesShowCountAndNotifyInBackground() throws Exception {
        final String stamp = String.valueOf(System.currentTimeMillis());
        final Context app = RuntimeEnvironment.getApplication();
        final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        try (Peer li = Peer.login("l00100002")) {
            final MainActivity main = Launch.launch();
            Services.waitFor(30000, new Callable<Boolean>() {
                public Boolean call() {
                    return main.getString(R.string.chat_list).equals(title(main));
                }
            });
            Launch.settle(main, 3000);
            int before = ConversationHandler.getInstance().getRedPoint();

            li.chat("z00100001", "Lunch at noon? " + stamp);
            ChatScreens.shows(main, "Lunch at noon? " + stamp);
            MsgEntity stored = MsgDbHelper.getInstance().findFirst("msg_content like ?", new String[] {"%" + stamp + "%"});
            assertEquals("l00100002", stored.msgSender);
            assertEquals("l00100002", stored.conversationId);
            Launch.settle(main, 1000);
            assertEquals(before + 1, ConversationHandler.getInstance().getRedPoint());
            assertTrue(main.describe(), main.describe().contains("[Chat] (" + (before + 1) + ")"));
            assertNull(notifications.getNotification("l00100002", 100));
            Services.waitFor(20000, new Callable<Boolean>() {
                public Boolean call() {
                    return ContactDBHelper.getInstance().findByAccount("l00100002") != null;
                }
            });

            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
            li.chat("z00100001", "Canteen or cafe? " + stamp);
            Services.waitFor(20000, new Callable<Boolean>() {
                public Boolean call() {
                    return notifications.getNotification("l00100002", 100) != null;
                }
            });
            Notification first = notifications.getNotification("l00100002", 100);
            assertEquals(app.getString(R.string.push_notification_single_title), first.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(app.getString(R.string.push_notification_title_one, "Li Si", 1), text(first));
            li.chat("z00100001", "Cafe then. " + stamp);
            Services.waitFor(20000, new Callable<Boolean>() {
                public Boolean call() {
                    Notification n = notifications.getNotification("l00100002", 100);
                    return n != null && app.getString(R.string.push_notification_title, "Li Si", 2).equals(text(n));
                }
            });

            Intent tap = shadowOf(notifications.getNotification("l00100002", 100).contentIntent).getSavedIntent();
            assertEquals("huawei.w3.MainActivity", tap.getComponent().getClassName());
            assertEquals("ChatListFragment", tap.getStringExtra("TAB_INDEX"));
            Robolectric.buildActivity(MainActivity.class, tap).setup();
            assertEquals(0, notifications.size());
        }
    }

    private static String text(Notification n) {
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        return text == null ? null : text.toString();
    }

    private static String title(MainActivity main) {
        return ((TextView) main.getTab(0).getView().findViewById(R.id.w3_title)).getText().toString();
    }
}
