/*
 * Robolectric test in which a second logged-in peer sends five items into a chat: a user card, a
 * hotline card, a service-number card, a rich news and a news picture. The chat screen opens with
 * l00100002 before the peer sends, and the peer session closes before any tap. The helper opened
 * then taps each item by its text and returns the screen the chat starts, whose class and extras
 * are checked. Every title carries the current time, so entries from earlier runs never match.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.contact.ui.HotlineDetailsActivity;
import com.huawei.it.w3m.im.contact.ui.VcardActivity;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.ui.ImageURLViewActivity;
import com.huawei.it.w3m.im.subscription.ui.NewsDetailsActivity;
import com.huawei.it.w3m.im.subscription.ui.W3PubSubDetailsActivity;
import com.huawei.w3.mobile.core.system.HostSettings;

/** Received cards and service-number messages open their screens. */
@RunWith(RobolectricTestRunner.class)
public class OpenCardsTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    /**
     * Waits until a message with the text is on screen, taps it, waits until a started activity is
     * queued, then takes it off the queue.
     */
    private static Intent opened(final ChatMsgActivity chat, final String text) throws Exception {
        ChatScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return ChatScreen.message(chat, text) != null;
            }
        });
        ChatScreen.tap(chat, text);
        ChatScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(chat).peekNextStartedActivity() != null;
            }
        });
        // Unlike the peek on the line above, this removes the intent, so the next call of opened
        // sees only the screen its own tap starts.
        return shadowOf(chat).getNextStartedActivity();
    }

    @Test
    public void receivedCardsOpen() throws Exception {
        long now = System.currentTimeMillis();
        String gateway = HostSettings.get("gateway.url");
        ChatMsgActivity chat = ChatScreen.openChatWith("l00100002", "cards for you " + now);
        try (Peer li = Peer.login("l00100002")) {
            // The cn and en fields are JSON strings inside the JSON body, hence the double
            // escaping; the English name holds the stamp and is the text tapped later.
            li.send("z00100001", "vcard/user", "{\"account\":\"w00100003\",\"gender\":1,\"cn\":\"{\\\"name\\\":\\\"王五\\\"}\","
                    + "\"en\":\"{\\\"name\\\":\\\"Wang Wu " + now + "\\\",\\\"department\\\":\\\"IT\\\"}\"}");
            li.send("z00100001", "vcard/hotline", "{\"hotlineId\":\"HL0001\",\"hotlineName\":\"IT Desk " + now
                    + "\",\"hotlineDescription\":\"Computers\"}");
            li.send("z00100001", "vcard/pubsubnode", "{\"nodeId\":\"HX0001\",\"nodeName\":\"IT Service " + now
                    + "\",\"description\":\"Service desk\"}");
            // The article's PicLink is the URL the news screen must receive as "url" further down.
            li.send("z00100001", "news/richtext", "{\"MsgType\":\"news\",\"src\":{\"srcCateId\":\"HX0001\"},\"pubsubInfo\":{},"
                    + "\"Articles\":[{\"itemId\":\"N0001\",\"item\":{\"Title\":\"Desk hours " + now + "\",\"PicUrl\":\"" + gateway
                    + "/platform/image?key=N0001\",\"PicLink\":\"" + gateway + "/platform/article?nodeId=HX0001&messageDataId=N0001\","
                    + "\"isComment\":\"1\"}}]}");
            li.send("z00100001", "news/image", "{\"MsgType\":\"image\",\"PicUrl\":\"" + gateway + "/platform/image?key=P" + now + "\"}");
        }

        Intent vcard = opened(chat, "Wang Wu " + now);
        assertEquals(VcardActivity.class.getName(), vcard.getComponent().getClassName());
        assertEquals("w00100003", vcard.getStringExtra("w3account"));

        Intent hotline = opened(chat, "IT Desk " + now);
        assertEquals(HotlineDetailsActivity.class.getName(), hotline.getComponent().getClassName());
        assertEquals("HL0001", hotline.getStringExtra("serviceCallId"));

        Intent node = opened(chat, "IT Service " + now);
        assertEquals(W3PubSubDetailsActivity.class.getName(), node.getComponent().getClassName());
        assertEquals("HX0001", ((PubsubEntity) node.getSerializableExtra("PUBSUB_OBJECT_VALUE")).pubsubId);
        // The details screen shows "IT Service" without the stamp, so the name it displays is not
        // the card's nodeName as sent.
        W3PubSubDetailsActivity details = Robolectric.buildActivity(W3PubSubDetailsActivity.class, node).setup().get();
        assertEquals("IT Service", ((TextView) details.findViewById(R.id.pubsub_details_name)).getText().toString());

        Intent news = opened(chat, "Desk hours " + now);
        assertEquals(NewsDetailsActivity.class.getName(), news.getComponent().getClassName());
        assertEquals(gateway + "/platform/article?nodeId=HX0001&messageDataId=N0001", news.getStringExtra("url"));

        // the picture of a service number, the newest message
        ListView list = (ListView) chat.findViewById(R.id.chat_lv_msg);
        // The picture is the newest message, so the list is scrolled to its end and given 100 ms
        // to lay out before its rows are read.
        list.setSelection(list.getCount() - 1);
        Services.idle(100);
        // The last child is the footer, so the row just before it holds the picture.
        list.getChildAt(list.getChildCount() - 2).findViewById(R.id.image_area_view).performClick(); // above the footer
        Intent image = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageURLViewActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(gateway + "/platform/image?key=P" + now, image.getStringExtra("PUBSUB_DETAIL_IMAGE_URL"));
    }
}
