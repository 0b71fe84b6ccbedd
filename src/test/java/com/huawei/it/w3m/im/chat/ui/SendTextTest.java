/*
 * Drives the chat screen under Robolectric from typing to delivery, with the message database as
 * the state read between steps. It seeds a stale outgoing text still marked SENDING and checks
 * that opening the chat marks it FAIL. It then checks that whitespace-only input saves nothing,
 * and that a typed text is stored as SENDING and reaches a logged-in peer under the same stanza
 * id. That text must then turn SUCCEED and show in the list. Last, a text sent while every network
 * reports disconnected must end as FAIL. The peer logs in before Send is tapped so that it is
 * online to receive.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.packet.Message;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;

/** The user types a text and taps Send; it reaches the other person and is marked sent. */
@RunWith(RobolectricTestRunner.class)
public class SendTextTest {

    /**
     * Runs once before the test, so the shared services are up before any screen opens.
     */
    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void typedTextReachesThePeer() throws Exception {
        // The timestamp goes into every id and text so that lookups by content match only this
        // run's rows, not rows left by earlier runs.
        long now = System.currentTimeMillis();
        // a message left SENDING by an earlier run of the app
        MsgEntity stale = new MsgEntity();
        stale.packetId = "stale" + now;
        stale.conversationId = "l00100002";
        stale.conversationType = "SINGLE";
        stale.msgType = MessageType.TEXT_PLAIN.getValue();
        stale.msgSender = "z00100001";
        stale.msgContent = "stale " + now;
        stale.msgSendState = "SENDING";
        // Dated a minute before now, so the row predates the chat being opened.
        stale.msgSendTime = String.valueOf(now - 60000);
        MsgDbHelper.getInstance().save(stale);

        final ChatMsgActivity chat = ChatScreen.openChatWith("l00100002", "hello " + now);
        // Opening the chat must already have turned the stale SENDING row into FAIL; this is
        // checked before any input.
        assertEquals("FAIL", MsgDbHelper.getInstance().queryMsgByPacketId(stale.packetId).msgSendState);
        EditText input = (EditText) chat.findViewById(R.id.et_content);
        View send = chat.findViewById(R.id.btn_send);

        // Three spaces count as empty: Send is hidden and the more button shows instead.
        input.setText("   ");
        assertEquals(View.GONE, send.getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ib_more).getVisibility());
        // Touching the hidden button must not store a message, so no row with empty content may
        // exist for the chat.
        ChatScreen.touch(send);
        assertNull(MsgDbHelper.getInstance().getMsgByContentAndChatId("", "l00100002"));

        final String text = "reply " + now;
        input.setText(text);
        assertEquals(View.VISIBLE, send.getVisibility());
        // Try-with-resources logs the peer out at the end of the block, even when an assertion
        // throws.
        try (final Peer peer = Peer.login("l00100002")) {
            ChatScreen.touch(send);
            // A successful send clears the input field.
            assertEquals("", input.getText().toString());
            final MsgEntity saved = MsgDbHelper.getInstance().getMsgByContentAndChatId(text, "l00100002");
            // Read straight after the tap, before delivery, the row is still SENDING.
            assertEquals("SENDING", saved.msgSendState);
            // Polls until both the peer holds the text and the row has turned SUCCEED, since
            // delivery and the state change happen asynchronously.
            ChatScreen.await(new Callable<Boolean>() {
                public Boolean call() {
                    return peer.find(text) != null
                            && "SUCCEED".equals(MsgDbHelper.getInstance().queryMsgByPacketId(saved.packetId).msgSendState);
                }
            });
            Message got = peer.find(text);
            // The stored packet id is the XMPP stanza id, which ties the database row to the
            // message on the wire.
            assertEquals(saved.packetId, got.getStanzaId());
            assertEquals("text/plain", Peer.type(got));
            // Gives the message list time to refresh before its views are searched.
            Services.idle(200);
            assertNotNull(ChatScreen.find(chat.findViewById(R.id.chat_lv_msg), text));

            // sent while the phone has no network: it may arrive, but it counts as failed
            ConnectivityManager cm = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Both mobile and Wi-Fi are shadowed as DISCONNECTED, so neither network type appears
            // available to the app.
            for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
                shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        type, 0, true, NetworkInfo.State.DISCONNECTED));
            }
            final String offline = "offline " + now;
            input.setText(offline);
            ChatScreen.touch(send);
            final MsgEntity failed = MsgDbHelper.getInstance().getMsgByContentAndChatId(offline, "l00100002");
            // Waits only for the row to leave SENDING, so a wrong final state fails the assertion
            // below instead of timing out.
            ChatScreen.await(new Callable<Boolean>() {
                public Boolean call() {
                    return !"SENDING".equals(MsgDbHelper.getInstance().queryMsgByPacketId(failed.packetId).msgSendState);
                }
            });
            assertEquals("FAIL", MsgDbHelper.getInstance().queryMsgByPacketId(failed.packetId).msgSendState);
        }
    }
}
