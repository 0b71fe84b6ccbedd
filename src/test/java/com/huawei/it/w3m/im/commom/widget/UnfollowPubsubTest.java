/*
 * Opens Sports Club's chat, then its details, and unfollows through the details menu. It waits for
 * the success toast, then checks the platform's saved list no longer holds HX1703. The local row
 * is kept but marked unsubscribed. The details page is finishing at once, while the chat's close
 * is polled.
 */
package com.huawei.it.w3m.im.commom.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.ui.PublicNoChatListActivity;
import com.huawei.it.w3m.im.subscription.ui.W3PubSubDetailsActivity;

import huawei.w3.MainActivity;

/**
 * In a followed number's chat, the details button, then the menu's "unfollow", unfollows it on the platform,
 * drops it locally, and closes the details page and the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class UnfollowPubsubTest {

    @Test
    public void unfollowFromDetailsMenu() throws Exception {
        // HX1703 is followed first so the unfollow has something to undo on both the platform and
        // the device.
        MainActivity main = Pubsubs.launchFollowing("HX1703");
        final PublicNoChatListActivity chat = Pubsubs.openChat(main, "Sports Club");
        final W3PubSubDetailsActivity details = Pubsubs.openDetails(chat);
        Screen.menu(details.findViewById(R.id.w3_right_button), R.id.btn_unfollow);
        Screen.waitToast(details.getString(R.string.request_server_unsub_sucess));
        // The platform's saved-number list is queried directly to confirm the unfollow reached the
        // server.
        assertFalse(Pubsubs.platform("/m/Service/MEAPRESTServlet?service=hxplatform&services/customer/clientServiceNoService/findSaved",
                "{}").contains("HX1703"));
        // The local row is kept with isSubscribed false rather than deleted, since findById still
        // returns it.
        assertFalse(PubsubDBHelper.getInstance().findById("HX1703").isSubscribed);
        assertTrue(details.isFinishing());
        // The chat closes after the details page, so it is polled instead of asserted at once.
        Services.waitFor(5000, new Callable<Boolean>() {
            public Boolean call() {
                return chat.isFinishing();
            }
        });
    }
}
