/*
 * Tests article comments against the live platform. The test opens a news page, follows its
 * comment bar into the comments activity and tries to send an empty comment, which is refused by
 * toast. It then sends a timestamped comment, waits for the success toast, and checks that the
 * list and the count show it. A second activity built from the same intent must load the comment,
 * with the author's name, from the platform.
 */
package com.huawei.it.w3m.im.subscription.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;

import huawei.w3.MainActivity;

/**
 * From a news page, the comments screen; an empty comment is refused, a written one is stored on the
 * platform and listed, also when the comments are opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsCommentsTest {

    /**
     * Each run opens a fresh timestamped article, so the comment count starts at zero and must
     * read "1" after one comment.
     */
    @Test
    public void writeAndReadComments() throws Exception {
        MainActivity main = Pubsubs.launchFollowing("HX0002");
        final NewsDetailsActivity news = Pubsubs.openNews(main, "Comments " + System.currentTimeMillis());
        // The comment bar starts the comments screen; its intent is captured so that the same
        // screen can be built twice.
        news.findViewById(R.id.pubsub_news_details_comment_layout).performClick();
        Intent open = shadowOf(news).getNextStartedActivity();
        PubsubCommentsActivity comments = Robolectric.buildActivity(PubsubCommentsActivity.class, open).setup().get();

        // With the input empty, the send is refused with the input prompt toast.
        send(comments);
        assertEquals(comments.getString(R.string.pubsub_input_comment), ShadowToast.getTextOfLatestToast());

        final String text = "Good news " + System.currentTimeMillis();
        ((EditText) comments.findViewById(R.id.input)).setText(text);
        send(comments);
        // Waits for the success toast before checking the list, because the comment is stored on
        // the platform first.
        Screen.waitToast(comments.getString(R.string.pubsub_comment_success));
        assertTrue(Screen.rows((ListView) comments.findViewById(R.id.pubsub_Comments_lv)).contains(text));
        assertEquals("1", ((TextView) comments.findViewById(R.id.comments_count_tv)).getText().toString());

        // A new activity built from the same intent has to reload the comments, which shows they
        // were stored rather than only added to the list.
        final PubsubCommentsActivity again = Robolectric.buildActivity(PubsubCommentsActivity.class, open).setup().get();
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return Screen.rows((ListView) again.findViewById(R.id.pubsub_Comments_lv)).contains(text) && Screen.rows((ListView) again.findViewById(R.id.pubsub_Comments_lv)).contains("Zhang San");
            }
        });
    }

    /** The send button acts on its touch. */
    private static void send(PubsubCommentsActivity comments) {
        // Only ACTION_DOWN is dispatched, because the send button acts on the touch rather than on
        // a click.
        View send = comments.findViewById(R.id.send_btn);
        send.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }
}
