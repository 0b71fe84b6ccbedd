/*
 * Has the platform push a recommendation of HX1702 for the account, waits for its conversation row
 * on the main screen's first tab and clicks it. The recommendation activity is then built from the
 * intent that click started. In that list it clicks the Library row's attentionState view and
 * checks the follow on the platform and in PubsubRecommendDbHelper. It then long-presses the same
 * row, picks the first context menu entry and waits for the row and its record to go. The two
 * static helpers find rows by the text their views show.
 */
package com.huawei.it.w3m.im.subscription.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.subscription.db.PubsubRecommendDbHelper;

import huawei.w3.MainActivity;

/**
 * A recommendation pushed by the platform shows as a conversation; it opens the recommendation list,
 * where Follow follows the number and a long press deletes the row.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendPubsubTest {

    @Test
    public void recommendationFollowAndDelete() throws Exception {
        final MainActivity main = Pubsubs.launchFollowing("HX0001");
        // The body names the account and the nodes to recommend; only HX1702 is recommended here.
        Pubsubs.platform("/platform/recommend", "{\"account\":\"z00100001\",\"nodeIds\":[\"HX1702\"]}");
        final ListView chats = (ListView) main.getTab(0).getView().findViewById(R.id.chat_list_lv);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                // The recommendation conversation is found by its prefix, the pubsub_new string
                // followed by " | ", and only then is that row checked for the Library name.
                return row(chats.getAdapter(), chats, main.getString(R.string.pubsub_new) + " | ") >= 0;
            }
        });
        // The row is looked up again after the wait, since the condition's result is not kept.
        int position = row(chats.getAdapter(), chats, main.getString(R.string.pubsub_new) + " | ");
        assertTrue(MainActivity.texts(chats.getAdapter().getView(position, null, chats)).contains("Library"));
        chats.performItemClick(null, position, position);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PubsubRecommendActivity.class.getName(), open.getComponent().getClassName());

        PubsubRecommendActivity recommend = Robolectric.buildActivity(PubsubRecommendActivity.class, open).setup().get();
        final ListView list = (ListView) recommend.findViewById(R.id.pull_searchpubsub_listview);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return row(adapter(list), list, "Library") >= 0;
            }
        });
        int library = row(adapter(list), list, "Library");
        // The click goes to the attentionState view of a view built by the adapter for that row,
        // not to a view laid out in the list.
        adapter(list).getView(library, null, list).findViewById(R.id.attentionState).performClick();
        final String followed = recommend.getString(R.string.w3s_attention_succ);
        Screen.waitToast(followed);
        assertTrue(Pubsubs.platform("/m/Service/MEAPRESTServlet?service=hxplatform&services/customer/clientServiceNoService/findSaved",
                "{}").contains("HX1702"));
        // isSubscribed on the recommendation record is polled instead of read once after the
        // toast.
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return PubsubRecommendDbHelper.getInstance().findById("HX1702").isSubscribed;
            }
        });
        // Following must not add a second record for HX1702: exactly one row may match pubsub_id.
        assertEquals(1, PubsubRecommendDbHelper.getInstance().findAll("pubsub_id = ?", new String[] {"HX1702"}).size());
        // The row is looked up again and a new view built, so the text comes from the adapter's
        // current data and must now read as already followed.
        assertEquals(recommend.getString(R.string.w3s_already_attention), ((TextView) adapter(list)
                .getView(row(adapter(list), list, "Library"), null, list).findViewById(R.id.attentionState)).getText().toString());

        // The listener takes ListView positions, which count header views, so the header count is
        // added to the adapter index: with one header, adapter row 2 is list position 3.
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount() + library, 0);
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.context_menu_list);
        menu.performItemClick(null, 0, 0);
        // Runs the tasks queued on the main looper so the delete started by the menu click is
        // handled before the list is polled.
        shadowOf(Looper.getMainLooper()).idle();
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return row(adapter(list), list, "Library") < 0;
            }
        });
        // The record is gone from PubsubRecommendDbHelper too, not only the row from the list.
        assertTrue(PubsubRecommendDbHelper.getInstance().findById("HX1702") == null);
    }

    /**
     * Strips the header wrapper so counts and indexes leave out header and footer views; a list
     * whose adapter is not a HeaderViewListAdapter makes the cast throw ClassCastException.
     */
    static ListAdapter adapter(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** Index in adapter of the first row whose texts contain text, or -1. */
    static int row(ListAdapter adapter, ListView list, String text) {
        // A null adapter gives -1 instead of failing; each row's view is built fresh with no
        // convertView and searched through MainActivity.texts, e.g. rows "News" and "Library
        // Hours" searched for "Library" give 1.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (MainActivity.texts(adapter.getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }
}
