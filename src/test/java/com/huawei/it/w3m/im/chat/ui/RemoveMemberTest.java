/*
 * Robolectric test in which the owner of a new three-person room opens its details. After the
 * member grid ends with the add and remove tiles, a long-press on the first tile puts the grid
 * adapter in removal mode. Tapping the tile of w00100003 removes that member from the grid and
 * from the room's membership, while l00100002 stays.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Rooms;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.chat.adapter.MemberAdapter;
import com.huawei.it.w3m.im.chat.entity.Member;

/** The owner long-presses the member grid and taps a member, who is removed from the room. */
@RunWith(RobolectricTestRunner.class)
public class RemoveMemberTest {

    @Test
    public void ownerRemovesAMember() throws Exception {
        Services.start();
        String name = "Remove " + System.currentTimeMillis();
        String roomId = Rooms.create("z00100001", name, "l00100002", "w00100003");
        ChatDetailInfoActivity details = Rooms.openDetails(Rooms.openChat(Launch.launch(), name));
        final GridView grid = (GridView) details.findViewById(R.id.gv_member);
        Rooms.await("w00100003", new Callable<String>() {
            public String call() {
                return RoomDetailsTest.tiles(grid) + "DEDUCT";
            }
        });
        // After the members come the PLUS and DEDUCT tiles, shown here to the owner who created
        // the room.
        assertTrue(RoomDetailsTest.tiles(grid).endsWith("PLUS DEDUCT "));
        // The listener is called directly; afterwards the adapter's flag reports removal mode.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
        assertTrue(((MemberAdapter) grid.getAdapter()).getFlag());
        int w = 0;
        // Finds the grid position of w00100003; there is no bound, so a missing member ends the
        // loop with an exception from getItem.
        while (!"w00100003".equals(((Member) grid.getAdapter().getItem(w)).getUser().contactsId)) {
            w++;
        }
        grid.performItemClick(grid.getAdapter().getView(w, null, grid), w, w);
        // Polls for up to 20 s until no tile names w00100003, then checks membership of the room
        // itself.
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return !RoomDetailsTest.tiles(grid).contains("w00100003");
            }
        });
        assertFalse(Rooms.members(roomId).containsKey("w00100003"));
        assertTrue(Rooms.members(roomId).containsKey("l00100002"));
    }
}
