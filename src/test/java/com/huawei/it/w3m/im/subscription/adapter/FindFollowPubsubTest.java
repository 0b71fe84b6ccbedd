/*
 * Launches the app already following HX0001 and opens the public-account search from the menu of
 * the chat tab's right button. The test waits for the first list, searches "travel", follows
 * Travel Desk, and checks the platform's saved list, the row's label and the local database. A
 * "finance" search then checks that following a number the user may not follow is refused. The
 * helper row() renders each result row from the wrapped adapter and matches it on its shown name.
 * All checks go through it, because results arrive asynchronously.
 */
package com.huawei.it.w3m.im.subscription.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.ui.ContactSearchPubsubActivity;

import huawei.w3.MainActivity;

/**
 * Chat tab "+" > add public account lists the service numbers; searching finds one; Follow follows it on the
 * platform and stores it with its menu; a number the user may not follow gives the no-permission toast.
 */
@RunWith(RobolectricTestRunner.class)
public class FindFollowPubsubTest {

    @Test
    public void searchAndFollow() throws Exception {
        MainActivity main = Pubsubs.launchFollowing("HX0001");
        Screen.menu(main.getTab(0).getView().findViewById(R.id.w3_right_button), R.id.add_pubsub);
        final ContactSearchPubsubActivity search = Robolectric.buildActivity(ContactSearchPubsubActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final ListView list = (ListView) search.findViewById(R.id.pull_searchpubsub_listview);
        // Waits for the unfiltered list, including Finance Notices, so the absence checks after
        // each search show that the filter took effect.
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return row(list, "Finance Notices") != null;
            }
        });

        ((EditText) search.findViewById(R.id.searchview_query)).setText("travel");
        search.findViewById(R.id.searchview_start_query).performClick();
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                // Both conditions are needed: the new result must be in and the earlier row gone.
                return row(list, "Travel Desk") != null && row(list, "Finance Notices") == null;
            }
        });
        TextView follow = (TextView) row(list, "Travel Desk").findViewById(R.id.attentionState);
        // Before following, the label reads w3s_attention. After the success toast, a freshly
        // built row must read w3s_already_attention.
        assertEquals(search.getString(R.string.w3s_attention), follow.getText().toString());
        follow.performClick();
        Screen.waitToast(search.getString(R.string.w3s_attention_succ));
        // The platform's findSaved service, queried with an empty JSON body, must now list HX1701,
        // the id the database check below expects for Travel Desk.
        assertTrue(Pubsubs.platform("/m/Service/MEAPRESTServlet?service=hxplatform&services/customer/clientServiceNoService/findSaved",
                "{}").contains("HX1701"));
        assertEquals(search.getString(R.string.w3s_already_attention),
                ((TextView) row(list, "Travel Desk").findViewById(R.id.attentionState)).getText().toString());
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                PubsubEntity travel = PubsubDBHelper.getInstance().findById("HX1701");
                // The local copy is stored asynchronously with its subscribed flag and a menu
                // mentioning "Visa". String.valueOf turns a null menuText into "null", so contains
                // never throws.
                return travel != null && travel.isSubscribed && String.valueOf(travel.menuText).contains("Visa");
            }
        });

        // Finance Notices is for the Sales Center only
        ((EditText) search.findViewById(R.id.searchview_query)).setText("finance");
        search.findViewById(R.id.searchview_start_query).performClick();
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return row(list, "Finance Notices") != null && row(list, "Travel Desk") == null;
            }
        });
        row(list, "Finance Notices").findViewById(R.id.attentionState).performClick();
        Screen.waitToast(search.getString(R.string.pub_sub_no_permission));
        // After the no-permission toast, HX0004 must not be stored locally.
        assertTrue(PubsubDBHelper.getInstance().findById("HX0004") == null);
    }

    /** The search result row showing name, or null. */
    static View row(ListView list, String name) {
        // The list's adapter is a HeaderViewListAdapter. Unwrapping it makes the loop indices
        // count search results only, without header rows.
        SearchPubSubListAdapter adapter = (SearchPubSubListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView is given no view to reuse, so each call builds a row, and clicks on it reach
            // the adapter's listeners.
            View row = adapter.getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.pubsub_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }
}
