/*
 * Saves a message in the SENDING state before launch, then starts the app and waits for three
 * results of the login. The chat tab title turns to chat_list, the stale message turns to FAIL,
 * and the current user and followed numbers are fetched. The waits run in that order and each
 * polls the database or app state, since these results arrive asynchronously. The final asserts
 * then check the user's employee id and that only numbers the platform returns as followed are
 * stored.
 */
package com.huawei.it.w3m.im.commom.util.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.State;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;

import huawei.w3.MainActivity;

/**
 * From the launcher the module logs in; the chat tab's title shows the connection, the current user is fetched,
 * a message left "sending" by an earlier run is marked failed, and the login sync stores the followed service numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginSyncTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void loginShowsStateAndSyncs() throws Exception {
        // The time-based packet id keeps this row distinct from rows left by earlier runs and is
        // the key the later poll reads it back by.
        final String packetId = "left-" + System.currentTimeMillis();
        MsgEntity left = new MsgEntity();
        left.packetId = packetId;
        left.conversationId = "l00100002";
        left.conversationType = ChatEntity.ChatType.SINGLE;
        left.msgSender = "z00100001";
        left.msgReceiver = "l00100002";
        left.msgType = "text/plain";
        left.msgContent = "Still sending " + packetId;
        // The send state is stored as the enum's name string, which is also what the FAIL check
        // compares against.
        left.msgSendState = State.SendState.SENDING.name();
        left.msgSendTime = String.valueOf(System.currentTimeMillis());
        // The row must be saved before launch so the login finds it as a message interrupted by an
        // earlier run.
        MsgDbHelper.getInstance().save(left);

        final MainActivity main = Launch.launch();
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                return main.getString(R.string.chat_list).equals(
                        ((TextView) main.getTab(0).getView().findViewById(R.id.w3_title)).getText().toString());
            }
        });
        // Polling by packet id tracks only this row, however many other messages the table holds.
        Services.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                return State.SendState.FAIL.name().equals(MsgDbHelper.getInstance().queryMsgByPacketId(packetId).msgSendState);
            }
        });
        // Both conditions are polled together because the user fetch and the number sync finish
        // independently; HX0002 being present marks the number sync as done.
        Services.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                return W3mApp.getInstance().getCurrentUser() != null && W3mApp.getInstance().getCurrentUser().employeeId != null
                        && PubsubDBHelper.getInstance().findById("HX0002") != null;
            }
        });
        assertEquals("00100001", W3mApp.getInstance().getCurrentUser().employeeId);
        assertTrue(PubsubDBHelper.getInstance().findById("HX0001").isSubscribed);
        // HX0003 is not stored, so the sync keeps only numbers the user follows.
        assertNull(PubsubDBHelper.getInstance().findById("HX0003"));
    }
}
