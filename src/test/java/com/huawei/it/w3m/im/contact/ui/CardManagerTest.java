/*
 * Opens Li Si's card and follows the director row to Zhang San's card by employee id, where the
 * quick-contact row is hidden. Wang Wu's card then lists his assistants in a dialog, and picking
 * Sun Qi starts a card for s00100005.
 */
package com.huawei.it.w3m.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;

/** The card's manager row opens the manager's card; the assistant row offers the assistants. */
@RunWith(RobolectricTestRunner.class)
public class CardManagerTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void managerAndAssistantCards() throws Exception {
        VcardActivity card = Cards.open("w3account", "l00100002", "Li Si 00100002");
        card.findViewById(R.id.w3s_details_director).performClick();
        Intent director = shadowOf(card).getNextStartedActivity();
        assertEquals("00100001", director.getStringExtra("employeeId"));
        VcardActivity manager = Cards.open(director, "Zhang San 00100001");
        // contactFastWithOthors is gone on Zhang San's card, just as on the user's own card in
        // ContactCardTest.
        assertEquals(View.GONE, manager.findViewById(R.id.contactFastWithOthors).getVisibility());

        VcardActivity boss = Cards.open("w3account", "w00100003", "Wang Wu 00100003");
        boss.findViewById(R.id.w3s_assistantall).performClick();
        // The assistant picker is an AlertDialog list, read through
        // ShadowAlertDialog.getLatestDialog.
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = picker.getListView();
        // The picker has two items; the one at position 1 joins name and account with a colon, as
        // in "Sun Qi:s00100005".
        assertEquals(2, items.getCount());
        assertEquals("Sun Qi:s00100005", items.getItemAtPosition(1));
        items.performItemClick(items.getChildAt(1), 1, 1);
        assertEquals("s00100005", shadowOf(boss).getNextStartedActivity().getStringExtra("w3account"));
    }
}
