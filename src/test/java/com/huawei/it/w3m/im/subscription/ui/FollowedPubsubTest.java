package com.huawei.it.w3m.im.subscription.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Pubsubs;

import huawei.w3.MainActivity;

/** Contacts > Public accounts lists the followed numbers; a row opens its chat; an id from outside opens chat or details. */
@RunWith(RobolectricTestRunner.class)
public class FollowedPubsubTest {

    @Test
    public void followedListOpensChatOrDetails() throws Exception {
        MainActivity main = Pubsubs.launchFollowing("HX0002");
        Intent chat = Pubsubs.tapFollowed(main, "Company News");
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
