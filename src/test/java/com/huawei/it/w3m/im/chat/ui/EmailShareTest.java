/*
 * Checks mailing a news message to the people of a conversation. A peer sends a news payload; its
 * long-press menu offers the mail item, while a plain text's menu does not. Choosing the item
 * opens the transmit screen with the news data. Picking the recent conversation sends the mail,
 * which shows a sending toast and then a complete toast. The platform's mail list is then read to
 * check the recipient, with mail matching entries by plain substring.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.contact.ui.TransmitActivity;
import com.huawei.w3.mobile.core.system.HostSettings;

/** A service-number news in a chat is mailed to the people of a conversation. */
@RunWith(RobolectricTestRunner.class)
public class EmailShareTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    /** The mail the platform keeps whose data holds text, or null. */
    private static JSONObject mail(String text) throws Exception {
        // Reads the whole response as one string through the \\A delimiter. It returns the first
        // array entry whose JSON text contains text; with no match it returns null, which the
        // await below treats as not yet sent.
        try (InputStream in = new URL(HostSettings.get("gateway.url") + "/platform/mails").openStream()) {
            for (Object o : JSON.parseArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next())) {
                if (String.valueOf(o).contains(text)) {
                    return (JSONObject) JSON.toJSON(o);
                }
            }
        }
        return null;
    }

    @Test
    public void newsIsMailed() throws Exception {
        final long now = System.currentTimeMillis();
        final ChatMsgActivity chat = ChatScreen.openChatWith("l00100002", "mail " + now);
        String gateway = HostSettings.get("gateway.url");
        final String title = "Desk hours " + now;
        try (Peer li = Peer.login("l00100002")) {
            // The news carries one article whose title includes now, so the message can be found
            // by its title. The picture and link point at the test gateway.
            li.send("z00100001", "news/richtext", "{\"MsgType\":\"news\",\"src\":{\"srcCateId\":\"HX0001\",\"srcCateName\":\"IT\"},"
                    + "\"pubsubInfo\":{},\"Articles\":[{\"itemId\":\"N0001\",\"item\":{\"Title\":\"" + title + "\",\"Description\":\"d\","
                    + "\"PicUrl\":\"" + gateway + "/platform/image?key=N0001\",\"PicLink\":\"" + gateway + "/platform/article\"}}]}");
        }
        ChatScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return ChatScreen.message(chat, title) != null;
            }
        });
        // a plain text has no mail item, the news has
        ChatScreen.longPress(chat, "mail " + now);
        assertTrue(!ChatScreen.items().contains(chat.getString(R.string.share_email)));
        // Closes the menu so the next long-press opens its own dialog.
        ShadowDialog.getLatestDialog().onBackPressed();
        ChatScreen.longPress(chat, title);
        ChatScreen.choose(chat.getString(R.string.share_email));

        Intent open = shadowOf(chat).getNextStartedActivity();
        // Category 2 and mail type 1 are what the transmit screen gets for mailing a news, and the
        // mail data carries the news title.
        assertEquals(2, open.getIntExtra("category", 0));
        assertEquals("1", open.getStringExtra("emailMsgType"));
        assertEquals(title, JSON.parseObject(open.getStringExtra("emailMsgData")).getString("title"));
        ChatScreen.pickRecent(Robolectric.buildActivity(TransmitActivity.class, open).setup().get(), "l00100002");
        // The sending toast shows at once, before any server reply.
        assertEquals(chat.getString(R.string.pubsub_comment_sending), ShadowToast.getTextOfLatestToast());
        ChatScreen.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Both must hold: the mail exists on the platform and the last toast is the
                // complete one.
                return mail(title) != null && chat.getString(R.string.share_complete).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The mail goes to exactly one address, the one for the peer of the picked conversation.
        assertEquals("[\"li.si@w3m.local\"]", mail(title).getJSONArray("to").toJSONString());
    }
}
