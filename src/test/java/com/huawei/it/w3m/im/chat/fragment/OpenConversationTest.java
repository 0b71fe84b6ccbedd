/*
 * Gets a one-to-one message from account l00100002 and a service-number push from HX0001, then
 * taps each list row and checks which intent is started. ChatScreens.row is treated as positive
 * when a row is listed and negative when it is not.
 */
package com.huawei.it.w3m.im.chat.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.ChatScreens;
import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.chat.ui.ChatMsgActivity;
import com.huawei.it.w3m.im.subscription.ui.PublicNoChatListActivity;

import huawei.w3.MainActivity;

/** A tap on a row opens the chat, or a service number's message list. */
@RunWith(RobolectricTestRunner.class)
public class OpenConversationTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void rowOpensChatOrServiceNumber() throws Exception {
        final MainActivity main = Launch.launch();
        String stamp = String.valueOf(System.currentTimeMillis());
        try (Peer li = Peer.login("l00100002")) {
            li.send("z00100001", "text/plain", "open me " + stamp);
        }
        Pubsubs.push("HX0001", "{\"MsgType\":\"text\",\"Content\":\"news " + stamp + "\"}");
        // Both rows must be listed before tapping, and the message and the push are waited for
        // together.
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                return ChatScreens.row(main, "l00100002") > 0 && ChatScreens.row(main, "HX0001") > 0;
            }
        });

        Intent chat = ChatScreens.tap(main, "l00100002");
        assertEquals(ChatMsgActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("l00100002", chat.getStringExtra("chatId"));
        // The default of true makes the check fail if the extra is missing, so a tap from the
        // plain list must set it to false.
        assertFalse(chat.getBooleanExtra("chatFrom", true));

        Intent pubsub = ChatScreens.tap(main, "HX0001");
        assertEquals(PublicNoChatListActivity.class.getName(), pubsub.getComponent().getClassName());
        assertEquals("HX0001", pubsub.getStringExtra("chatId"));
        // The service-number intent also carries the message_pubsub_chat tag under
        // into_pub_chat_param_tag.
        assertEquals("message_pubsub_chat", pubsub.getStringExtra("into_pub_chat_param_tag"));

        // Opened from a search result, the chat knows it (back then returns here).
        ((EditText) main.getTab(0).getView().findViewById(R.id.chat_list_searchView)).setText("li");
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                return ChatScreens.row(main, "HX0001") < 0 && ChatScreens.row(main, "l00100002") > 0;
            }
        });
        // With the "li" filter active the same row tap must set chatFrom to true; the default of
        // false makes a missing extra fail.
        assertTrue(ChatScreens.tap(main, "l00100002").getBooleanExtra("chatFrom", false));
    }
}
