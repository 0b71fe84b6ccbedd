/*
 * Sets up w00100007 as a user who has sent a new friend request, then launches the app so the
 * login takes the request in. On the contacts tab it waits for the friend's name and checks the
 * first row after the headers is that friend. Tapping that row must start the card screen with the
 * friend's account.
 */
package com.huawei.it.w3m.im.contact.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.ChatScreens;
import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.contact.Friends;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.ui.VcardActivity;

import huawei.w3.MainActivity;

/**
 * Someone adds the user as a friend (roster subscription); after login the friend is
 * saved and the contacts tab lists them; tapping the row opens their card.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactTabTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void friendWhoAddedMeIsListedAndOpensTheCard() throws Exception {
        // This must run before launch, since the request is taken in at the app's next login.
        Friends.addedBy("w00100007");
        final MainActivity main = Launch.launch();
        main.select(1);
        final ListView list = (ListView) main.getTab(1).getView().findViewById(R.id.contactListView);
        ChatScreens.shows(main, "Wu Jiu");
        // The first contact row comes after the list's header views, so its position equals the
        // header count.
        int row = list.getHeaderViewsCount();
        assertEquals("w00100007", ((ContactEntity) list.getItemAtPosition(row)).contactsId);
        // The child at the same index is clicked, which matches the position only while the list
        // is scrolled to the top.
        list.performItemClick(list.getChildAt(row), row, row);
        Intent card = shadowOf(main).getNextStartedActivity();
        assertEquals(VcardActivity.class.getName(), card.getComponent().getClassName());
        // The card receives the friend's account under the w3account extra.
        assertEquals("w00100007", card.getStringExtra("w3account"));
    }
}
