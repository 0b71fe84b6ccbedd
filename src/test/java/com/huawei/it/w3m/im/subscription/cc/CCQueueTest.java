/*
 * Runs an end-to-end queue session against live services and two extra logged-in peers. A second
 * user first occupies the agent. A stale queue entry is then planted both on the server and in
 * SharedPreferences, as an earlier run would have left it. The app is launched and must clear that
 * entry at login. The app user then asks for the named agent and lands in the queue; the test
 * checks the stored queue JSON, the refusal of the first "more" item, and the reply to a position
 * question. When the agent ends the other session, the queue turns into a conversation, and the
 * test ends it from the menu. The finally block frees the agent for the next test.
 */
package com.huawei.it.w3m.im.subscription.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.GridView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.util.SharedPreferencesUtils;
import com.huawei.it.w3m.im.subscription.cc.states.CCConversation;
import com.huawei.it.w3m.im.subscription.cc.states.CCPubsub;
import com.huawei.it.w3m.im.subscription.cc.states.CCQueueUp;
import com.huawei.it.w3m.im.subscription.ui.PublicNoChatListActivity;

import huawei.w3.MainActivity;

/**
 * A queue left from before is exited at login; the user asks for the named
 * Hardware agent while the agent serves Li Si, waits in the queue (photos refused, "where am I" answered), gets the
 * agent when Li Si's session ends, and leaves by the "End agent chat" menu.
 */
@RunWith(RobolectricTestRunner.class)
public class CCQueueTest {

    /**
     * Starts the shared services once, before any test in the class.
     */
    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void queueForNamedAgent() throws Exception {
        // The timestamp makes the position question unique across runs, so an old row cannot
        // satisfy the wait.
        String stamp = String.valueOf(System.currentTimeMillis());
        final SharedPreferencesUtils prefs = SharedPreferencesUtils.getInstance();
        // Try-with-resources logs both peers out when the test ends, even after a failure.
        try (Peer agent = Peer.login("cc00100009"); Peer li = Peer.login("l00100002")) {
            try {
                // The second peer takes the agent by skill, so the app user has to queue for that
                // agent.
                li.command("#hx_callCC", "HX0001", "1");
                agent.await("Li Si (l00100002) asks");
                // An earlier run of the app left Zhang San in the queue.
                try (Peer before = Peer.login("z00100001")) {
                    // Queues an earlier user for the named agent 8001@HW on the server side.
                    before.command("#hx_callCCPersion", "HX0001", "8001@HW");
                }
                // Stores the stale queue under the old call id "CALL-old". The assertions below
                // read this preference back as JSON with the fields callId, accessCode and vdnId.
                prefs.setCCQueueState("HX0001", "8001", "HW", "CALL-old");

                MainActivity main = Launch.launch();
                // After login, the preference must be emptied to "" and a "You left the queue."
                // row must be stored.
                Services.waitFor(30000, new Callable<Boolean>() {
                    public Boolean call() {
                        return "".equals(prefs.getCCQueueState()) && MsgDbHelper.getInstance().findFirst(
                                "msg_content like ?", new String[] {"%You left the queue.%"}) != null;
                    }
                });

                Pubsubs.following("HX0001");
                PublicNoChatListActivity chat = Pubsubs.openChat(main, "IT Service");
                Pubsubs.menu(chat, "Agent", "Hardware agent");
                ServiceChat.awaitState(CCQueueUp.class);
                ServiceChat.awaitRow(chat, "Connecting you to Hardware...");
                // The preference now holds the new queue, whose call id must equal the engine's
                // current one rather than "CALL-old".
                JSONObject queue = new JSONObject(prefs.getCCQueueState());
                assertEquals(CCEngine.getInstance().callId, queue.getString("callId"));
                assertEquals("8001", queue.getString("accessCode"));
                assertEquals("HW", queue.getString("vdnId"));

                // The more button reacts to ACTION_DOWN; the 300 ms idle gives the grid time to
                // show before its first item is clicked.
                chat.findViewById(R.id.ib_more).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                ((GridView) chat.findViewById(R.id.gv_more)).performItemClick(null, 0, 0);
                // That item is refused with the during-chat toast, and no activity is started.
                assertEquals(chat.getString(R.string.pub_call_cc_during_chat), ShadowToast.getTextOfLatestToast());
                assertNull(shadowOf(chat).getNextStartedActivity());

                Pubsubs.say(chat, "Where am I " + stamp);
                ServiceChat.awaitRow(chat, "You are number 1 in the queue for Hardware.");

                // The agent ends the other user's session, which moves the queued user into the
                // conversation.
                agent.chat("svc", "#end");
                ServiceChat.awaitState(CCConversation.class);
                agent.await("Zhang San (z00100001) asks IT Service / Hardware");
                // Once the user is connected, the queue preference is cleared.
                assertEquals("", prefs.getCCQueueState());

                Pubsubs.menu(chat, "Agent", "End agent chat");
                ServiceChat.awaitState(CCPubsub.class);
                agent.await("Zhang San (z00100001) ended the session");
                assertTrue(CCEngine.getInstance().pubsub == null);
            } finally {
                // Sent even if an assertion failed, so the agent is not left busy.
                li.command("#hx_callOutCC", "HX0001", null); // the agent is free for the next test whatever happened
            }
        }
    }
}
