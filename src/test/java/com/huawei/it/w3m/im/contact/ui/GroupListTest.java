/*
 * Creates a three-member room before launch, opens Groups from the contacts list, and checks that
 * the room shows with "( 3 )". Another user then creates a room while the list is open; it must
 * move to row 0 with "( 2 )", and tapping it opens the chat with a shortened title. Room names
 * carry a time stamp, so they differ from rooms left by earlier runs. Unlike the other classes,
 * this one starts the services inside the test.
 */
package com.huawei.it.w3m.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Rooms;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.chat.ui.ChatMsgActivity;

import huawei.w3.MainActivity;

/** Contacts tab, "Groups": my rooms with their member counts, a new room on top; a tap opens the room. */
@RunWith(RobolectricTestRunner.class)
public class GroupListTest {

    @Test
    public void groupsListsMyRoomsAndOpensOne() throws Exception {
        Services.start();
        String stamp = String.valueOf(System.currentTimeMillis());
        final String old = "List old " + stamp;
        // The creator l00100002 plus two invitees gives the "( 3 )" count checked below.
        Rooms.create("l00100002", old, "z00100001", "w00100003");
        MainActivity main = Launch.launch();
        Launch.settle(main, 20000);
        main.select(1);
        ListView contacts = (ListView) main.getTab(1).getView().findViewById(R.id.contactListView);
        // The Groups entry is inside adapter row 0; its groupLayout is clicked on a freshly built
        // view of that row.
        contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.groupLayout).performClick();
        ContactGroupActivity groups = Robolectric.buildActivity(ContactGroupActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final ListView list = (ListView) groups.findViewById(R.id.w3s_group_listView);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return row(list, old) >= 0;
            }
        });
        // The row index is looked up again because the list may have reordered since the wait
        // passed.
        assertTrue(MainActivity.texts(list.getAdapter().getView(row(list, old), null, list)).contains("( 3 )"));

        // a room made while the list is open comes on top
        final String made = "List new " + stamp;
        // try-with-resources closes the peer once the room exists; w00100003 and z00100001 make
        // the "( 2 )" count.
        try (Peer wang = Peer.login("w00100003")) {
            wang.create(made, "z00100001");
        }
        // Polls up to 30 seconds until the new room's row is at index 0, which is the top of the
        // list.
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                return row(list, made) == 0;
            }
        });
        assertTrue(MainActivity.texts(list.getAdapter().getView(0, null, list)).contains("( 2 )"));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent opened = shadowOf(groups).getNextStartedActivity();
        ChatMsgActivity chat = Robolectric.buildActivity(ChatMsgActivity.class, opened).setup().get();
        // The title cuts "List new …" to its first 7 characters, "List ne", adds "..." and the
        // member count; the " | " separators from texts are removed before comparing.
        assertEquals("List ne...  (2)", MainActivity.texts(chat.findViewById(R.id.w3_title)).replace(" | ", ""));
    }

    /**
     * Scans the adapter's freshly built row views by their text and returns -1 when no row has the
     * name, which keeps the waits polling.
     */
    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (MainActivity.texts(list.getAdapter().getView(i, null, list)).contains(name)) {
                return i;
            }
        }
        return -1;
    }
}
