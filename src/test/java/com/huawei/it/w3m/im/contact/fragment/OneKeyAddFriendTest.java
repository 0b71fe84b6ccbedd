/*
 * Checks the contacts tab's one-key add options, one for department colleagues and one for
 * phone-book contacts. Before launch, the current user drops two friends on the server, and two
 * numbers are put into the test phone book. The steps build on each other: a refusal without a
 * network, then colleagues, then phone-book people, then a repeated department add that finds
 * nobody left. At the end, the XMPP roster must hold both users again.
 */
package com.huawei.it.w3m.im.contact.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.roster.Roster;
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
import com.huawei.it.w3m.im.xmpp.action.XmppContactAction;
import com.huawei.it.w3m.im.xmpp.core.XmppSession;

import huawei.w3.MainActivity;

/**
 * The "+" popup adds in one go the department colleagues, then the phone-book people who are
 * not yet friends; once everyone is a friend there is nothing to add; without a network it is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class OneKeyAddFriendTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void colleaguesAndPhoneBookPeopleBecomeFriends() throws Exception {
        // Removing both friends as z00100001 resets server state that other test classes may have
        // left, so the later adds have someone to add.
        Services.asUser("z00100001", new Callable<Void>() {
            public Void call() throws Exception {
                XmppContactAction.getInstance().removeFriend("l00100002");
                XmppContactAction.getInstance().removeFriend("w00100003");
                return null;
            }
        });
        PhoneBook.NUMBERS.add("+86 138-0010-0003");
        PhoneBook.NUMBERS.add("555 0199");
        // Registers PhoneBook under the contacts authority, so the app's phone-book queries read
        // the NUMBERS list set just above.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        MainActivity main = Launch.launch();
        main.select(1);
        // Keeps the real network info so it can be restored. With null, the app sees no active
        // network, and the department add must refuse with the clock_ping_ip_error toast.
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        choose(main, R.id.add_department_friend);
        assertEquals(main.getString(R.string.clock_ping_ip_error), ShadowToast.getTextOfLatestToast());
        shadowOf(network).setActiveNetworkInfo(connected);

        // Order matters here. The department add brings in Li Si and the phone-book add brings in
        // Wang Wu. A second department add then has nobody left, so it toasts w3_no_add_info while
        // Wang Wu stays listed.
        oneKey(main, R.id.add_department_friend, "Li Si", R.string.w3_success);
        oneKey(main, R.id.add_phone_contact_friend, "Wang Wu", R.string.w3_success);
        oneKey(main, R.id.add_department_friend, "Wang Wu", R.string.w3_no_add_info);

        // Checks the server-side roster rather than the screen, so a friend shown only locally
        // would fail the test.
        Roster roster = Roster.getInstanceFor(XmppSession.getInstance().requireConnection());
        assertNotNull(roster.getEntry(XmppSession.getInstance().userJid("l00100002")));
        assertNotNull(roster.getEntry(XmppSession.getInstance().userJid("w00100003")));
    }

    /**
     * Resets toasts first so that an earlier toast cannot satisfy the wait. Then it polls up to 30
     * seconds for both a toast and the expected name on screen before comparing the toast text.
     */
    private static void oneKey(final MainActivity main, int choice, final String listed, final int toast) throws Exception {
        ShadowToast.reset();
        choose(main, choice);
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null && main.describe().contains(listed);
            }
        });
        assertEquals(main.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    /** Taps the tab's "+" and the choice in its popup. */
    private static void choose(MainActivity main, int choice) {
        // Screen.menu is given the tab's right button and the id of the menu item to pick.
        Screen.menu(main.getTab(1).getView().findViewById(R.id.w3_right_button), choice);
    }
}
