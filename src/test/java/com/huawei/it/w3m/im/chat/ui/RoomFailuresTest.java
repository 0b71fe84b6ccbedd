/*
 * Creates a room with z00100001 and l00100002, befriends w00100003 and opens the room's details,
 * then logs out so the XMPP server cannot be reached. Three actions run in order on the same
 * details screen: disband, hand over ownership through the picker that the exit button starts, and
 * add the friend through the plus tile's picker. Each action must show its failure toast. The
 * details and the handover picker stay open, while the add picker finishes. Last, the membership
 * read back still has z00100001 as admin and lacks w00100003.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Rooms;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.contact.Friends;
import com.huawei.it.w3m.im.xmpp.action.XmppAuthenticationAction;

import huawei.w3.MainActivity;

/**
 * When the XMPP server cannot be reached: disbanding, handing over and adding members fail with
 * their notices; the room stays as it was, the details stay open, the add-member picker closes.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomFailuresTest {

    @Test
    public void ownerActionsFailWithoutTheServer() throws Exception {
        Services.start();
        String name = "Fail " + System.currentTimeMillis();
        String roomId = Rooms.create("z00100001", name, "l00100002");
        Friends.befriend("w00100003"); // after the user's own login above, which would take the request in
        final MainActivity main = Launch.launch();
        // Waits until the main screen's description contains the new friend's display name, so the
        // friend is known before the add picker lists candidates.
        Rooms.await("Wang Wu", new Callable<String>() {
            public String call() {
                return main.describe();
            }
        });
        final ChatDetailInfoActivity details = Rooms.openDetails(Rooms.openChat(main, name));
        // The logout comes only after the details are open, so every later action meets an
        // unreachable server.
        XmppAuthenticationAction.getInstance().logout();

        details.findViewById(R.id.ev_multi_dismiss).performClick();
        awaitToast(details.getString(R.string.error_disband_group_fail));
        assertFalse(details.isFinishing());

        details.findViewById(R.id.btn_exit).performClick();
        // Robolectric does not start activities by itself, so the picker is built from the intent
        // the details screen started.
        StartChatActivity owner = Robolectric.buildActivity(StartChatActivity.class, Rooms.nextStarted(details))
                .setup().get();
        // Ticks l00100002 as the new owner before OK is pressed.
        Rooms.tick(owner, "l00100002");
        owner.findViewById(R.id.start_chat_ok_btn).performClick();
        awaitToast(details.getString(R.string.grant_owner_fail));
        assertTrue(owner.findViewById(R.id.start_chat_ok_btn).isEnabled());
        assertFalse(owner.isFinishing());

        GridView grid = (GridView) details.findViewById(R.id.gv_member);
        // The plus tile is second to last, with the DEDUCT tile after it; for example two members
        // give 4 tiles and plus at index 2.
        int plus = grid.getAdapter().getCount() - 2;
        grid.performItemClick(grid.getAdapter().getView(plus, null, grid), plus, plus);
        final StartChatActivity add = Robolectric.buildActivity(StartChatActivity.class, Rooms.nextStarted(details))
                .setup().get();
        Rooms.tick(add, "w00100003");
        add.findViewById(R.id.start_chat_ok_btn).performClick();
        awaitToast(details.getString(R.string.error_add_member_fail));
        // The add picker closes even though adding failed, unlike the handover picker above.
        assertTrue(add.isFinishing());

        // The room's server-side state is unchanged after all three failures.
        assertEquals("admin", Rooms.members(roomId).get("z00100001"));
        assertFalse(Rooms.members(roomId).containsKey("w00100003"));
    }

    /**
     * String.valueOf turns a missing toast into the text "null", so the wait compares strings and
     * never gets a null result.
     */
    private static void awaitToast(final String text) throws Exception {
        Rooms.await(text, new Callable<String>() {
            public String call() {
                return String.valueOf(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
