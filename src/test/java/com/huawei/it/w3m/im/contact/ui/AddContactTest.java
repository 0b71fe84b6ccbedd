/*
 * Opens the add-contact screen from the chat tab's menu, searches "sun qi" on submit, taps the
 * first hit, and checks that the card for employee 00100005 offers to add a friend. Each started
 * intent is turned into a real activity with Robolectric, so each screen runs its own setup.
 */
package com.huawei.it.w3m.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.commom.widget.MPSearchView;

import huawei.w3.MainActivity;

/** Chat tab "+" → "add contact" searches the yellow pages; a hit opens the person's card. */
@RunWith(RobolectricTestRunner.class)
public class AddContactTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void yellowPagesHitOpensTheCard() throws Exception {
        MainActivity main = Launch.launch();
        // Tab 0's right button carries the menu that holds the add_contact item, which starts
        // ContactAddFriendActivity.
        Screen.menu(main.getTab(0).getView().findViewById(R.id.w3_right_button), R.id.add_contact);
        Intent opened = shadowOf(main).getNextStartedActivity();
        final ContactAddFriendActivity add = Robolectric.buildActivity(ContactAddFriendActivity.class, opened).setup().get();
        ((MPSearchView) add.findViewById(R.id.ypage_searchView)).setQuery("sun qi");
        // The search runs on the submit click; the test waits for the hit text before touching the
        // list.
        add.findViewById(R.id.searchview_start_query).performClick();
        Screen.waitShows(add, "Sun Qi 00100005");
        ListView hits = (ListView) add.findViewById(R.id.pull_listview);
        // The first hit sits after the header views, so its position is the header count.
        int row = hits.getHeaderViewsCount();
        hits.performItemClick(hits.getChildAt(row), row, row);
        Intent card = shadowOf(add).getNextStartedActivity();
        assertEquals("00100005", card.getStringExtra("employeeId"));
        // The button reading w3s_details_add_friend shows that Sun Qi is not yet a friend of the
        // current user.
        VcardActivity sun = Cards.open(card, "Sun Qi 00100005");
        assertEquals(sun.getString(R.string.w3s_details_add_friend),
                ((android.widget.TextView) sun.findViewById(R.id.w3s_details_addW3Contact)).getText().toString());
    }
}
