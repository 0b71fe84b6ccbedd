package com.huawei.it.w3m.im.subscription.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;

import huawei.w3.MainActivity;

/** Job 68: Contacts > Public accounts lists the followed numbers; a row opens its chat; an id from outside opens chat or details. */
@RunWith(RobolectricTestRunner.class)
public class FollowedPubsubTest {

    @Test
    public void followedListOpensChatOrDetails() throws Exception {
        MainActivity main = Pubsubs.launchFollowing("HX0002");
        main.select(1);
        main.getTab(1).getView().findViewById(R.id.pubsubLayout).performClick();
        PubsubActivity list = Robolectric.buildActivity(PubsubActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = (ListView) list.findViewById(R.id.pubsubListView);
        int news = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            TextView name = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.w3s_pubsub_name);
            if ("Company News".equals(name.getText().toString())) {
                news = i;
            }
        }
        assertTrue("Company News is not listed", news >= 0);
        rows.performItemClick(null, news, news);
        Intent chat = shadowOf(list).getNextStartedActivity();
        assertEquals(PublicNoChatListActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("HX0002", chat.getStringExtra("chatId"));
        assertEquals("follow_list_pubsub_chat", chat.getStringExtra("into_pub_chat_param_tag"));

        // from outside (the desktop shortcut's id): a followed number opens its chat, an unknown one its details
        assertEquals(PublicNoChatListActivity.class.getName(), external("HX0002").getComponent().getClassName());
        Intent details = external("HX0004");
        assertEquals(W3PubSubDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("HX0004", details.getStringExtra("PUBSUB_NODE_ID"));
    }

    private static Intent external(String pubsubId) {
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("pubsubId", pubsubId);
        PubsubActivity activity = Robolectric.buildActivity(PubsubActivity.class,
                new Intent().putExtra("w3_bundle_args", args)).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }
}
