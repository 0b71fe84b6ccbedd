/*
 * Logs in a second chat session as l00100002 and sends z00100001 a message while MainActivity
 * runs. The message is then checked three ways: on screen, in the message table with the peer as
 * sender and conversation, and as one more on the chat tab's unread count. The baseline count is
 * taken only after the chat list title appears and the screen settles. Messages still arriving
 * from login therefore land in the baseline, not in the plus-one.
 */
package com.huawei.it.w3m.im.commom.util.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.ChatScreens;
import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.chat.handler.ConversationHandler;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;

import huawei.w3.MainActivity;

/**
 * Live messages: Li Si writes while the app is open; the chat list shows it and the chat tab's red
 * point counts it.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveMessageTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void liveMessagesShowCount() throws Exception {
        // The stamp makes the text unique, so the LIKE query below cannot match a message from an
        // earlier run.
        final String stamp = String.valueOf(System.currentTimeMillis());
        // Try-with-resources closes the peer's session even when an assertion fails.
        try (Peer li = Peer.login("l00100002")) {
            final MainActivity main = Launch.launch();
            Services.waitFor(30000, new Callable<Boolean>() {
                public Boolean call() {
                    return main.getString(R.string.chat_list).equals(title(main));
                }
            });
            Launch.settle(main, 3000);
            // Counting relative to this baseline means unread messages left by earlier runs do not
            // affect the check.
            int before = ConversationHandler.getInstance().getRedPoint();

            li.chat("z00100001", "Lunch at noon? " + stamp);
            ChatScreens.shows(main, "Lunch at noon? " + stamp);
            MsgEntity stored = MsgDbHelper.getInstance().findFirst("msg_content like ?", new String[] {"%" + stamp + "%"});
            assertEquals("l00100002", stored.msgSender);
            // For a single chat the conversation id is the other party's account, here the
            // sender's, not the receiver's.
            assertEquals("l00100002", stored.conversationId);
            Launch.settle(main, 1000);
            assertEquals(before + 1, ConversationHandler.getInstance().getRedPoint());
            // The screen description is the failure message, so a wrong count prints what the tabs
            // showed.
            assertTrue(main.describe(), main.describe().contains("[Chat] (" + (before + 1) + ")"));
        }
    }

    /**
     * Tab 0 is the chat tab; its title reads chat_list once the connection is up.
     */
    private static String title(MainActivity main) {
        return ((TextView) main.getTab(0).getView().findViewById(R.id.w3_title)).getText().toString();
    }
}
