/*
 * Opens HX0002's details from its chat and shares the number twice through the same conversation
 * picker. First the share is sent as a card, confirmed in a dialog, with the message polled until
 * it reaches Li Si. Then the same pick sends the share by e-mail, and the platform's mail log is
 * read for the number's name and address. The chat with Li Si is created first so the picker has
 * that conversation to choose.
 */
package com.huawei.it.w3m.im.commom.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.huawei.it.w3m.im.Outbox;
import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.contact.ui.TransmitActivity;
import com.huawei.it.w3m.im.subscription.ui.PublicNoChatListActivity;
import com.huawei.it.w3m.im.subscription.ui.W3PubSubDetailsActivity;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;

import huawei.w3.MainActivity;

/**
 * The details menu shares the number as a card into a chat (sent there as a vcard/pubsubnode message) and
 * by e-mail to the people of a chat (the platform's mail log gets it).
 */
@RunWith(RobolectricTestRunner.class)
public class SharePubsubTest {

    @Test
    public void shareCardAndMail() throws Exception {
        // The chat with Li Si must exist before the picker opens, or pickLiSi has nothing to
        // choose.
        Pubsubs.chatFromLiSi();
        MainActivity main = Pubsubs.launchFollowing("HX0002");
        PublicNoChatListActivity chat = Pubsubs.openChat(main, "Company News");
        W3PubSubDetailsActivity details = Pubsubs.openDetails(chat);

        TransmitActivity transmit = share(details, R.id.btn_share_fired);
        // The latest dialog is the confirmation shown after picking; its positive button sends the
        // card.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
        Outbox.runChatService();
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                // The sent message is matched by its type value and by the number's id.
                return Pubsubs.sentToLiSi(MessageType.VCARD_PUBSUBNODE.getValue(), "HX0002");
            }
        });
        // The picker closes once the card is sent.
        assertTrue(transmit.isFinishing());

        share(details, R.id.btn_share_email);
        // The mail share is confirmed by a toast before the platform's mail log is read.
        Screen.waitToast(RuntimeEnvironment.getApplication().getString(R.string.pubsub_email_share_success));
        String mails = Pubsubs.platform("/platform/mails", null);
        // The mail log doubles as the failure message.
        assertTrue(mails, mails.contains("Company News") && mails.contains("li.si@w3m.local"));
    }

    /** Details menu > the share button: the conversation picker, where the chat with l00100002 is picked. */
    private static TransmitActivity share(W3PubSubDetailsActivity details, int button) throws Exception {
        Screen.menu(details.findViewById(R.id.w3_right_button), button);
        // The picker's start is read from the details activity's shadow and built by hand from
        // that intent.
        Intent open = shadowOf(details).getNextStartedActivity();
        assertEquals(TransmitActivity.class.getName(), open.getComponent().getClassName());
        TransmitActivity transmit = Robolectric.buildActivity(TransmitActivity.class, open).setup().get();
        Pubsubs.pickLiSi(transmit);
        return transmit;
    }
}
