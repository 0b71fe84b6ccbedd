/*
 * Creates a room and a one-to-one chat with account l00100002, then opens the chat's details
 * through the right title button. It drives the confirm dialog for clearing messages: cancel keeps
 * the rows, and confirm deletes them and the conversation record. The details activity is built by
 * hand from the intent the chat started for a result. Its result is passed back with
 * receiveResult, because Robolectric does not start activities or route results on its own. The
 * same intent, pointed at the room as MULTI, then opens the group details, whose clear row is
 * hidden.
 */
package com.huawei.it.w3m.im.chat.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.ChatScreens;
import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Rooms;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.ui.ChatDetailInfoActivity;
import com.huawei.it.w3m.im.chat.ui.ChatMsgActivity;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;

import huawei.w3.MainActivity;

/** Details > clear > confirm deletes a one-to-one chat's messages and closes the chat; groups have no "clear". */
@RunWith(RobolectricTestRunner.class)
public class ClearHistoryTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void confirmedClearDeletesMessagesAndClosesChat() throws Exception {
        final String roomId = Rooms.create("l00100002", null, "z00100001");
        MainActivity main = Launch.launch();
        String text = "clear me " + System.currentTimeMillis();
        try (Peer li = Peer.login("l00100002")) {
            li.send("z00100001", "text/plain", text);
        }
        ChatScreens.shows(main, text);
        ChatMsgActivity chat = ChatScreens.openChat(main, "l00100002");
        chat.findViewById(R.id.w3_right_button).performClick();
        ShadowActivity.IntentForResult details = shadowOf(chat).getNextStartedActivityForResult();
        // setup drives the activity through create, start and resume, so the layout exists before
        // the clicks.
        ChatDetailInfoActivity screen = Robolectric.buildActivity(ChatDetailInfoActivity.class, details.intent).setup().get();

        // cancel keeps everything
        screen.findViewById(R.id.ev_clean_msg).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_negative_button).performClick();
        assertFalse(confirm.isShowing());
        assertFalse(messages().isEmpty());

        screen.findViewById(R.id.ev_clean_msg).performClick();
        confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.dialog_positive_button).performClick();
        assertTrue(messages().isEmpty());
        // Confirming also removes the conversation record keyed by the peer account.
        assertNull(ConversationDbHelper.getInstance().queryConversationInfoByConversationId("l00100002"));
        assertEquals(screen.getString(R.string.chat_already_clean), ShadowToast.getTextOfLatestToast());

        screen.onBackPressed();
        // Back after a clear reports RESULT_OK, and handing that result to the chat makes the chat
        // finish.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(chat).receiveResult(details.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(chat.isFinishing());

        // a group's details have no "clear" row
        final ChatDetailInfoActivity group = Robolectric.buildActivity(ChatDetailInfoActivity.class,
                details.intent.putExtra("chatId", roomId).putExtra("chatType", "MULTI")).setup().get();
        // Waits for the row instead of asserting at once, because the group layout may fill in
        // later.
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                return group.findViewById(R.id.ev_clean_msg) != null;
            }
        });
        assertEquals(View.GONE, group.findViewById(R.id.ev_clean_msg).getVisibility());
    }

    private static List<MsgEntity> messages() {
        // Reads up to 15 local SINGLE messages of the l00100002 conversation; an empty list means
        // the clear reached the database.
        return MsgDbHelper.getInstance().queryMsgByLocal("SINGLE", "", null, "l00100002", 15);
    }
}
