/*
 * Opens a chat and has a peer logged in as the partner send twenty texts, of which only the one
 * with index 3 starts with "needle". It waits for at least 21 stored messages, then goes from the
 * chat to its details and on to the find screen. Typing "needle" must give one hit and "hay"
 * nineteen, and clearing the query must list all messages again. Tapping the needle hit must open
 * the result screen scrolled to that message, and cancel must finish the search screen.
 * Robolectric builds each screen from the intent the one before it started.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;

/** Details, find messages: typing filters the chat's messages; a hit opens the chat at that message. */
@RunWith(RobolectricTestRunner.class)
public class SearchMessagesTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void foundMessageIsShownInItsChat() throws Exception {
        final long now = System.currentTimeMillis();
        final ChatMsgActivity chat = ChatScreen.openChatWith("l00100002", "search " + now);
        try (Peer li = Peer.login("l00100002")) {
            for (int i = 0; i < 20; i++) {
                // Index 3 gets "needle 3 <now>" and the other nineteen get "hay i <now>"; the time
                // suffix makes every text unique, so a match on content finds only these.
                li.send("z00100001", "text/plain", (i == 3 ? "needle " : "hay ") + i + " " + now);
            }
        }
        ChatScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                // At least 21 rows must be stored for the conversation before searching, so the
                // counts below do not race the incoming messages.
                return MsgDbHelper.getInstance().queryAllMsgByConversationId("l00100002").size() >= 21;
            }
        });

        chat.findViewById(R.id.w3_right_button).performClick();
        ChatDetailInfoActivity details = Robolectric.buildActivity(ChatDetailInfoActivity.class,
                shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
        details.findViewById(R.id.ev_find_msg).performClick();
        Intent find = shadowOf(details).getNextStartedActivity();
        // The find screen must be scoped to this chat's id.
        assertEquals("l00100002", find.getStringExtra("chatId"));
        SearchMsgsActivity search = Robolectric.buildActivity(SearchMsgsActivity.class, find).setup().get();
        ((EditText) search.findViewById(R.id.searchview_query)).setText("needle");
        final ListView results = (ListView) search.findViewById(R.id.lv_searchresult);
        assertEquals(1, results.getAdapter().getCount());
        MsgEntity hit = (MsgEntity) results.getAdapter().getItem(0);
        assertEquals("needle 3 " + now, hit.msgContent);
        ((EditText) search.findViewById(R.id.searchview_query)).setText("hay");
        // 19 because every message except index 3 contains "hay".
        assertEquals(19, results.getAdapter().getCount());
        // a cleared query brings the chat's messages back
        ((EditText) search.findViewById(R.id.searchview_query)).setText("");
        // The full list after clearing is waited for rather than asserted at once.
        ChatScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return results.getAdapter().getCount() >= 21;
            }
        });
        ((EditText) search.findViewById(R.id.searchview_query)).setText("needle");

        results.performItemClick(results.getChildAt(0), 0, 0);
        Intent show = shadowOf(search).getNextStartedActivity();
        // The tap must pass the hit's packet id to the result screen as msgId.
        assertEquals(hit.packetId, show.getStringExtra("msgId"));
        final SearchMsgResultActivity result = Robolectric.buildActivity(SearchMsgResultActivity.class, show).setup().get();
        final ListView messages = (ListView) result.findViewById(R.id.chat_lv_msg);
        ChatScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return messages.getAdapter() != null && messages.getAdapter().getCount() >= 21;
            }
        });
        Services.idle(100);
        // The hit must be the first visible row, which shows the result screen scrolled to it; the
        // idle lets that scroll apply.
        assertEquals(hit.packetId, ((MsgEntity) messages.getItemAtPosition(messages.getFirstVisiblePosition())).packetId);
        assertTrue(ChatScreen.find(messages, "needle 3 " + now) != null);

        search.findViewById(R.id.tv_cancel).performClick();
        assertTrue(search.isFinishing());
    }
}
