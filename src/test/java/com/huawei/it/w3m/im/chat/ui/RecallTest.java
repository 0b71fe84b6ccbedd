/*
 * Robolectric test of recalling a service-number news. A news pushed under HX0002 is opened from
 * the service number's chat, and the article screen has the page-finished callback fired by hand
 * so its bottom bar shows. A recall push for the same item id then turns the stored message into a
 * recall notice and sends a recall broadcast. After that, a like in the article still open is
 * refused with a toast.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.subscription.ui.NewsDetailsActivity;
import com.huawei.it.w3m.im.subscription.ui.PublicNoChatListActivity;
import com.huawei.w3.mobile.core.system.HostSettings;

import huawei.w3.MainActivity;

/** A service number recalls a news: the message becomes a recall notice, and the open article refuses a like. */
@RunWith(RobolectricTestRunner.class)
public class RecallTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    /**
     * Depth-first search for the first WebView in a view tree; a view that is neither a WebView
     * nor a ViewGroup gives null.
     */
    private static WebView webView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void recalledNewsBecomesANotice() throws Exception {
        final long now = System.currentTimeMillis();
        final String title = "Recalled news " + now;
        final MainActivity main = Launch.launch();
        // The message id and the article's itemId are both "R" plus the stamp; the same id is
        // checked in the article intent and targeted by the recall.
        Pubsubs.push("HX0002", "{\"id\":\"R" + now + "\",\"MsgType\":\"news\",\"Articles\":[{\"itemId\":\"R" + now + "\",\"item\":{\"Title\":\""
                + title + "\",\"Description\":\"d\",\"PicUrl\":\"" + HostSettings.get("gateway.url") + "/platform/image?key=R\","
                + "\"PicLink\":\"" + HostSettings.get("gateway.url") + "/platform/article?nodeId=HX0002&messageDataId=R" + now + "\"}}]}");
        ChatScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return main.describe().contains(title);
            }
        });

        // the user reads the news from the service number's chat
        ListView chats = (ListView) main.getTab(0).getView().findViewById(R.id.chat_list_lv);
        // The click on the HX0002 row only queues the start; the next line builds the service chat
        // from that intent.
        for (int i = 1; i < chats.getAdapter().getCount(); i++) {
            if ("HX0002".equals(((ConversationEntity) chats.getAdapter().getItem(i)).conversationId)) {
                chats.performItemClick(chats.getChildAt(i), i, i);
            }
        }
        final PublicNoChatListActivity pubsub = Robolectric.buildActivity(PublicNoChatListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final ListView messages = (ListView) pubsub.findViewById(R.id.service_chat_list);
        ChatScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return ChatScreen.find(messages, title) != null;
            }
        });
        View news = ChatScreen.find(messages, title);
        // The title is drawn by an inner view, so the walk goes up to the first ancestor with a
        // click listener, the row that opens the article.
        while (!news.hasOnClickListeners()) {
            news = (View) news.getParent();
        }
        news.performClick();
        Intent read = shadowOf(pubsub).getNextStartedActivity();
        assertEquals("R" + now, read.getStringExtra("msgId"));
        final NewsDetailsActivity article = Robolectric.buildActivity(NewsDetailsActivity.class, read).setup().get();
        // the web engine tells the page has loaded: the article's like, comment and menu come up
        WebView page = webView(article.getWindow().getDecorView());
        // The shadow WebView does not report page loads, so the article's WebViewClient is told
        // the last loaded URL has finished.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        ChatScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return article.findViewById(R.id.pubsub_news_details_bottom).getVisibility() == View.VISIBLE;
            }
        });

        // The recall names only the itemId, which matches the earlier news.
        Pubsubs.push("HX0002", "{\"MsgType\":\"recall\",\"itemId\":\"R" + now + "\"}");
        final String notice = main.getString(R.string.pub_sub_server_recall);
        ChatScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return main.describe().contains(notice);
            }
        });
        // The stored message keeps its packet id but its content now carries the MSGRECALL marker.
        assertTrue(MsgDbHelper.getInstance().queryMsgByPacketId("R" + now).msgContent.contains("MSGRECALL"));
        boolean told = false;
        for (Intent sent : shadowOf(main.getApplication()).getBroadcastIntents()) {
            // ORs over every broadcast sent so far, so one recall broadcast anywhere in the list
            // is enough.
            told |= "com.huawei.online.recall.history_action".equals(sent.getAction());
        }
        assertTrue(told);

        // The article was opened before the recall, yet it now refuses the like.
        article.findViewById(R.id.pubsub_news_details_praise_layout).performClick();
        assertEquals(main.getString(R.string.pub_sub_server_recall_tosat), ShadowToast.getTextOfLatestToast());
    }
}
