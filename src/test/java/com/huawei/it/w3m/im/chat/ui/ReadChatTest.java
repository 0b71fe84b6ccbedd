/*
 * Robolectric test of the chat screen with 20 text messages from a peer, stamped and numbered 01
 * to 20. The screen first holds the newest 15, and a drawn-out pull from the top adds the 5 older
 * ones. A second pull brings the "no more messages" toast. Back starts the main screen on the chat
 * tab and finishes the chat. A missing or unknown chat id closes the screen at setup, and a fresh
 * chat left empty is removed from storage after the screen is destroyed.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.huawei.it.w3m.im.ChatScreens;
import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.chat.adapter.MsgAdapter;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.handler.ConversationHandler;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;

import huawei.w3.MainActivity;

/** A chat shows its last 15 messages, a pull down shows 15 more; unread is cleared; back goes to the chat tab. */
@RunWith(RobolectricTestRunner.class)
public class ReadChatTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void lastFifteenThenPullForOlder() throws Exception {
        final MainActivity main = Launch.launch();
        final String stamp = "page " + System.currentTimeMillis() + " ";
        try (Peer li = Peer.login("l00100002")) {
            for (int i = 1; i <= 20; i++) {
                // Two-digit numbers make the first and last items of each page exact strings to
                // compare.
                li.send("z00100001", "text/plain", stamp + (i < 10 ? "0" + i : "" + i));
            }
        }
        ChatScreens.shows(main, stamp + "20");
        ChatMsgActivity chat = ChatScreens.openChat(main, "l00100002");
        final ListView messages = (ListView) chat.findViewById(R.id.chat_lv_msg);
        // The ListView wraps the message adapter with its header, so the inner adapter is read to
        // get positions without the header offset.
        final MsgAdapter adapter = (MsgAdapter) ((HeaderViewListAdapter) messages.getAdapter()).getWrappedAdapter();
        Services.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getCount() == 15;
            }
        });
        // The first page is the 15 newest, so it runs from 06 to 20.
        assertEquals(stamp + "06", adapter.getItem(0).msgContent);
        assertEquals(stamp + "20", adapter.getItem(14).msgContent);
        assertEquals(ContactDBHelper.getInstance().findByAccount("l00100002").nickName,
                ((TextView) chat.findViewById(R.id.w3_title)).getText().toString());
        // Opening the chat has set the conversation's unread count to 0.
        assertEquals(0, ConversationDbHelper.getInstance().queryConversationInfoByConversationId("l00100002").unreadCount);

        // pull down from the top of the list
        Launch.settle(main, 3000);
        messages.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, messages.getFirstVisiblePosition());
        // The drag goes down at y 10, moves in 20-pixel steps from 30 to 610 (30 moves), idling 16
        // ms after each, and lifts at 610 at 700 ms.
        long t = SystemClock.uptimeMillis();
        messages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 30; y <= 610; y += 20) {
            messages.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); // a frame: the header grows
        }
        messages.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 10, 610, 0));
        Services.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                // 20 means the pull loaded exactly the 5 older messages.
                return adapter.getCount() == 20;
            }
        });
        // After the load the oldest message, 01, is first.
        assertEquals(stamp + "01", adapter.getItem(0).msgContent);
        // nothing older: a second pull says so
        Services.idle(1000);
        Screen.pullDown(messages);
        Screen.waitToast(chat.getString(R.string.w3s_no_msg));

        chat.onBackPressed();
        Intent back = shadowOf(chat).getNextStartedActivity();
        // Back does not only finish; it starts the main screen with the chat list tab named in
        // TAB_INDEX.
        assertEquals("huawei.w3.MainActivity", back.getComponent().getClassName());
        assertEquals("ChatListFragment", back.getStringExtra("TAB_INDEX"));
        assertTrue(chat.isFinishing());

        // no chat id, or no stored conversation: the screen closes
        assertTrue(Robolectric.buildActivity(ChatMsgActivity.class, new Intent()).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(ChatMsgActivity.class, new Intent().putExtra("chatId", "nobody"))
                .setup().get().isFinishing());
        // a new chat left without a message is not kept
        ConversationHandler.getInstance().getChatId("w00100003", ChatEntity.ChatType.SINGLE);
        ActivityController<ChatMsgActivity> empty = Robolectric.buildActivity(ChatMsgActivity.class,
                new Intent().putExtra("chatId", "w00100003")).setup();
        // The screen is taken through pause, stop and destroy, after which storage is polled for
        // up to 10 s until the conversation is gone.
        empty.pause().stop().destroy();
        Services.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                return ConversationDbHelper.getInstance().queryConversationInfoByConversationId("w00100003") == null;
            }
        });
        assertNull(ConversationDbHelper.getInstance().queryConversationInfoByConversationId("w00100003"));
    }
}
