package com.huawei.it.w3m.im.subscription.ui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;

import huawei.w3.MainActivity;

/**
 * Job 76: in a service number's chat, text typed and sent goes to the platform as #hx_input; the message is marked
 * sent and the platform's answer is shown and stored. A chat opened without a chat id closes.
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
        Pubsubs.waitFor(20000, new Callable<Boolean>() {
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

        assertTrue(Robolectric.buildActivity(PublicNoChatListActivity.class, new Intent()).setup().get().isFinishing());
    }
}
