/*
 * Creates a room and gets a one-to-one message from account l00100002 so both conversations
 * appear, then deletes each one through the list's long-press menu. It checks the database
 * directly afterwards. The one-to-one delete leaves no t_msg rows. The group delete removes the
 * t_conversation row but keeps its t_msg rows, none of them with soft_delete 0.
 */
package com.huawei.it.w3m.im.chat.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.huawei.it.w3m.im.ChatScreens;
import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Rooms;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.chat.adapter.LastMsgAdapter;
import com.huawei.it.w3m.im.commom.db.W3mImDBHelper;

import huawei.w3.MainActivity;

/** Deleting a conversation from the list; one-to-one messages are deleted, group messages only hidden. */
@RunWith(RobolectricTestRunner.class)
public class DeleteConversationTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void longPressDeleteRemovesRowAndMessages() throws Exception {
        final String room = "Deleted room " + System.currentTimeMillis();
        final String roomId = Rooms.create("l00100002", room, "z00100001");
        final MainActivity main = Launch.launch();
        final String text = "to delete " + System.currentTimeMillis();
        try (Peer li = Peer.login("l00100002")) {
            li.send("z00100001", "text/plain", text);
            ChatScreens.shows(main, text);
        }
        ChatScreens.shows(main, room);
        // Both conversations must hold messages first; otherwise the zero counts later would prove
        // nothing.
        assertTrue(count("select count(*) from t_msg where t_conversation_id = ?", "l00100002") > 0);
        assertTrue(count("select count(*) from t_msg where t_conversation_id = ?", roomId) > 0);

        delete(main, text);
        gone(main, text);
        assertEquals(0, count("select count(*) from t_msg where t_conversation_id = ?", "l00100002"));

        delete(main, room);
        gone(main, room);
        assertEquals(0, count("select count(*) from t_conversation where conversation_id = ?", roomId));
        assertTrue(count("select count(*) from t_msg where t_conversation_id = ?", roomId) > 0);
        assertEquals(0, count("select count(*) from t_msg where t_conversation_id = ? and soft_delete = 0", roomId));
    }

    /** Long-presses the row showing the text and picks the menu's only item. */
    private static void delete(MainActivity main, String text) {
        ListView list = (ListView) main.getTab(0).getView().findViewById(R.id.chat_list_lv);
        LastMsgAdapter adapter = (LastMsgAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        int row = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A row matches by its last message text or by its name. The loop keeps the last
            // match, and a miss leaves -1.
            if (text.equals(adapter.getItem(i).conversationContent) || text.equals(adapter.getItem(i).conversationName)) {
                row = i;
            }
        }
        assertFalse(row < 0);
        // The position is row + 1 because the list wraps its adapter in a HeaderViewListAdapter
        // with a header above the rows.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, row + 1, 0));
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.context_menu_list);
        // The menu must hold exactly one item, which is the delete action clicked next.
        assertEquals(1, menu.getAdapter().getCount());
        menu.performItemClick(null, 0, 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void gone(final MainActivity main, final String text) throws Exception {
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                return !main.describe().contains(text);
            }
        });
    }

    private static long count(String sql, String arg) {
        // A count(*) query without grouping always returns one row, so column 0 holds the count
        // without checking moveToFirst.
        Cursor cursor = W3mImDBHelper.getInstance().getDbManager().getDatabase().rawQuery(sql, new String[] {arg});
        try {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }
}
