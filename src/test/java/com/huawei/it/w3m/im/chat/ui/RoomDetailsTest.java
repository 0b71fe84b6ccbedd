/*
 * Creates a room listing l00100002 first, then two other accounts, opens its details screen, and
 * checks what a member who is not the owner sees. The member grid must show l00100002 first, then
 * the two other members in any order, then a PLUS tile. The title must show the count, the exit
 * button must be visible and the disband row hidden. A long press on the first tile must leave the
 * adapter's flag false. The static tiles helper is package-visible and renders a grid as one
 * comparable string.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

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

/** A room's details show its members, the owner first, and the count in the title; a member may leave, not disband. */
@RunWith(RobolectricTestRunner.class)
public class RoomDetailsTest {

    @Test
    public void detailsShowMembersOwnerFirst() throws Exception {
        Services.start();
        String name = "Details " + System.currentTimeMillis();
        Rooms.create("l00100002", name, "z00100001", "w00100003");
        final ChatDetailInfoActivity details = Rooms.openDetails(Rooms.openChat(Launch.launch(), name));
        final GridView grid = (GridView) details.findViewById(R.id.gv_member);
        // The other two members may come in either order, so once both appear the pair is replaced
        // by a fixed marker. For example "=l00100002 w00100003 z00100001 PLUS " becomes
        // "=l00100002 (2 members) PLUS ". The leading "=" pins l00100002 as the first tile.
        Rooms.await("=l00100002 (2 members) PLUS ", new Callable<String>() {
            public String call() {
                String tiles = "=" + tiles(grid);
                return tiles.contains(" z00100001 ") && tiles.contains(" w00100003 ")
                        ? tiles.replaceAll(" [zw]0010000[13] [zw]0010000[13] ", " (2 members) ") : tiles;
            }
        });
        // The title's count of 3 matches the three account tiles in the grid.
        assertEquals(details.getString(R.string.chat_multi_title) + "(3)",
                ((TextView) details.findViewById(R.id.w3_title)).getText().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.btn_exit).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.ev_multi_dismiss).getVisibility());
        // a member is no owner: a long press does not start removing
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
        assertFalse(((MemberAdapter) grid.getAdapter()).getFlag());
    }

    /** The grid's tiles: member accounts, then PLUS / DEDUCT. */
    static String tiles(GridView grid) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Member tile = (Member) grid.getAdapter().getItem(i);
            // A tile without a user is a control tile and is written by its type name, such as
            // PLUS; every tile is followed by a single space.
            sb.append(tile.getUser() != null ? tile.getUser().contactsId : tile.getType().name()).append(' ');
        }
        return sb.toString();
    }
}
