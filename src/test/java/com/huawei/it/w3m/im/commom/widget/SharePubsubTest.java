package com.huawei.it.w3m.im.commom.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.contact.ui.TransmitActivity;
import com.huawei.it.w3m.im.subscription.ui.PublicNoChatListActivity;
import com.huawei.it.w3m.im.subscription.ui.W3PubSubDetailsActivity;
import com.huawei.it.w3m.im.xmpp.action.XmppUserChatAction;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;

import huawei.w3.MainActivity;

/**
 * Job 74: the details menu shares the number as a card into a chat (sent there as a vcard/pubsubnode message) and
 * by e-mail to the people of a chat (the platform's mail log gets it).
 */
@RunWith(RobolectricTestRunner.class)
public class SharePubsubTest {

    @Test
    public void shareCardAndMail() throws Exception {
        final String hello = "Share " + System.currentTimeMillis();
        Services.start();
        Services.asUser("l00100002", new Callable<Void>() {
            public Void call() throws Exception {
                XmppUserChatAction.getInstance().sendMessage("z00100001", UUID.randomUUID().toString(), hello,
                        MessageType.TEXT_PLAIN, "", "");
                return null;
            }
        });
        MainActivity main = Pubsubs.launchFollowing("HX0002");
        Pubsubs.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return ConversationDbHelper.getInstance().queryConversationInfoByConversationId("l00100002") != null;
            }
        });
        PublicNoChatListActivity chat = Pubsubs.openChat(main, "Company News");
        chat.findViewById(R.id.w3_right_button).performClick();
        W3PubSubDetailsActivity details = Robolectric.buildActivity(W3PubSubDetailsActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();

        TransmitActivity transmit = share(details, R.id.btn_share_fired);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
        Pubsubs.runChatService();
        Pubsubs.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                for (MsgEntity m : MsgDbHelper.getInstance().findAll("t_conversation_id = ?", new String[] {"l00100002"})) {
                    if (MessageType.VCARD_PUBSUBNODE.getValue().equals(m.msgType) && m.msgContent.contains("HX0002")
                            && "SUCCEED".equals(m.msgSendState)) {
                        return true;
                    }
                }
                return false;
            }
        });
        assertTrue(transmit.isFinishing());

        share(details, R.id.btn_share_email);
        Pubsubs.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return RuntimeEnvironment.getApplication().getString(R.string.pubsub_email_share_success)
                        .equals(ShadowToast.getTextOfLatestToast());
            }
        });
        String mails = Pubsubs.platform("/platform/mails", null);
        assertTrue(mails, mails.contains("Company News") && mails.contains("li.si@w3m.local"));
    }

    /** Details menu > the share button: the conversation picker, where the chat with l00100002 is picked. */
    private static TransmitActivity share(W3PubSubDetailsActivity details, int button) throws Exception {
        details.findViewById(R.id.w3_right_button).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button)
                .performClick();
        Intent open = shadowOf(details).getNextStartedActivity();
        assertEquals(TransmitActivity.class.getName(), open.getComponent().getClassName());
        TransmitActivity transmit = Robolectric.buildActivity(TransmitActivity.class, open).setup().get();
        final ListView chats = (ListView) transmit.findViewById(R.id.w3s_listview);
        Pubsubs.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return chats.getAdapter() != null && position(chats) >= 0;
            }
        });
        int at = position(chats);
        chats.performItemClick(null, at, at);
        return transmit;
    }

    private static int position(ListView chats) {
        for (int i = 0; i < chats.getAdapter().getCount(); i++) {
            Object item = chats.getAdapter().getItem(i);
            if (item instanceof com.huawei.it.w3m.im.chat.entity.ConversationEntity
                    && "l00100002".equals(((com.huawei.it.w3m.im.chat.entity.ConversationEntity) item).conversationId)) {
                return i;
            }
        }
        return -1;
    }
}
