/*
 * Checks forwarding from the long-press menu to a recent conversation. A forwarded text has no
 * note field and arrives at the other account. A picture file sent by a peer is forwarded with a
 * note, and the target receives both the note and a file/image message with the same document id.
 * pick opens the transmit screen from the captured intent and returns its confirm dialog. One
 * account sends a message first so its conversation is in the recent list.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.packet.Message;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.alibaba.fastjson.JSON;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.contact.ui.TransmitActivity;
import com.huawei.it.w3m.im.xmpp.action.XmppUserChatAction;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;

/** Long-press, Forward, pick a recent conversation: the message (and a note) goes there. */
@RunWith(RobolectricTestRunner.class)
public class ForwardTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    /** The forward screen opened by the menu, where the user picks the recent conversation with account. */
    private static Dialog pick(Intent open, String account) throws Exception {
        // Category 1 marks the intent as a forward. The transmit screen is built from it, the
        // conversation is picked, and the confirm dialog that picking shows is returned.
        assertEquals(1, open.getIntExtra("category", 0));
        ChatScreen.pickRecent(Robolectric.buildActivity(TransmitActivity.class, open).setup().get(), account);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void messagesAreForwarded() throws Exception {
        final long now = System.currentTimeMillis();
        // Sending as the other account first creates a conversation with it, so it can be picked
        // among the recent ones.
        Services.asUser("w00100003", new Callable<Void>() {
            public Void call() throws Exception {
                XmppUserChatAction.getInstance().sendMessage("z00100001", null, "wang " + now, MessageType.TEXT_PLAIN, "", "");
                return null;
            }
        });
        final ChatMsgActivity chat = ChatScreen.openChatWith("l00100002", "forward me " + now);
        // Both peers stay logged in for the whole test: li sends the picture and wang receives the
        // forwards.
        try (Peer li = Peer.login("l00100002"); final Peer wang = Peer.login("w00100003")) {
            // The picture message is only a document reference, and its docId includes now so the
            // forwarded copy can be found.
            li.send("z00100001", "file/image", "{\"srcPlatform\":\"edm\",\"docId\":\"DOC" + now + "\"}");

            ChatScreen.longPress(chat, "forward me " + now);
            ChatScreen.choose(chat.getString(R.string.w3s_transmit));
            Dialog confirm = pick(shadowOf(chat).getNextStartedActivity(), "w00100003");
            assertEquals(View.GONE, confirm.findViewById(R.id.addtion_wrods).getVisibility()); // no note with a text
            ChatScreen.confirm();
            // The complete toast shows as soon as the confirm is tapped, before the target's
            // receipt is awaited.
            assertEquals(chat.getString(R.string.share_complete), ShadowToast.getTextOfLatestToast());
            ChatScreen.await(new Callable<Boolean>() {
                public Boolean call() {
                    return wang.find("forward me " + now) != null;
                }
            });

            // the picture, with a note
            ChatScreen.await(new Callable<Boolean>() {
                public Boolean call() {
                    // Waiting for four rows makes sure the picture, sent after the text, is in the
                    // list.
                    return ((ListView) chat.findViewById(R.id.chat_lv_msg)).getAdapter().getCount() >= 4;
                }
            });
            ListView list = (ListView) chat.findViewById(R.id.chat_lv_msg);
            // Scrolling to the end and idling lays out the newest rows, since getChildAt reaches
            // only visible children.
            list.setSelection(list.getCount() - 1);
            Services.idle(100);
            list.getChildAt(list.getChildCount() - 2).findViewById(R.id.img_content).performLongClick(); // above the footer
            ChatScreen.choose(chat.getString(R.string.w3s_transmit));
            Intent open = shadowOf(chat).getNextStartedActivity();
            // For a file message, the document id is passed in option.
            assertEquals("DOC" + now, open.getStringExtra("option"));
            EditText note = (EditText) pick(open, "w00100003").findViewById(R.id.addtion_wrods);
            assertEquals(View.VISIBLE, note.getVisibility());
            note.setText("look " + now);
            ChatScreen.confirm();
            ChatScreen.await(new Callable<Boolean>() {
                public Boolean call() {
                    // The note travels as a separate message from the picture, so both are
                    // awaited.
                    return wang.find("look " + now) != null && wang.find("DOC" + now) != null;
                }
            });
            Message picture = wang.find("DOC" + now);
            assertEquals("file/image", Peer.type(picture));
            assertEquals("DOC" + now, JSON.parseObject(picture.getBody()).getString("docId"));
            assertNotNull(wang.find("look " + now));
        }
    }
}
