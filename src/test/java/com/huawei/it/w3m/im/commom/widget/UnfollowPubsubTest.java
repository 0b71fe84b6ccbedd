package com.huawei.it.w3m.im.commom.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.ui.PublicNoChatListActivity;
import com.huawei.it.w3m.im.subscription.ui.W3PubSubDetailsActivity;

import huawei.w3.MainActivity;

/**
 * Job 72: in a followed number's chat, the details button, then the menu's "unfollow", unfollows it on the platform,
 * drops it locally, and closes the details page and the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class UnfollowPubsubTest {

    @Test
    public void unfollowFromDetailsMenu() throws Exception {
        MainActivity main = Pubsubs.launchFollowing("HX1703");
        final PublicNoChatListActivity chat = Pubsubs.openChat(main, "Sports Club");
        chat.findViewById(R.id.w3_right_button).performClick();
        final W3PubSubDetailsActivity details = Robolectric.buildActivity(W3PubSubDetailsActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        details.findViewById(R.id.w3_right_button).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_unfollow).performClick();
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return details.getString(R.string.request_server_unsub_sucess).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(Pubsubs.platform("/m/Service/MEAPRESTServlet?service=hxplatform&services/customer/clientServiceNoService/findSaved",
                "{}").contains("HX1703"));
        assertFalse(PubsubDBHelper.getInstance().findById("HX1703").isSubscribed);
        assertTrue(details.isFinishing());
        Services.waitFor(5000, new Callable<Boolean>() {
            public Boolean call() {
                return chat.isFinishing();
            }
        });
    }
}
