/*
 * Checks that an owner who leaves a room must hand it over. Exit opens the member picker, which
 * keeps only one ticked member even when two are ticked. Confirming closes the picker, details and
 * chat. It makes the picked member admin, keeps the other as a member and removes the current
 * user.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Rooms;
import com.huawei.it.w3m.im.Services;

/** The owner taps "exit", picks the new owner among the members, and leaves; both screens close. */
@RunWith(RobolectricTestRunner.class)
public class HandOverTest {

    @Test
    public void ownerHandsOverAndLeaves() throws Exception {
        Services.start();
        String name = "Hand " + System.currentTimeMillis();
        String roomId = Rooms.create("z00100001", name, "l00100002", "w00100003");
        final ChatMsgActivity chat = Rooms.openChat(Launch.launch(), name);
        final ChatDetailInfoActivity details = Rooms.openDetails(chat);
        details.findViewById(R.id.btn_exit).performClick();
        // The picker is built from the intent that details started, since Robolectric does not
        // launch it.
        final StartChatActivity picker = Robolectric.buildActivity(StartChatActivity.class, Rooms.nextStarted(details))
                .setup().get();
        // Ticks two accounts in turn. The checks below show that only the second stays ticked and
        // becomes admin.
        Rooms.tick(picker, "w00100003", "l00100002");
        assertEquals(1, picker.getIsChecked().size());
        picker.findViewById(R.id.start_chat_ok_btn).performClick();
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return picker.isFinishing() && details.isFinishing() && chat.isFinishing();
            }
        });
        Map<String, String> members = Rooms.members(roomId);
        assertEquals("admin", members.get("l00100002"));
        assertEquals("member", members.get("w00100003"));
        assertFalse(members.containsKey("z00100001"));
    }
}
