/*
 * Drives the search screen opened from the contacts tab, using the services started once per
 * class. Typing matches local friends, submitting searches the directory, the department filter
 * narrows the hits, a hit opens its card, and an empty query shows the history. One test method
 * walks these steps in order on the same search activity, so each step relies on earlier ones. The
 * friend added first is what the typed query finds, and the card opened near the end is what the
 * history must then contain.
 */
package com.huawei.it.w3m.im.contact.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.ChatScreens;
import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.contact.Friends;
import com.huawei.it.w3m.im.commom.widget.MPSearchView;
import com.huawei.it.w3m.im.contact.ui.ContactSearchResultActivity;
import com.huawei.it.w3m.im.contact.ui.VcardActivity;

import huawei.w3.MainActivity;

/**
 * The search box matches friends while typing, searches the enterprise directory on submit
 * (with a department filter), opens a hit's card and keeps it in the history shown for an empty query.
 */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseSearchTest {

    /**
     * Runs once before the class's test, so the services are up before any activity is launched.
     */
    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void searchFriendsThenTheDirectory() throws Exception {
        // Makes l00100002 a friend before launch; the local match for the typed query, shown as
        // "Li Si 00100002", needs this entry to exist.
        Friends.addedBy("l00100002");
        final MainActivity main = Launch.launch();
        // Tab 1's view holds the search container; waiting for "Li Si" makes sure the friend list
        // has loaded before the search screen opens.
        main.select(1);
        ChatScreens.shows(main, "Li Si");
        // The click starts ContactSearchResultActivity rather than searching in place, so the
        // started intent is rebuilt with Robolectric to run that screen with its extras.
        main.getTab(1).getView().findViewById(R.id.searchcontainer).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        final ContactSearchResultActivity search = Robolectric.buildActivity(ContactSearchResultActivity.class, opened)
                .setup().get();
        MPSearchView box = (MPSearchView) search.findViewById(R.id.ypage_searchView);

        // Setting the query without submitting triggers only the local friend match; the offer to
        // search in the enterprise directory must show beside the hit.
        box.setQuery("Li'");
        Screen.waitShows(search, "Li Si 00100002");
        assertTrue(Screen.of(search).contains(search.getString(R.string.w3s_contact_search_in_enterprise)));

        // The submit click runs the directory search; both Wu Jiu and Wang Wu match "Wu", and the
        // w3s_last_page toast is expected once the results are loaded.
        box.setQuery("Wu");
        search.findViewById(R.id.searchview_start_query).performClick();
        Screen.waitShows(search, "Wu Jiu 00100007");
        assertTrue(Screen.of(search).contains("Wang Wu 00100003"));
        assertEquals(search.getString(R.string.w3s_last_page), ShadowToast.getTextOfLatestToast());

        // The filter popup fills its department list asynchronously, so the wait polls up to 20
        // seconds until exactly two entries exist before reading position 1.
        search.findViewById(R.id.w3s_filter_btn).performClick();
        final ListView depts = (ListView) shadowOf(search.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.bluepage_main_filter_list);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return depts.getAdapter() != null && depts.getAdapter().getCount() == 2;
            }
        });
        assertEquals("Sales Center", depts.getAdapter().getItem(1));
        // Picking Sales Center reruns the search; the wait checks that Wang Wu is gone and that Wu
        // Jiu stays, so it cannot pass on a screen that has not refreshed yet.
        depts.performItemClick(null, 1, 1);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return !Screen.of(search).contains("Wang Wu 00100003") && Screen.of(search).contains("Wu Jiu 00100007");
            }
        });

        ListView hits = (ListView) search.findViewById(R.id.pull_listview);
        // Header views come before the hits, so the first hit's position equals the header count;
        // with one header, for example, the first hit is at position 1.
        int row = hits.getHeaderViewsCount();
        hits.performItemClick(hits.getChildAt(row), row, row);
        // The card is started by employeeId without a letter prefix; building it and waiting for
        // the name confirms that it loads the same person.
        Intent card = shadowOf(search).getNextStartedActivity();
        assertEquals(VcardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("00100007", card.getStringExtra("employeeId"));
        Screen.waitShows(Robolectric.buildActivity(VcardActivity.class, card).setup().get(), "Wu Jiu 00100007");

        // An empty query shows the history with its clear-record entry, and Wu Jiu is in it
        // because his card was opened. Submitting the empty query then only toasts
        // bluepage_search, and Wang Wu stays absent.
        box.setQuery("");
        Screen.waitShows(search, search.getString(R.string.w3_clear_record));
        assertTrue(Screen.of(search).contains("Wu Jiu 00100007"));
        search.findViewById(R.id.searchview_start_query).performClick();
        assertEquals(search.getString(R.string.bluepage_search), ShadowToast.getTextOfLatestToast());
        assertFalse(Screen.of(search).contains("Wang Wu"));
    }
}
