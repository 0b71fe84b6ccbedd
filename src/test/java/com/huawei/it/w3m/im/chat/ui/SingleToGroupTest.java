/*
 * Turns a one-to-one chat into a group room through the UI. It starts a chat with one friend,
 * opens that chat's details and clicks the second member cell, which must start the contact
 * picker. It then ticks a second friend and confirms. Each screen is built from the intent the
 * previous one started. The last intent must ask for a new room whose roster makes the creator
 * admin and both friends members.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.GridView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Rooms;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.contact.Friends;

/** "+" on a one-to-one chat's details, one more person ticked: a new room with both opens. */
@RunWith(RobolectricTestRunner.class)
public class SingleToGroupTest {

    @Test
    public void plusOnOneToOneDetailsMakesARoom() throws Exception {
        // No BeforeClass here, so services and the friend list are set up inside the test.
        Services.start();
        Friends.befriend("l00100002", "w00100003");
        StartChatActivity start = Rooms.startChat(Launch.launch());
        Rooms.tick(start, "l00100002");
        start.findViewById(R.id.start_chat_ok_btn).performClick();
        // The picker's OK starts the chat screen; the test builds that activity from the captured
        // intent, since Robolectric does not launch it.
        ChatMsgActivity single = Robolectric.buildActivity(ChatMsgActivity.class, Rooms.nextStarted(start)).setup().get();

        ChatDetailInfoActivity details = Rooms.openDetails(single);
        GridView grid = (GridView) details.findViewById(R.id.gv_member);
        // Clicks the member grid at position 1, the cell after the existing member, which must
        // open the picker.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        StartChatActivity add = Robolectric.buildActivity(StartChatActivity.class, Rooms.nextStarted(details))
                .setup().get();
        Rooms.tick(add, "w00100003");
        add.findViewById(R.id.start_chat_ok_btn).performClick();
        Intent room = Rooms.nextStarted(add);
        // The flag tells the chat screen to create a room instead of opening an existing chat.
        assertEquals(true, room.getBooleanExtra("createNewRoom", false));
        Map<String, String> members = Rooms.members(room.getStringExtra("chatId"));
        // Roles are read by account from the new room: the creating account is admin, the two
        // ticked contacts are plain members.
        assertEquals("admin", members.get("z00100001"));
        assertEquals("member", members.get("l00100002"));
        assertEquals("member", members.get("w00100003"));
    }
}
