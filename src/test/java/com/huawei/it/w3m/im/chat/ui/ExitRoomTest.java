/*
 * Checks that a member leaves a room from its details screen. With the network off, the exit tap
 * only shows the disconnected toast and the screen stays open. With the network back on, the tap
 * closes details and chat and removes the current user from the server's member list, while the
 * other members remain. It also deletes the local conversation row and finally drops the room from
 * the main screen.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Rooms;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;

import huawei.w3.MainActivity;

/** A member taps "exit": the room is left, its chat closes and its conversation goes; not while offline. */
@RunWith(RobolectricTestRunner.class)
public class ExitRoomTest {

    @Test
    public void memberLeavesTheRoom() throws Exception {
        Services.start();
        final String name = "Exit " + System.currentTimeMillis();
        // Another user owns the room, so the current user is only a member and exit leaves the
        // room rather than handing it over.
        String roomId = Rooms.create("l00100002", name, "z00100001", "w00100003");
        final MainActivity main = Launch.launch();
        final ChatMsgActivity chat = Rooms.openChat(main, name);
        final ChatDetailInfoActivity details = Rooms.openDetails(chat);

        Rooms.network(false);
        details.findViewById(R.id.btn_exit).performClick();
        assertEquals(details.getString(R.string.error_network_disconnected), ShadowToast.getTextOfLatestToast());
        assertFalse(details.isFinishing());
        // The network is restored before the second tap, or that tap would be refused the same
        // way.
        Rooms.network(true);

        details.findViewById(R.id.btn_exit).performClick();
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return details.isFinishing() && chat.isFinishing();
            }
        });
        Map<String, String> members = Rooms.members(roomId);
        assertFalse(members.containsKey("z00100001"));
        assertTrue(members.containsKey("w00100003"));
        assertNull(ConversationDbHelper.getInstance().queryConversationInfoByConversationId(roomId));
        // The main list updates asynchronously, so its description is polled until the room name
        // disappears.
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return !main.describe().contains(name);
            }
        });
    }
}
