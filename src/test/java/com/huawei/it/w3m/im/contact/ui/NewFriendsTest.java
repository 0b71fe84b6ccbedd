/*
 * Opens the new-friends screen from the contacts tab and waits until three expected names show. It
 * scans the adapter for account z00100004, taps that row's add button, and waits for the button
 * text to change. It then checks the friend flag in the contact store. Tapping the row must start
 * the card for that account, and ten clicks on the title bar must change the debug level and raise
 * a toast.
 */
package com.huawei.it.w3m.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactNewFriendEntity;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.w3.mobile.core.utility.LogTools;

import huawei.w3.MainActivity;

/**
 * "New friends" lists the user's Outlook contacts; "Add" makes one a friend and the row shows
 * "added"; a row opens the card; ten quick taps on the title switch the debug log.
 */
@RunWith(RobolectricTestRunner.class)
public class NewFriendsTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void outlookContactsAreOfferedAsNewFriends() throws Exception {
        MainActivity main = Launch.launch();
        main.select(1);
        main.getTab(1).getView().findViewById(R.id.newFriendLayout).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        final NewFriendsActivity screen = Robolectric.buildActivity(NewFriendsActivity.class, opened).setup().get();
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                String shown = Screen.of(screen);
                return shown.contains("Li Si") && shown.contains("Zhao Liu") && shown.contains("Wu Jiu");
            }
        });

        final ListView list = (ListView) screen.findViewById(R.id.listView);
        int row = 0;
        // The scan has no upper bound. If the account is missing, getItem runs past the end and
        // the test fails with an exception rather than an assert.
        while (!"z00100004".equals(((ContactNewFriendEntity) list.getAdapter().getItem(row)).contactsId)) {
            row++;
        }
        // Passing no recycled view makes the adapter build a new row, whose button text comes from
        // current data.
        View item = list.getAdapter().getView(row, null, list);
        final TextView add = (TextView) item.findViewById(R.id.addFriendButton);
        assertEquals(screen.getString(R.string.w3s_add), add.getText().toString());
        add.performClick();
        final int zhao = row;
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                // Each check builds a new row view, so the text read reflects the adapter's data
                // at that moment rather than the earlier view.
                TextView button = (TextView) list.getAdapter().getView(zhao, null, list).findViewById(R.id.addFriendButton);
                return screen.getString(R.string.w3s_already_add).equals(button.getText().toString());
            }
        });
        assertTrue(ContactDBHelper.getInstance().isFriend(ContactType.CONTACT, "z00100004"));

        // The built row view is passed as the clicked view, with row as both the position and the
        // id.
        list.performItemClick(item, row, row);
        assertEquals("z00100004", shadowOf(screen).getNextStartedActivity().getStringExtra("w3account"));

        LogTools.DebugLevel before = LogTools.getDebugLevel();
        for (int i = 0; i < 10; i++) {
            screen.findViewById(R.id.titleBar).performClick();
        }
        // Only a change of level is checked, not its direction, so the test holds whatever level
        // the run started with.
        assertTrue(before != LogTools.getDebugLevel());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Debug"));
    }
}
