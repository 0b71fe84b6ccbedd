/*
 * Checks on a live room that the plus tile in the room's details opens the member picker with
 * existing members locked, and that ticking a friend and confirming adds that friend to the room.
 * The test makes the two peers friends, creates a room with the first peer and the user, and opens
 * its details through the Rooms helpers. It waits for the member grid's tiles, drives the picker,
 * and polls until the picker finishes before reading the members through Rooms.members.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Rooms;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.contact.Friends;

/** "+" in a room's details; the members are ticked and locked, one more is ticked and invited. */
@RunWith(RobolectricTestRunner.class)
public class AddMemberTest {

    @Test
    public void plusInvitesATickedFriend() throws Exception {
        // Services are started inside the test instead of in a class setup.
        Services.start();
        Friends.befriend("l00100002", "w00100003");
        String name = "Add " + System.currentTimeMillis();
        final String roomId = Rooms.create("l00100002", name, "z00100001");
        final ChatDetailInfoActivity details = Rooms.openDetails(Rooms.openChat(Launch.launch(), name));
        GridView grid = (GridView) details.findViewById(R.id.gv_member);
        // Waits until the grid's tiles, rendered as text by RoomDetailsTest.tiles, match the user
        // and plus description.
        Rooms.await("z00100001 PLUS", new Callable<String>() {
            public String call() {
                return RoomDetailsTest.tiles((GridView) details.findViewById(R.id.gv_member));
            }
        });
        // Position 2 is taken as the plus tile, after the two members' tiles; its view comes from
        // the adapter and is passed with id 2.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        final StartChatActivity picker = Robolectric.buildActivity(StartChatActivity.class, Rooms.nextStarted(details))
                .setup().get();
        // Existing members arrive in the picker's unchanged set, which is what keeps them locked.
        assertTrue(picker.getUnChanged().containsKey("l00100002"));
        // Ticking the existing member again must leave it checked while the new friend is added.
        Rooms.tick(picker, "l00100002", "w00100003");
        assertTrue(picker.getIsChecked().containsKey("l00100002"));
        picker.findViewById(R.id.start_chat_ok_btn).performClick();
        // Confirming makes the picker finish; the poll allows 20 s for that.
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return picker.isFinishing();
            }
        });
        // The invited friend is expected with the plain member role.
        assertEquals("member", Rooms.members(roomId).get("w00100003"));
    }
}
