/*
 * Sends three business/common messages from account l00100002 to z00100001 and then checks the
 * screens each one produces. The first is a titled card with an activity URI, the second an
 * untitled card with an empty URI, and the third a body that is not JSON. The tap and index
 * helpers find a message by a substring of its stored content and build its row straight from the
 * adapter. Clicks therefore go through real row views without scrolling the list.
 */
package com.huawei.it.w3m.im.chat.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.huawei.it.w3m.im.ChatScreens;
import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.chat.adapter.MsgAdapter;
import com.huawei.it.w3m.im.chat.ui.ChatMsgActivity;
import com.huawei.it.w3m.im.contact.ui.VcardActivity;

import huawei.w3.MainActivity;

/** A business card opens its uriAndroid; a card that is not JSON opens nothing and previews as an error. */
@RunWith(RobolectricTestRunner.class)
public class BusinessCardTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void cardOpensItsResource() throws Exception {
        MainActivity main = Launch.launch();
        String title = "Expense " + System.currentTimeMillis();
        final String broken = "not json " + System.currentTimeMillis();
        String untitled = "Untitled " + System.currentTimeMillis();
        try (Peer li = Peer.login("l00100002")) {
            li.send("z00100001", "business/common", "{\"title\":\"" + title + "\",\"summary\":\"Approved\",\"uriAndroid\":"
                    + "\"activity://" + main.getPackageName() + "/VcardActivity?w3account=w00100003\"}");
            li.send("z00100001", "business/common", "{\"summary\":\"" + untitled + "\",\"uriAndroid\":\"\"}");
            // The broken body is sent last, so it is the message that the later awaitLast waits
            // for.
            li.send("z00100001", "business/common", broken);
        }
        final ChatMsgActivity chat = ChatScreens.openChat(main, "l00100002");
        ListView list = (ListView) chat.findViewById(R.id.chat_lv_msg);
        MsgAdapter messages = ChatScreens.awaitLast(chat, broken::equals);
        // The non-JSON card previews as the business error string somewhere on the screen.
        ChatScreens.shows(main, main.getString(R.string.business_error_content));

        tap(list, messages, title);
        // getNextStartedActivity removes the intent it returns, so the null check after the broken
        // tap sees only starts caused by that tap.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VcardActivity.class.getName(), opened.getComponent().getClassName());
        // The w3account query parameter of the card URI arrives as an entry of the map stored
        // under w3_bundle_args.
        assertEquals("w00100003", ((Map<?, ?>) opened.getSerializableExtra("w3_bundle_args")).get("w3account"));
        tap(list, messages, broken);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // a row that showed a card without a title shows the next card's title
        View recycled = messages.getView(index(messages, untitled), null, list);
        assertEquals(View.GONE, recycled.findViewById(R.id.tv_title_first).getVisibility());
        View again = messages.getView(index(messages, title), recycled, list);
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_title_first).getVisibility());
    }

    /** Taps the card of the message whose content holds the text. */
    private static void tap(ListView list, MsgAdapter messages, String text) {
        messages.getView(index(messages, text), null, list).findViewById(R.id.rl_pubsub).performClick();
    }

    private static int index(MsgAdapter messages, String text) {
        for (int i = 0; i < messages.getCount(); i++) {
            if (messages.getItem(i).msgContent.contains(text)) {
                return i;
            }
        }
        // Fails the test instead of returning a negative index when no message content holds the
        // text.
        throw new AssertionError(text + " not shown");
    }
}
