package com.huawei.it.w3m.im.subscription.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.w3.mobile.core.system.HostSettings;

import huawei.w3.MainActivity;

/**
 * A service number's chat shows its last 10 messages and a pull-down brings older ones, 10 at a time. Text
 * typed and sent goes to the platform as #hx_input; the message is marked sent and the platform's answer is shown and
 * stored. A picture from the album is uploaded and sent, and the platform confirms it. A BLACKLISTED event from the
 * platform hides the input bar and the details button. A chat opened without a chat id closes.
 */
@RunWith(RobolectricTestRunner.class)
public class PubsubChatTest {

    @Test
    public void textIsAnswered() throws Exception {
        MainActivity main = Pubsubs.launchFollowing("HX0001");
        final PublicNoChatListActivity chat = Pubsubs.openChat(main, "IT Service");
        chat.findViewById(R.id.service_bottom_bar_menu_to_input_ib).performClick();
        final String text = "help " + System.currentTimeMillis();
        ((EditText) chat.findViewById(R.id.et_content)).setText(text);
        View send = chat.findViewById(R.id.btn_send);
        // the bar sends on the touch, not on the click
        send.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        send.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return Pubsubs.chatText(chat).contains("Send 'password' to reset your password");
            }
        });
        assertTrue(Pubsubs.chatText(chat), Pubsubs.chatText(chat).contains(text));
        boolean sent = false;
        boolean answer = false;
        for (MsgEntity m : MsgDbHelper.getInstance().findAll("t_conversation_id = ?", new String[] {"HX0001"})) {
            sent |= m.msgContent.contains(text) && "SUCCEED".equals(m.msgSendState);
            answer |= m.msgContent.contains("Send 'password' to reset your password");
        }
        assertTrue("sent " + sent + ", answer stored " + answer, sent && answer);

        // a picture from the album goes to the document store, then to the platform
        chat.findViewById(R.id.ib_more).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Services.waitFor(5000, new Callable<Boolean>() {
            public Boolean call() {
                return chat.findViewById(R.id.gv_more) != null;
            }
        });
        ((GridView) chat.findViewById(R.id.gv_more)).performItemClick(null, 0, 0);
        Intent album = shadowOf(chat).getNextStartedActivityForResult().intent;
        File picture = File.createTempFile("album", ".png");
        Files.write(picture.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        shadowOf(chat).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        final String received = "received your picture " + picture.getName();
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return Pubsubs.chatText(chat).contains(received);
            }
        });

        // four more questions and answers make 12 messages; opened again, the chat shows 10, a pull-down the rest
        for (int i = 1; i <= 4; i++) {
            final String question = "question " + i;
            Pubsubs.say(chat, question);
            Services.waitFor(20000, new Callable<Boolean>() {
                public Boolean call() {
                    return Pubsubs.chatText(chat).contains("No answer for '" + question + "'");
                }
            });
        }
        final int stored = MsgDbHelper.getInstance().findAll("t_conversation_id = ? and soft_delete = ?",
                new String[] {"HX0001", "0"}).size();
        final PublicNoChatListActivity again = Pubsubs.openChat(main, "IT Service");
        final ListView list = (ListView) again.findViewById(R.id.service_chat_list);
        assertEquals(10, rows(list));
        Screen.pullDown(list);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == Math.min(stored, 20);
            }
        });

        // the platform puts the user on the number's black list: the open chat loses its input bar and details button
        try (Peer platform = Peer.login(HostSettings.get("platform.account"))) {
            platform.send("z00100001", "event/pubsub", "{\"MsgType\":\"event/pubsub\",\"nodeId\":\"HX0001\",\"eventType\":\"BLACKLISTED\"}");
        }
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return again.findViewById(R.id.service_bottom_bar_root).getVisibility() == View.GONE
                        && again.findViewById(R.id.w3_right_button).getVisibility() == View.GONE;
            }
        });

        assertTrue(Robolectric.buildActivity(PublicNoChatListActivity.class, new Intent()).setup().get().isFinishing());
    }

    private static int rows(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }
}
