/*
 * Checks that the owner of a room can disband it from the details screen. The dismiss entry is
 * visible to the owner. Tapping it closes both the details and the chat, makes the server's room
 * resource answer 404 and removes the local room row.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Rooms;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;

/** The owner disbands the room: it is gone on the server and here, and its chat closes. */
@RunWith(RobolectricTestRunner.class)
public class DisbandTest {

    @Test
    public void ownerDisbandsTheRoom() throws Exception {
        Services.start();
        String name = "Disband " + System.currentTimeMillis();
        // The current user creates the room, which makes them its owner and gives them the dismiss
        // entry.
        String roomId = Rooms.create("z00100001", name, "l00100002");
        final ChatMsgActivity chat = Rooms.openChat(Launch.launch(), name);
        final ChatDetailInfoActivity details = Rooms.openDetails(chat);
        assertEquals(View.VISIBLE, details.findViewById(R.id.ev_multi_dismiss).getVisibility());
        details.findViewById(R.id.ev_multi_dismiss).performClick();
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return details.isFinishing() && chat.isFinishing();
            }
        });
        // Once the room is gone, the response text from the platform's room resource is expected
        // to begin with 404.
        assertTrue(Rooms.platform("rest/mucchat/rooms/conference/" + roomId).startsWith("404"));
        assertNull(RoomDbHelper.getInstance().queryRoomInfoByRoomId(roomId));
    }
}
