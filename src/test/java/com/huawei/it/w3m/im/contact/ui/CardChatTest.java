/*
 * Opens Li Si's card, taps send message, and checks the started chat: ChatMsgActivity with chatId
 * l00100002 and createNewChatId set. It also checks that the card is finishing and that a
 * conversation row for that id is already stored.
 */
package com.huawei.it.w3m.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.ui.ChatMsgActivity;

/** "send message" on a card opens the one-to-one chat with that person and closes the card. */
@RunWith(RobolectricTestRunner.class)
public class CardChatTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void sendMessageOpensTheChat() throws Exception {
        Launch.launch();
        VcardActivity card = Cards.open("w3account", "l00100002", "Li Si 00100002");
        card.findViewById(R.id.w3s_details_send_message).performClick();
        Intent chat = shadowOf(card).getNextStartedActivity();
        assertEquals(ChatMsgActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("l00100002", chat.getStringExtra("chatId"));
        // getBooleanExtra defaults to false here, so the assertion also fails when the extra is
        // missing.
        assertTrue(chat.getBooleanExtra("createNewChatId", false));
        assertTrue(card.isFinishing());
        // The conversation must already be in the database when the chat starts, under the same id
        // as chatId.
        assertNotNull(ConversationDbHelper.getInstance().queryConversationInfoByConversationId("l00100002"));
    }
}
