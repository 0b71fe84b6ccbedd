/*
 * Pushes a text message from HX0002 holding a word made unique by the current time, then waits
 * until MsgDbHelper holds it under that conversation. It then opens Company News's details and its
 * find-messages view. Typing the word into the search activity must give exactly one hit. Clicking
 * that hit starts SearchPubMsgResultActivity, which is built from the intent, and its message list
 * is awaited until it shows the word.
 */
package com.huawei.it.w3m.im.subscription.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;

import huawei.w3.MainActivity;

/**
 * The details page's chat search finds a message the number sent; the hit opens the message in its chat
 * history.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchPubMsgsTest {

    @Test
    public void searchFindsAndOpensMessage() throws Exception {
        MainActivity main = Pubsubs.launchFollowing("HX0002");
        // The time suffix keeps the word from matching messages left by earlier runs, which is
        // what lets the search expect exactly one hit.
        final String word = "Lookup" + System.currentTimeMillis();
        Pubsubs.push("HX0002", "{\"MsgType\":\"text\",\"Content\":\"Canteen "
                + word + " opens late\"}");
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                // The LIKE pattern wraps the word in % so it matches anywhere in msg_content, and
                // only within the HX0002 conversation.
                return !MsgDbHelper.getInstance().findAll("t_conversation_id = ? and msg_content like ?",
                        new String[] {"HX0002", "%" + word + "%"}).isEmpty();
            }
        });
        W3PubSubDetailsActivity details = Pubsubs.openDetails(main, "Company News");
        View find = details.findViewById(R.id.pubsub_details_find_msg);
        // Visibility is asserted on its own, because performClick fires on a view even when it is
        // not visible.
        assertEquals(View.VISIBLE, find.getVisibility());
        find.performClick();
        SearchPubMsgsActivity search = Robolectric.buildActivity(SearchPubMsgsActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.searchview_query)).setText(word);
        ListView hits = (ListView) search.findViewById(R.id.lv_searchresult);
        // The hit count is asserted right after setText, with no wait, so the results must already
        // be filled when the text is set.
        assertEquals(1, hits.getAdapter().getCount());
        assertTrue(Screen.rows(hits).contains(word));

        // Clicking the hit starts the result activity; its message list is polled because the word
        // is not expected to show at once.
        hits.performItemClick(null, 0, 0);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(SearchPubMsgResultActivity.class.getName(), open.getComponent().getClassName());
        SearchPubMsgResultActivity result = Robolectric.buildActivity(SearchPubMsgResultActivity.class, open).setup().get();
        final ListView messages = (ListView) result.findViewById(R.id.chat_lv_msg);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return Screen.rows(messages).contains(word);
            }
        });
    }
}
