/*
 * Has account l00100002 send z00100001 a plain text and opens that chat. It then clicks the avatar
 * in the newest row and expects a VcardActivity start for the sender's account.
 */
package com.huawei.it.w3m.im.chat.entity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.ChatScreens;
import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.chat.adapter.MsgAdapter;
import com.huawei.it.w3m.im.chat.ui.ChatMsgActivity;
import com.huawei.it.w3m.im.contact.ui.VcardActivity;

import huawei.w3.MainActivity;

/** A tap on the sender's avatar in a chat opens the sender's contact card. */
@RunWith(RobolectricTestRunner.class)
public class SenderCardTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void avatarOpensSendersCard() throws Exception {
        MainActivity main = Launch.launch();
        final String text = "whose avatar " + System.currentTimeMillis();
        try (Peer li = Peer.login("l00100002")) {
            li.send("z00100001", "text/plain", text);
        }
        ChatMsgActivity chat = ChatScreens.openChat(main, "l00100002");
        ListView list = (ListView) chat.findViewById(R.id.chat_lv_msg);
        // Waits until the last message equals this unique text, so the row at getCount() - 1 is
        // that message.
        MsgAdapter messages = ChatScreens.awaitLast(chat, text::equals);
        messages.getView(messages.getCount() - 1, null, list).findViewById(R.id.iv_head).performClick();
        Intent card = shadowOf(chat).getNextStartedActivity();
        assertEquals(VcardActivity.class.getName(), card.getComponent().getClassName());
        // Unlike the business card, the account comes here as a plain string extra named
        // w3account, not inside a map.
        assertEquals("l00100002", card.getStringExtra("w3account"));
    }
}
