/*
 * Robolectric test of renaming a room from its details. While offline, a tap on the name field
 * starts no screen and shows a network toast. Online, the rename screen opens with the current
 * name and rejects "temporary group" with a formatted error. A new stamped name finishes the
 * screen, and the name is then found in the local room table, in the platform's room record, and
 * on the main screen's chat tab.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;

import huawei.w3.MainActivity;

/** A member renames the room from its details; the default names are refused, offline the screen does not open. */
@RunWith(RobolectricTestRunner.class)
public class RenameTest {

    @Test
    public void memberRenamesTheRoom() throws Exception {
        Services.start();
        long stamp = System.currentTimeMillis();
        final String roomId = Rooms.create("l00100002", "Old " + stamp, "z00100001");
        final MainActivity main = Launch.launch();
        ChatDetailInfoActivity details = Rooms.openDetails(Rooms.openChat(main, "Old " + stamp));

        Rooms.network(false);
        details.findViewById(R.id.ev_multi_name).performClick();
        // Offline, the tap starts no screen; the queue of started activities is empty.
        assertNull(shadowOf(details).getNextStartedActivity());
        assertEquals(details.getString(R.string.error_network_disconnected), ShadowToast.getTextOfLatestToast());
        Rooms.network(true);

        details.findViewById(R.id.ev_multi_name).performClick();
        final RenameActivity rename = Robolectric.buildActivity(RenameActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        CleanableEditText edit = (CleanableEditText) rename.findViewById(R.id.cet_rename);
        assertEquals("Old " + stamp, edit.getText().toString());
        edit.setText("temporary group");
        rename.findViewById(R.id.w3_right_button).performClick();
        // The wrong-name message is a format string into which the refused name is inserted.
        assertEquals(String.format(rename.getString(R.string.room_Name_wrong), "temporary group"),
                ShadowToast.getTextOfLatestToast());

        final String name = "New " + stamp;
        edit.setText(name);
        rename.findViewById(R.id.w3_right_button).performClick();
        // Finishing the rename screen marks the end of the save, checked for up to 20 s before the
        // stored name is read.
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return rename.isFinishing();
            }
        });
        assertEquals(name, RoomDbHelper.getInstance().queryRoomInfoByRoomId(roomId).roomName);
        // The platform's room record must carry the new name as naturalName.
        assertTrue(Rooms.platform("rest/mucchat/rooms/conference/" + roomId).contains("\"naturalName\":\"" + name + "\""));
        // The chat tab's texts are read from the main screen so that the new name is seen there
        // too.
        Rooms.await(name, new Callable<String>() {
            public String call() {
                return MainActivity.texts(main.getTab(0).getView());
            }
        });
    }
}
