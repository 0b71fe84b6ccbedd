/*
 * Goes from the main screen's "+" menu to a one-to-one chat. It opens the start-chat picker and
 * checks two toasts shown when nothing is chosen: OK with no selection, and search with an empty
 * query. It waits for a given friend to appear in the list, ticks that friend and presses OK. OK
 * must then open the chat screen with that account as chat id, mark the chat id as new, and finish
 * the picker. A private helper finds the friend's row by account.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.ChatScreens;
import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.contact.Friends;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;

import huawei.w3.MainActivity;

/** "+" > start chat, tick one friend, OK opens the one-to-one chat. */
@RunWith(RobolectricTestRunner.class)
public class StartChatTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void pickOneFriendOpensChat() throws Exception {
        MainActivity main = Launch.launch();
        Friends.befriendOnline("l00100002");
        // The right button on the first tab opens a popup, whose start-chat entry is found through
        // the window that holds it.
        main.getTab(0).getView().findViewById(R.id.w3_right_button).performClick();
        ChatScreens.window(R.id.start_chat).findViewById(R.id.start_chat).performClick();
        // Robolectric records started activities instead of running them, so the picker is built
        // from the captured intent.
        Intent start = shadowOf(main).getNextStartedActivity();
        final StartChatActivity picker = Robolectric.buildActivity(StartChatActivity.class, start).setup().get();
        TextView ok = (TextView) picker.findViewById(R.id.start_chat_ok_btn);
        // With nothing ticked, OK is not clickable, yet a forced click still shows the
        // empty-selection prompt.
        assertFalse(ok.isClickable());
        ok.performClick();
        assertEquals(picker.getString(R.string.chat_list_select_empty_prompt), ShadowToast.getTextOfLatestToast());
        // Searching with an empty query shows a hint toast instead of searching.
        picker.findViewById(R.id.searchview_start_query).performClick();
        assertEquals(picker.getString(R.string.chat_list_search_hint_empty), ShadowToast.getTextOfLatestToast());

        final ListView friends = (ListView) picker.findViewById(R.id.start_chat_friend_list);
        // The friend list fills asynchronously, so this waits, with a limit of 10000, until the
        // friend's row exists.
        Services.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                return position(friends, "l00100002") >= 0;
            }
        });
        int row = position(friends, "l00100002");
        // A real row view is passed so that the list's click listener sees what a user tap would
        // give it.
        friends.performItemClick(friends.getAdapter().getView(row, null, friends), row, 0);
        // Ticking a friend makes OK clickable.
        assertTrue(ok.isClickable());
        ok.performClick();
        Intent chat = shadowOf(picker).getNextStartedActivity();
        assertEquals(ChatMsgActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("l00100002", chat.getStringExtra("chatId"));
        // This flag marks that the chat id did not exist before.
        assertTrue(chat.getBooleanExtra("createNewChatId", false));
        // The picker finishes itself once the chat is started.
        assertTrue(picker.isFinishing());
    }

    /**
     * Returns the adapter index of the ContactEntity whose contactsId equals the account. Rows of
     * other types are skipped. A null adapter or no match gives -1, so callers can test for "not
     * there yet".
     */
    private static int position(ListView list, String account) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ContactEntity && account.equals(((ContactEntity) item).contactsId)) {
                return i;
            }
        }
        return -1;
    }
}
