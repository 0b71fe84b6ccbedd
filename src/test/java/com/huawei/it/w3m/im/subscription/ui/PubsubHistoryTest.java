/*
 * Opens IT Service's details from a main screen following HX0001, clicks History and builds the
 * history activity from the intent that click started. It first waits for two known headlines in
 * the list, then keeps asking for more pages until the no-messages toast shows, in at most 20
 * rounds.
 */
package com.huawei.it.w3m.im.subscription.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.HeaderViewListAdapter;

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
import com.huawei.it.w3m.im.commom.widget.xlistview.XListView;

import huawei.w3.MainActivity;

/**
 * The details page's history lists what the number published (from the platform), and loading past the
 * last page says there are no more messages.
 */
@RunWith(RobolectricTestRunner.class)
public class PubsubHistoryTest {

    @Test
    public void historyPages() throws Exception {
        MainActivity main = Pubsubs.launchFollowing("HX0001");
        W3PubSubDetailsActivity details = Pubsubs.openDetails(main, "IT Service");
        details.findViewById(R.id.pubsub_details_history).performClick();
        final W3PubSubHistoryActivity history = Robolectric.buildActivity(W3PubSubHistoryActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        final XListView list = (XListView) history.findViewById(R.id.history_chat_list);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                String shown = Screen.rows(list);
                return shown.contains("Planned network maintenance on Saturday") && shown.contains("New service desk hours");
            }
        });
        // loading on, page by page, ends with "no messages"
        final String none = history.getString(R.string.w3s_no_msg);
        // Each round stops early once the latest toast is w3s_no_msg; if 20 rounds pass without
        // it, the loop ends and the final assertion fails instead of the test spinning forever.
        for (int page = 0; page < 20 && !none.equals(ShadowToast.getTextOfLatestToast()); page++) {
            // Rows are counted on the wrapped adapter, because the count of a
            // HeaderViewListAdapter also includes header and footer views.
            final int rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
            list.startLoadMore();
            // A round ends when the no-messages toast shows or the row count grows past the count
            // taken before startLoadMore; e.g. 10 rows before and 20 after means another page
            // arrived.
            Services.waitFor(20000, new Callable<Boolean>() {
                public Boolean call() {
                    return none.equals(ShadowToast.getTextOfLatestToast())
                            || ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() > rows;
                }
            });
        }
        assertEquals(none, ShadowToast.getTextOfLatestToast());
    }
}
