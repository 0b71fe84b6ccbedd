/*
 * Adds Sun Qi as a friend from the card's button, then removes him, and checks both local and
 * server state each time. Both changes are asynchronous, so the test polls for the button text and
 * then for the roster entry. The removal needs a confirm in a popup, and afterwards the card
 * finishes with RESULT_OK and returns the removed account.
 */
package com.huawei.it.w3m.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.roster.Roster;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.it.w3m.im.xmpp.core.XmppSession;

/** The card's friend button adds the person (roster and friends), then removes them after a confirm. */
@RunWith(RobolectricTestRunner.class)
public class CardFriendTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void addThenRemoveFriend() throws Exception {
        Launch.launch();
        // Sun Qi must start as a non-friend, which the add_friend text asserted next confirms.
        final VcardActivity card = Cards.open("w3account", "s00100005", "Sun Qi 00100005");
        final TextView button = (TextView) card.findViewById(R.id.w3s_details_addW3Contact);
        assertEquals(card.getString(R.string.w3s_details_add_friend), button.getText().toString());
        button.performClick();
        // The button text turns into w3s_details_del_friend only after the add has finished, so
        // polling it for up to 20 seconds waits for the add.
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return card.getString(R.string.w3s_details_del_friend).equals(button.getText().toString());
            }
        });
        // The local friend table and the XMPP roster must both record the new friend.
        assertTrue(ContactDBHelper.getInstance().isFriend(ContactType.CONTACT, "s00100005"));
        final Roster roster = Roster.getInstanceFor(XmppSession.getInstance().requireConnection());
        assertNotNull(roster.getEntry(XmppSession.getInstance().userJid("s00100005")));

        // The same button now deletes, but it first shows a confirm popup; the click goes to
        // delete_button in the latest popup window.
        button.performClick();
        shadowOf(card.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.delete_button)
                .performClick();
        // Finishing the card and dropping the roster entry both happen asynchronously, so they are
        // polled together.
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return card.isFinishing() && roster.getEntry(XmppSession.getInstance().userJid("s00100005")) == null;
            }
        });
        ShadowActivity shadow = shadowOf(card);
        // The result intent carries the removed account under w3account.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("s00100005", shadow.getResultIntent().getStringExtra("w3account"));
        assertFalse(ContactDBHelper.getInstance().isFriend(ContactType.CONTACT, "s00100005"));
    }
}
