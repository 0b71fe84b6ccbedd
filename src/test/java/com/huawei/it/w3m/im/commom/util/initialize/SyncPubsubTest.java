/*
 * Runs the post-login sync twice with one MainActivity. On the first login, a seeded customer
 * service queue state must be cleared and the URL white list stored. A pushed item is stored while
 * online. The session then logs out, a second item is pushed while offline, and a fresh login must
 * fetch that item from the platform's offline items request. The appended platform log shows that
 * request. The wait before relogin keeps the second sync at least 11 seconds after the first, past
 * the ten-second limit.
 */
package com.huawei.it.w3m.im.commom.util.initialize;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.util.SharedPreferencesUtils;
import com.huawei.it.w3m.im.subscription.db.WhiteListDBHelper;
import com.huawei.it.w3m.im.xmpp.action.XmppAuthenticationAction;

import huawei.w3.MainActivity;

/**
 * The sync after login stores the followed numbers and the platform's URL white list, and ends a customer
 * service queue left from before; after a later login it fetches what the numbers published while the user was
 * offline, counted as unread.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncPubsubTest {

    @Test
    public void loginSyncAndOfflineItems() throws Exception {
        Services.start();
        // The seeded queue state for HX0001 gives the sync something to end; the time-based last
        // value keeps it distinct per run.
        SharedPreferencesUtils.getInstance().setCCQueueState("HX0001", "8001", "HW", "C" + System.currentTimeMillis());
        MainActivity main = Pubsubs.launchFollowing("HX0002");
        // The first sync's start time is taken right after launch; the relogin below is spaced
        // from it.
        long firstSync = System.currentTimeMillis();
        // Both effects are polled together because they come from the same sync but land
        // separately.
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return SharedPreferencesUtils.getInstance().getCCQueueState().isEmpty()
                        && WhiteListDBHelper.getInstance().isVaild("https://intranet.w3m.local/news");
            }
        });
        // A host that is not on the stored list is refused.
        assertFalse(WhiteListDBHelper.getInstance().isVaild("https://old-portal.w3m.local/"));
        // another site's link that names a white-listed page is not white-listed
        assertFalse(WhiteListDBHelper.getInstance().isVaild("https://portal.w3m.local/go?to=https://intranet.w3m.local/news"));

        final String online = "Online " + System.currentTimeMillis();
        // The online item is pushed and stored first so that the unread count checked at the end
        // covers both items.
        push(online);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return stored(online);
            }
        });
        XmppAuthenticationAction.getInstance().logout();
        // The offline push must not reach the app live, so it waits until the session is no longer
        // authenticated.
        Services.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                return !XmppAuthenticationAction.getInstance().isAuthenticated();
            }
        });
        Thread.sleep(1000);
        final String offline = "Offline " + System.currentTimeMillis();
        push(offline);
        // one sync each 10 s at most
        Thread.sleep(Math.max(0, firstSync + 11000 - System.currentTimeMillis()));
        // The log length before login marks where to start reading, so only requests made by this
        // login are matched.
        final int logged = Files.readAllBytes(Paths.get("run/platform.log")).length;
        XmppAuthenticationAction.getInstance().login();
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                byte[] log = Files.readAllBytes(Paths.get("run/platform.log"));
                // Only the appended bytes are decoded, from offset logged to the current end.
                String since = new String(log, logged, log.length - logged);
                return stored(offline) && since.contains("rest/pubsub/node/getOfflinePubsubItems") && since.contains("HX0002");
            }
        });
        // At least two unread: the online and the offline item; more may remain from earlier runs.
        assertTrue(ConversationDbHelper.getInstance().queryConversationInfoByConversationId("HX0002").unreadCount >= 2);
        assertTrue(main.describe(), main.describe().contains("Chat ("));
    }

    private static void push(String text) throws Exception {
        Pubsubs.push("HX0002", "{\"MsgType\":\"text\",\"Content\":\"" + text + "\"}");
    }

    /**
     * Matches by conversation and substring, so the timestamped text identifies one run's item.
     */
    private static boolean stored(String text) {
        return !MsgDbHelper.getInstance().findAll("t_conversation_id = ? and msg_content like ?",
                new String[] {"HX0002", "%" + text + "%"}).isEmpty();
    }
}
