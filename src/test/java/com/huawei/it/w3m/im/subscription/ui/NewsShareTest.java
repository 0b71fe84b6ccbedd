package com.huawei.it.w3m.im.subscription.ui;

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

import huawei.w3.MainActivity;

/**
 * The news page's menu forwards the article into a chat (sent there as a news message) and shares it by
 * e-mail with the people of a chat (the platform's mail log gets it).
 */
@RunWith(RobolectricTestRunner.class)
public class NewsShareTest {

    @Test
    public void forwardAndMailArticle() throws Exception {
        Pubsubs.chatFromLiSi();
        MainActivity main = Pubsubs.launchFollowing("HX0002");
        final String title = "Shared news " + System.currentTimeMillis();
        final NewsDetailsActivity news = Pubsubs.openNews(main, title);

        final TransmitActivity transmit = menu(news, R.string.w3s_transmit);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
        Outbox.runChatService();
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return Pubsubs.sentToLiSi(transmit.getIntent().getStringExtra("msgType"), title);
            }
        });

        menu(news, R.string.w3s_email_share);
        Screen.waitToast(RuntimeEnvironment.getApplication().getString(R.string.share_complete));
        String mails = Pubsubs.platform("/platform/mails", null);
        assertTrue(mails, mails.contains(title) && mails.contains("li.si@w3m.local"));
    }

    /** The news menu's item: the share screen it opens, where the chat with l00100002 is picked. */
    private static TransmitActivity menu(NewsDetailsActivity news, int item) throws Exception {
        news.findViewById(R.id.w3_right_button).performClick();
        NewsFavouriteTest.menuItem(news.getString(item)).performClick();
        Intent open = shadowOf(news).getNextStartedActivity();
        assertEquals(TransmitActivity.class.getName(), open.getComponent().getClassName());
        TransmitActivity transmit = Robolectric.buildActivity(TransmitActivity.class, open).setup().get();
        Pubsubs.pickLiSi(transmit);
        return transmit;
    }
}
