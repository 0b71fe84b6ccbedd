/*
 * Checks end to end that common events of the dynamic kind, sent over XMPP by another account, are
 * stored by the app and are deduplicated or merged. Acting as a peer through Services.asUser, the
 * test sends one comment twice and two likes on the same post about 2.5 s apart. It then launches
 * the app and polls the local table through mine until exactly two entries for the post remain,
 * with the newer one at least 2 s ahead. send builds each event's JSON by hand, and mine filters
 * stored entries by the post's resource URL, so that URL ties the sent events to the checked rows.
 */
package com.huawei.it.w3m.im.chat.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.chat.db.MyDynamicDbHelper;
import com.huawei.it.w3m.im.chat.entity.MyDynamicEntity;
import com.huawei.it.w3m.im.xmpp.action.XmppUserChatAction;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;

/**
 * "dynamic" common events (comments and likes on my posts) reach the app over XMPP and are kept: a comment
 * sent twice is kept once, likes on one post are merged into one entry that takes the newer time.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicCollectTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void commentsAndLikesAreCollected() throws Exception {
        // The timestamp makes the post URL, event ids and texts unique per run, so mine ignores
        // entries left by earlier runs.
        final String t = String.valueOf(System.currentTimeMillis());
        final String post = "activity://com.huawei.it.w3m.im/pubsubActivity?post=" + t;
        // The like text is the app's own string resource, so the test matches whatever label the
        // app gives likes.
        final String like = RuntimeEnvironment.getApplication().getString(R.string.my_dynamic_support);
        // All sends run as the peer account before the app is launched.
        Services.asUser("l00100002", new Callable<Void>() {
            public Void call() throws Exception {
                send("c" + t, "Nice post " + t, post);
                // The same commonEventId is sent a second time, and only one comment entry is
                // expected.
                send("c" + t, "Nice post " + t, post);
                send("l1" + t, like, post);
                // The gap makes the merged time visible: if the comment and the first like are
                // near time T and the second like is at T+2500, a merged like that takes the newer
                // time leads the comment by about 2500 ms, while keeping the older time would give
                // about 0.
                Thread.sleep(2500);
                send("l2" + t, like, post);
                return null;
            }
        });
        Launch.launch();
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                // Exactly two entries means one comment and one merged like. Index 0 is the newer
                // one, and its time must lead index 1's by at least 2000 ms.
                return mine(post).size() == 2 && Long.parseLong(mine(post).get(0).time)
                        - Long.parseLong(mine(post).get(1).time) >= 2000;
            }
        });
        MyDynamicEntity liked = mine(post).get(0);
        MyDynamicEntity comment = mine(post).get(1);
        assertEquals(like, liked.comment);
        // The merged like keeps the first like's event id even though its time comes from the
        // second.
        assertEquals("l1" + t, liked.packetId);
        assertEquals("Nice post " + t, comment.comment);
        assertEquals("c" + t, comment.packetId);
        assertEquals("l00100002", comment.userW3Account);
        // The title is built by send as the text after the first '=' in the post URL, which is the
        // timestamp.
        assertTrue(comment.title.endsWith(t));
    }

    private static void send(String eventId, String comment, String post) throws Exception {
        // The JSON is concatenated with no escaping, so comment and post must hold no quotes or
        // backslashes. For example, a post ending in ?post=123 gets the title My post 123.
        String json = "{\"commonEventId\":\"" + eventId + "\",\"w3from\":\"l00100002\",\"appInfo\":\"{}\","
                + "\"content\":{\"comment\":\"" + comment + "\",\"userNameCn\":\"Li Si\",\"userNameEn\":\"Li Si\","
                + "\"userW3Account\":\"l00100002\",\"userEmployeeId\":\"00100002\",\"pictureUrl\":\"\","
                + "\"title\":\"My post " + post.substring(post.indexOf('=') + 1) + "\",\"appNameEn\":\"News\","
                + "\"resourceUrlAndroid\":\"" + post + "\",\"appId\":\"news\",\"commentType\":\"1\"}}";
        // Each message gets a fresh id from System.nanoTime, so the deduplication the test expects
        // rests on commonEventId, not on the message id.
        XmppUserChatAction.getInstance().sendMessage("z00100001", "e" + System.nanoTime(), json,
                MessageType.EVENT_COMMON, null, null);
    }

    /** The stored entries about that post, newest first. */
    private static List<MyDynamicEntity> mine(String post) {
        List<MyDynamicEntity> out = new ArrayList<MyDynamicEntity>();
        // Asks for up to 1000 stored entries; the filter keeps the order that queryAll returns.
        for (MyDynamicEntity e : MyDynamicDbHelper.getInstance().queryAll(1000)) {
            if (post.equals(e.resourceUrlAndroid)) {
                out.add(e);
            }
        }
        return out;
    }
}
