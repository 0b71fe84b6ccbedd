/*
 * Opens a room's chat and keeps it open while a peer logged in as l00100002 first renames the room
 * and then removes z00100001 from it. The screen must follow each step: a rename notice row, then
 * the new name shortened in the title. After the removal the input bar and the title's right
 * button are gone, and a row containing "removed" appears. Finally, among all broadcasts the
 * application sent, one must carry the room-icon action.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Rooms;
import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;

import huawei.w3.MainActivity;

/**
 * While the user has a room's chat open, its owner renames the room and then removes the user: each
 * shows as a notice line, the title follows the name, and once removed the input bar and details button go.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomEventsTest {

    @Test
    public void renameAndRemovalShowInTheOpenChat() throws Exception {
        Services.start();
        long stamp = System.currentTimeMillis();
        String roomId = Rooms.create("l00100002", "Events " + stamp, "z00100001", "w00100003");
        final ChatMsgActivity chat = Rooms.openChat(Launch.launch(), "Events " + stamp);
        final ListView list = (ListView) chat.findViewById(R.id.chat_lv_msg);
        // The bar is checked as visible first, so the later GONE can only come from the removal.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_bottom_bar).getVisibility());
        try (Peer li = Peer.login("l00100002")) {
            li.rename(roomId, "R" + stamp);
            Rooms.await("renamed the group to \"R" + stamp + "\"", new Callable<String>() {
                public String call() {
                    return Screen.rows(list);
                }
            });
            // The title is expected as the first seven characters of the new name plus "..."; for
            // example "R123456789" shows as "R123456...".
            Rooms.await(("R" + stamp).substring(0, 7) + "...", new Callable<String>() {
                public String call() {
                    return MainActivity.texts(chat.findViewById(R.id.w3_title));
                }
            });

            // Removes z00100001, the account whose side of the room is open, which should turn the
            // chat read-only.
            li.remove(roomId, "z00100001");
            // The removal reaches the screen asynchronously, so the test waits for the bottom bar
            // to hide before asserting on the rest.
            Services.waitFor(20000, new Callable<Boolean>() {
                public Boolean call() {
                    return chat.findViewById(R.id.chat_bottom_bar).getVisibility() == View.GONE;
                }
            });
        }
        assertEquals(View.GONE, chat.findViewById(R.id.w3_right_button).getVisibility());
        // Screen.rows is passed as the assertion message, so a failure prints the rows that were
        // shown.
        assertTrue(Screen.rows(list), Screen.rows(list).contains("removed"));
        boolean iconBroadcast = false;
        // Goes through every broadcast the application sent during the test and ORs in whether any
        // had that action.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            iconBroadcast |= "W3_ROOM_ICON_CHANG_BROADCASE".equals(sent.getAction());
        }
        assertTrue(iconBroadcast);
    }
}
