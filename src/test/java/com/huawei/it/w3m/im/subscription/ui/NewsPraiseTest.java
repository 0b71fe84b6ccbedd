/*
 * Tests liking an article on the platform and taking the like back. The test opens a fresh article
 * and waits for the comment bar and an uncounted praise label. It then derives the platform's
 * summary path from an MD5 of the page's loaded URL and waits until the platform log shows that
 * path was requested. After about a second more, two taps on the praise button are checked: each
 * must change the label at once and be confirmed by the summary counts on the platform.
 */
package com.huawei.it.w3m.im.subscription.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.w3.mobile.core.utility.MD5;

import huawei.w3.MainActivity;

/** The praise button of a news page likes the article on the platform, and a second tap takes the like back. */
@RunWith(RobolectricTestRunner.class)
public class NewsPraiseTest {

    @Test
    public void praiseAndTakeBack() throws Exception {
        MainActivity main = Pubsubs.launchFollowing("HX0002");
        final NewsDetailsActivity news = Pubsubs.openNews(main, "Praise " + System.currentTimeMillis());
        final TextView praise = (TextView) news.findViewById(R.id.pubsub_news_details_praise_tv);
        // The bar must be visible and the label must be bare text, with no count, because the
        // article is new.
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return news.findViewById(R.id.pubsub_news_details_bottom).getVisibility() == View.VISIBLE
                        && news.getString(R.string.pubsub_news_details_praise_text).equals(praise.getText().toString());
            }
        });
        WebView page = (WebView) news.findViewById(R.id.pubsub_news_details_wv);
        // The platform keys the article by the MD5 of the loaded URL's UTF-8 bytes, so this path
        // addresses the same counts that the page requests.
        final String summary = "/m/Service/MEAPRESTServlet?service=w3-uniportal-comment&rest/comments/"
                + MD5.md5sum(new ByteArrayInputStream(shadowOf(page).getLastLoadedUrl().getBytes(StandardCharsets.UTF_8)))
                + "/summary";

        // the page asks for the article's counts when it opens; the praise waits for that answer
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Reads the platform's request log from the run directory on each poll, until the
                // page's summary request shows up.
                return new String(Files.readAllBytes(Paths.get("run/platform.log"))).contains(summary);
            }
        });
        // About one more second after the request is logged, giving the answer time to reach the
        // page.
        final long answered = System.currentTimeMillis() + 1000;
        Services.waitFor(5000, new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > answered;
            }
        });
        View button = news.findViewById(R.id.pubsub_news_details_praise_layout);
        button.performClick();
        // The first tap updates the label at once to the text with " (1)" appended, before the
        // platform confirms.
        assertEquals(news.getString(R.string.pubsub_news_details_praise_text) + " (1)", praise.getText().toString());
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Pubsubs.platform(summary, null).contains("\"likeCount\":1");
            }
        });
        // Besides the total of 1, the summary reports this user's own like.
        assertTrue(Pubsubs.platform(summary, null).contains("\"like\":1"));

        // The second tap takes the like back: the label loses its count, and the platform total
        // returns to 0.
        button.performClick();
        assertEquals(news.getString(R.string.pubsub_news_details_praise_text), praise.getText().toString());
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Pubsubs.platform(summary, null).contains("\"likeCount\":0");
            }
        });
    }
}
