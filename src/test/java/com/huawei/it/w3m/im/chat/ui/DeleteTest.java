/*
 * Checks Delete from the long-press menu in two kinds of chat. In a one-to-one chat, a sent
 * message leaves the list and the message table, and the conversation preview falls back to the
 * earlier message. Deleting the last message removes the conversation row. In a group room created
 * by another user, the deleted message leaves the list but stays in the table with its soft-delete
 * flag set to 1. The delete helper chains long-press, choose and a short idle, which each check
 * relies on.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.ChatScreens;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.xmpp.action.XmppRoomChatAction;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;

/** Long-press, Delete: one-to-one messages go, group messages are hidden; the chat preview follows. */
@RunWith(RobolectricTestRunner.class)
public class DeleteTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    /**
     * Long-presses the message, picks Delete and idles 200 ms, so the list and the tables have
     * updated before the caller asserts.
     */
    private static void delete(ChatMsgActivity chat, String text) throws Exception {
        ChatScreen.longPress(chat, text);
        ChatScreen.choose(chat.getString(R.string.delete));
        Services.idle(200);
    }

    @Test
    public void messagesAreDeleted() throws Exception {
        final long now = System.currentTimeMillis();
        final String group = "group says " + now;
        // Runs as the other user: it creates a room with the current user, names it and sends one
        // text. The room therefore exists on the server before the current user opens it.
        final String roomId = Services.asUser("l00100002", new Callable<String>() {
            public String call() throws Exception {
                String id = XmppRoomChatAction.getInstance().createRoom(Arrays.asList("z00100001"));
                XmppRoomChatAction.getInstance().renameRoom(id, "Delete room " + now);
                XmppRoomChatAction.getInstance().sendMessage(id, null, "r" + now, group, MessageType.TEXT_PLAIN, "", "");
                return id;
            }
        });
        final String hello = "hello " + now;
        final ChatMsgActivity chat = ChatScreen.openChatWith("l00100002", hello);
        final String mine = "mine " + now;
        ((EditText) chat.findViewById(R.id.et_content)).setText(mine);
        ChatScreen.touch(chat.findViewById(R.id.btn_send));
        // Waits for the send state SUCCEED, so the preview check below sees the sent message as
        // the latest one.
        ChatScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return "SUCCEED".equals(MsgDbHelper.getInstance().getMsgByContentAndChatId(mine, "l00100002").msgSendState);
            }
        });
        assertTrue(ConversationDbHelper.getInstance().queryConversationInfoByConversationId("l00100002")
                .conversationContent.contains(mine));

        delete(chat, mine);
        assertNull(ChatScreen.message(chat, mine));
        assertNull(MsgDbHelper.getInstance().getMsgByContentAndChatId(mine, "l00100002"));
        // After the newer message is deleted, the preview shows the earlier one.
        assertTrue(ConversationDbHelper.getInstance().queryConversationInfoByConversationId("l00100002")
                .conversationContent.contains(hello));
        delete(chat, hello);
        // With no message left, the conversation row itself is gone and the query returns null.
        assertNull(ConversationDbHelper.getInstance().queryConversationInfoByConversationId("l00100002"));

        // in a group the message stays stored, marked deleted
        chat.finish();
        // The room reaches the main screen only after the server pushes it, hence the 30-second
        // wait on the main screen's description.
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                return ChatScreen.main.describe().contains("Delete room " + now);
            }
        });
        ChatMsgActivity room = ChatScreens.openChat(ChatScreen.main, roomId);
        ChatScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return ChatScreen.message(room, group) != null;
            }
        });
        delete(room, group);
        assertNull(ChatScreen.message(room, group));
        MsgEntity hidden = MsgDbHelper.getInstance().getMsgByContentAndChatId(group, roomId);
        assertNotNull(hidden);
        // softDelete 1 marks the group message hidden while its row stays stored.
        assertEquals(1, hidden.softDelete.intValue());
    }
}
