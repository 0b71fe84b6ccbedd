/*
 * Checks the details screen of a single chat, reached from the chat's right title button. A peer
 * sends a message so the conversation exists, the chat is opened from the tab, and the details
 * activity is built from the intent the chat started for a result. The member grid must hold
 * exactly the peer's tile and the plus tile. Taps on them and on the find-messages entry must
 * start the contact card, the member picker in add mode, and the message search, each carrying the
 * peer's id. Finally, details started without a usable chat id close themselves.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.ChatScreens;
import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.Member;
import com.huawei.it.w3m.im.contact.ui.VcardActivity;

import huawei.w3.MainActivity;

/** The chat's title button opens its details: the other person, "+", find messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatDetailTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void detailsShowPeerAndPlusTiles() throws Exception {
        MainActivity main = Launch.launch();
        try (Peer li = Peer.login("l00100002")) {
            // The message makes the conversation exist so openChat can find it, and the timestamp
            // keeps its text unique.
            li.send("z00100001", "text/plain", "details " + System.currentTimeMillis());
        }
        ChatMsgActivity chat = ChatScreens.openChat(main, "l00100002");
        chat.findViewById(R.id.w3_right_button).performClick();
        Intent open = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(ChatDetailInfoActivity.class.getName(), open.getComponent().getClassName());
        // A single chat is marked by the SINGLE value of the chatType string extra.
        assertEquals(ChatEntity.ChatType.SINGLE, open.getStringExtra("chatType"));

        ChatDetailInfoActivity details = Robolectric.buildActivity(ChatDetailInfoActivity.class, open).setup().get();
        assertEquals(details.getString(R.string.chat_detailinfo_title),
                ((TextView) details.findViewById(R.id.w3_title)).getText().toString());
        GridView tiles = (GridView) details.findViewById(R.id.gv_member);
        // Two tiles: the one other person and the plus.
        assertEquals(2, tiles.getAdapter().getCount());
        assertEquals(Member.Type.USER, ((Member) tiles.getAdapter().getItem(0)).getType());
        assertEquals(Member.Type.PLUS, ((Member) tiles.getAdapter().getItem(1)).getType());

        // A null view with position 0 and id 0 fires the grid's item listener directly.
        tiles.performItemClick(null, 0, 0);
        Intent card = shadowOf(details).getNextStartedActivity();
        assertEquals(VcardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("l00100002", card.getStringExtra("w3account"));
        tiles.performItemClick(null, 1, 0);
        Intent add = shadowOf(details).getNextStartedActivity();
        assertEquals(StartChatActivity.class.getName(), add.getComponent().getClassName());
        // With -1 as the default, the mode extra must have been set to ADD_MEMBER.
        assertEquals(StartChatActivity.ADD_MEMBER, add.getIntExtra("mode", -1));
        assertEquals("l00100002", add.getStringExtra("chatId"));
        details.findViewById(R.id.ev_find_msg).performClick();
        Intent find = shadowOf(details).getNextStartedActivity();
        assertEquals(SearchMsgsActivity.class.getName(), find.getComponent().getClassName());
        assertEquals("l00100002", find.getStringExtra("chatId"));

        // no chat id, or neither a stored conversation nor a chat type: the screen closes
        assertTrue(Robolectric.buildActivity(ChatDetailInfoActivity.class, new Intent()).setup().get().isFinishing());
        // An id given alone, without a chatType extra, is expected to close the screen as well.
        assertTrue(Robolectric.buildActivity(ChatDetailInfoActivity.class, new Intent().putExtra("chatId", "w00100003"))
                .setup().get().isFinishing());
    }
}
