/*
 * Drives the details flow from outside: PubsubActivity is started with HX1704 under pubsubId in
 * its w3_bundle_args map, and the activity it starts next is built as the details page. The test
 * then checks the page's fields and button before and after Follow. It checks the follow in the
 * local PubsubDBHelper record and in the platform's findSaved answer. Last, it checks the intent
 * the second click of the same button starts.
 */
package com.huawei.it.w3m.im.subscription.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;

/**
 * The details page of a number not followed (opened by its id from outside) fetches and shows its details;
 * Follow follows it, and then "Send message" opens its chat.
 */
@RunWith(RobolectricTestRunner.class)
public class PubsubDetailsTest {

    @Test
    public void detailsFollowThenChat() throws Exception {
        // Only HX0001 is followed at the start, so the check that the action button first reads as
        // Follow depends on HX1704 not being followed yet.
        Pubsubs.launchFollowing("HX0001");
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("pubsubId", "HX1704");
        PubsubActivity outside = Robolectric.buildActivity(PubsubActivity.class,
                new Intent().putExtra("w3_bundle_args", args)).setup().get();
        // The details page is built from the intent PubsubActivity started, so the id reaches it
        // through that intent and not from the test.
        final W3PubSubDetailsActivity details = Robolectric.buildActivity(W3PubSubDetailsActivity.class,
                shadowOf(outside).getNextStartedActivity()).setup().get();
        final TextView name = (TextView) details.findViewById(R.id.pubsub_details_name);
        // The name appears only once the details have been fetched, so the test polls for it as
        // the condition instead of reading it once.
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return "Health Center".equals(name.getText().toString());
            }
        });
        assertEquals("Check-ups and clinic appointments",
                ((TextView) details.findViewById(R.id.pubsub_details_description)).getText().toString());
        final Button action = (Button) details.findViewById(R.id.pubsub_details_action);
        assertEquals(details.getString(R.string.w3s_attention), action.getText().toString());
        // While the number is not followed, the title bar's right button stays GONE; after
        // following it must turn VISIBLE.
        assertEquals(View.GONE, details.findViewById(R.id.w3_right_button).getVisibility());

        // The first click follows; success is checked by the w3s_attention_succ toast, by
        // isSubscribed on the local record and by HX1704 appearing in the platform's saved list.
        action.performClick();
        Screen.waitToast(details.getString(R.string.w3s_attention_succ));
        assertTrue(PubsubDBHelper.getInstance().findById("HX1704").isSubscribed);
        assertTrue(Pubsubs.platform("/m/Service/MEAPRESTServlet?service=hxplatform&services/customer/clientServiceNoService/findSaved",
                "{}").contains("HX1704"));
        // The same button now reads Send message, so the second click on it opens the chat instead
        // of following again.
        assertEquals(details.getString(R.string.pubsub_details_send_message), action.getText().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.w3_right_button).getVisibility());

        action.performClick();
        // The chat intent must carry the number's id as chatId and the tag pubsub_Detail_chat, and
        // the details page must finish itself once it has started the chat.
        Intent chat = shadowOf(details).getNextStartedActivity();
        assertEquals(PublicNoChatListActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("HX1704", chat.getStringExtra("chatId"));
        assertEquals("pubsub_Detail_chat", chat.getStringExtra("into_pub_chat_param_tag"));
        assertTrue(details.isFinishing());
    }
}
