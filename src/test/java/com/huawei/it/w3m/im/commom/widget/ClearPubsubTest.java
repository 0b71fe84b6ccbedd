/*
 * Pushes a timestamped news item to the followed number HX0002 and waits until its conversation
 * and message are both stored. It then opens the chat by the number's name and confirms the item
 * is shown. Next it uses the details page's menu to clear the number. The toast and the deleted
 * conversation are checked right away, while the still-open chat's reload is polled.
 */
package com.huawei.it.w3m.im.commom.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.subscription.ui.PublicNoChatListActivity;
import com.huawei.it.w3m.im.subscription.ui.W3PubSubDetailsActivity;

import huawei.w3.MainActivity;

/**
 * A news item pushed to a followed number shows in its chat; the details menu's "clear" removes the
 * number's messages and conversation, and the open chat reloads empty.
 */
@RunWith(RobolectricTestRunner.class)
public class ClearPubsubTest {

    @Test
    public void clearEmptiesTheOpenChat() throws Exception {
        // Following HX0002 first is what lets its pushed items be stored and its chat be opened
        // from the list.
        MainActivity main = Pubsubs.launchFollowing("HX0002");
        final String news = "Clear test " + System.currentTimeMillis();
        Pubsubs.push("HX0002", "{\"MsgType\":\"text\",\"Content\":\"" + news + "\"}");
        // The conversation row is needed to open the chat by name, and the message to check its
        // content, so both are polled.
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return ConversationDbHelper.getInstance().queryConversationInfoByConversationId("HX0002") != null
                        && !MsgDbHelper.getInstance().findAll("t_conversation_id = ? and msg_content like ?",
                                new String[] {"HX0002", "%" + news + "%"}).isEmpty();
            }
        });
        PublicNoChatListActivity chat = Pubsubs.openChat(main, "Company News");
        // The chat text doubles as the failure message, showing what was displayed instead.
        assertTrue(Pubsubs.chatText(chat), Pubsubs.chatText(chat).contains(news));

        W3PubSubDetailsActivity details = Pubsubs.openDetails(chat);
        Screen.menu(details.findViewById(R.id.w3_right_button), R.id.btn_clear);
        // Checked without waiting: the toast and the deleted conversation are expected by the time
        // the menu click returns.
        assertEquals(details.getString(R.string.chat_already_clean), ShadowToast.getTextOfLatestToast());
        assertNull(ConversationDbHelper.getInstance().queryConversationInfoByConversationId("HX0002"));
        // A final copy is needed for the anonymous Callable to read the chat.
        final PublicNoChatListActivity open = chat;
        Services.waitFor(5000, new Callable<Boolean>() {
            public Boolean call() {
                // The open chat reloads later, so its emptiness is polled for up to 5 seconds.
                return Pubsubs.chatText(open).isEmpty();
            }
        });
    }
}
