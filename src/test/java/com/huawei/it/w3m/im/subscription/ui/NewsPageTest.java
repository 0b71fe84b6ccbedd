package com.huawei.it.w3m.im.subscription.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;

import huawei.w3.MainActivity;

/**
 * A news item pushed to a followed number opens, from its chat, the news page on the item's link (the
 * platform's article page); once the page is loaded the platform allows comments, so the praise and comment bar shows.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsPageTest {

    @Test
    public void newsOpensWithCommentBar() throws Exception {
        MainActivity main = Pubsubs.launchFollowing("HX0002");
        String title = "News page " + System.currentTimeMillis();
        final NewsDetailsActivity news = Pubsubs.openNews(main, title);
        WebView page = (WebView) news.findViewById(R.id.pubsub_news_details_wv);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl()
                .startsWith(Pubsubs.gateway() + "/platform/article?nodeId=HX0002&messageDataId=N"));
        assertTrue(Pubsubs.platform(shadowOf(page).getLastLoadedUrl().substring(Pubsubs.gateway().length()), null)
                .contains("<h1>" + title + "</h1>"));
        assertEquals("Company News", ((android.widget.TextView) news.findViewById(R.id.w3_title)).getText().toString());
        assertEquals(View.VISIBLE, news.findViewById(R.id.pubsub_news_details_bottom).getVisibility()); // what openNews waited for

        // without a link there is nothing to show
        assertTrue(Robolectric.buildActivity(NewsDetailsActivity.class, new Intent()).setup().get().isFinishing());
    }
}
