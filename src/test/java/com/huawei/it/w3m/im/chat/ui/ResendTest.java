/*
 * Drives one chat through three resends after the connection is dropped. Two texts are sent while
 * logged out, and a picture is picked whose file does not exist yet; each ends in the message
 * database with send state FAIL. After logging back in and writing the picture file, the first
 * text is resent from its long-press menu, the second by tapping its state icon and confirming,
 * and the picture from its long-press menu. A peer logged in as the chat partner must receive all
 * three. The picture's stored doc id must resolve in the document store and equal the docId in the
 * body the peer received.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.alibaba.fastjson.JSON;
import com.huawei.it.w3m.im.Documents;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.xmpp.action.XmppAuthenticationAction;

/** A failed message is sent again from its menu or its red mark; a picture never stored is uploaded first. */
@RunWith(RobolectricTestRunner.class)
public class ResendTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    /**
     * Reads the send state straight from the message database by packet id, so each call sees the
     * latest stored value rather than a copy held by the test.
     */
    private static String state(String packetId) {
        return MsgDbHelper.getInstance().queryMsgByPacketId(packetId).msgSendState;
    }

    /**
     * The condition re-reads the state on every call, so ChatScreen.await sees a change that
     * happens after it starts, such as FAIL turning into SUCCEED after a resend.
     */
    private static void await(final String packetId, final String wanted) throws Exception {
        ChatScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return wanted.equals(state(packetId));
            }
        });
    }

    @Test
    public void failedMessagesAreResent() throws Exception {
        long now = System.currentTimeMillis();
        final ChatMsgActivity chat = ChatScreen.openChatWith("l00100002", "resend " + now);
        EditText input = (EditText) chat.findViewById(R.id.et_content);

        // the connection is lost: what is sent now fails
        XmppAuthenticationAction.getInstance().logout();
        final String first = "first " + now;
        final String second = "second " + now;
        for (String text : new String[] {first, second}) {
            input.setText(text);
            ChatScreen.touch(chat.findViewById(R.id.btn_send));
        }
        // Messages are found by their text, which contains the current time, so only the rows sent
        // just above can match.
        final MsgEntity one = MsgDbHelper.getInstance().getMsgByContentAndChatId(first, "l00100002");
        final MsgEntity two = MsgDbHelper.getInstance().getMsgByContentAndChatId(second, "l00100002");
        await(one.packetId, "FAIL");
        await(two.packetId, "FAIL");
        // a picture that was gone when it was to be stored
        ChatScreen.touch(chat.findViewById(R.id.ib_more));
        // The idle gives the more panel time to lay out its grid, because getChildAt returns a
        // view only once children exist; item 0 is the gallery pick.
        Services.idle(300);
        GridView more = (GridView) chat.findViewById(R.id.gv_more);
        more.performItemClick(more.getChildAt(0), 0, 0);
        // The file is named but not written, so the picture cannot be stored when it is sent and
        // its message fails; it is written only after login, further down.
        File late = new File(chat.getCacheDir(), "late" + now + ".png");
        // Answers the started picker as the gallery would, handing back the not-yet-existing
        // file's Uri.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(late)));
        List<MsgEntity> images = MsgDbHelper.getInstance().queryMsgEntityByMsgType("l00100002", "file/image");
        final MsgEntity picture = images.get(0);
        await(picture.packetId, "FAIL");

        XmppAuthenticationAction.getInstance().login();
        // Each resend below must run on an authenticated connection, so nothing continues until
        // isAuthenticated turns true or the wait gives up.
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return XmppAuthenticationAction.getInstance().isAuthenticated();
            }
        });
        // Writing an 8 by 8 PNG now gives the picture resend a readable file to upload.
        try (FileOutputStream out = new FileOutputStream(late)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The peer logs in before any resend so it can collect all three messages in its received
        // list; try-with-resources closes it when the checks end.
        try (final Peer peer = Peer.login("l00100002")) {
            ChatScreen.longPress(chat, first);
            ChatScreen.choose(chat.getString(R.string.w3s_retransmission));
            await(one.packetId, "SUCCEED");

            // the red mark beside the message, then OK
            View row = ChatScreen.message(chat, second);
            // Climbs from the view holding the message text until an ancestor contains the state
            // icon; that ancestor is the whole message row.
            while (row.findViewById(R.id.iv_state) == null) {
                row = (View) row.getParent();
            }
            assertEquals(View.VISIBLE, row.findViewById(R.id.iv_state).getVisibility());
            row.findViewById(R.id.iv_state).performClick();
            ChatScreen.confirm();
            await(two.packetId, "SUCCEED");

            ListView list = (ListView) chat.findViewById(R.id.chat_lv_msg);
            // Scrolling to the end makes the picture, the newest message, a visible child, because
            // a ListView keeps child views only for rows on screen.
            list.setSelection(list.getCount() - 1);
            Services.idle(100);
            list.getChildAt(list.getChildCount() - 2).findViewById(R.id.img_content).performLongClick(); // above the footer
            ChatScreen.choose(chat.getString(R.string.w3s_retransmission));
            await(picture.packetId, "SUCCEED");
            // Needs both texts found by content and at least three messages in all, the third
            // being the picture.
            ChatScreen.await(new Callable<Boolean>() {
                public Boolean call() {
                    return peer.find(first) != null && peer.find(second) != null
                            && peer.received.size() >= 3;
                }
            });
            // Reads the row again because the doc id is written to the database during the resend,
            // after the entity loaded earlier.
            String docId = MsgDbHelper.getInstance().queryMsgByPacketId(picture.packetId).msgDocId;
            assertNotNull(Documents.get(docId));
            // Finds the picture message the peer received by its file name and compares the docId
            // field of its JSON body with the stored one.
            assertEquals(docId, JSON.parseObject(peer.find("late" + now).getBody()).getString("docId"));
        }
    }
}
