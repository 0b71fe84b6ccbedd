/*
 * Sends pictures into a chat through the more panel and answers each started activity as the
 * gallery or camera would. A gallery pick and a camera shot must each end with send state SUCCEED.
 * The peer logged in as the partner must get each as a file/image message whose docId equals the
 * stored one, and the document store must hold the file's exact bytes. Three refusals follow: an
 * upper-case file name gets a toast and no message, a camera that left no file gets a toast, and
 * an unreadable pick leaves a FAIL message without a doc id. The helper more opens an item, and
 * imageOf finds a message by its file name.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.packet.Message;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import com.alibaba.fastjson.JSON;
import com.huawei.it.w3m.im.Documents;
import com.huawei.it.w3m.im.Media;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;

/** A picture from the gallery or the camera is put into the document store and sent with its doc id. */
@RunWith(RobolectricTestRunner.class)
public class SendPictureTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    /** More, then the item at index (0 photo, 1 camera): the other app it starts. */
    private static IntentForResult more(ChatMsgActivity chat, int index) throws Exception {
        // Touching the more button and then idling lets the grid lay out, since getChildAt returns
        // views only after that.
        ChatScreen.touch(chat.findViewById(R.id.ib_more));
        Services.idle(300);
        GridView items = (GridView) chat.findViewById(R.id.gv_more);
        items.performItemClick(items.getChildAt(index), index, index);
        // Returns the activity the item started for a result, so the caller can check it and
        // answer it.
        return shadowOf(chat).getNextStartedActivityForResult();
    }

    /** The image messages of the chat whose local file is this one. */
    private static MsgEntity imageOf(File file) {
        // Scans the chat's rows for a message whose content mentions the file's name and returns
        // the first, or null if there is none. File names carry the current time, so each file
        // matches at most one message.
        List<MsgEntity> all = MsgDbHelper.getInstance().queryAllMsgByConversationId("l00100002");
        for (MsgEntity m : all) {
            if (m.msgContent != null && m.msgContent.contains(file.getName())) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void galleryAndCameraPicturesAreSent() throws Exception {
        Media.install();
        long now = System.currentTimeMillis();
        final ChatMsgActivity chat = ChatScreen.openChatWith("l00100002", "pictures " + now);
        try (final Peer peer = Peer.login("l00100002")) {
            // gallery: the chooser of images, answered with a picked file
            IntentForResult pick = more(chat, 0);
            assertEquals(273, pick.requestCode);
            // The gallery item starts a chooser, so the real GET_CONTENT request for images is
            // wrapped in its EXTRA_INTENT.
            Intent wanted = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT, wanted.getAction());
            assertEquals("image/*", wanted.getType());
            final File picked = ChatScreen.picture(new File(chat.getCacheDir(), "picked" + now + ".png"), Bitmap.CompressFormat.PNG);
            shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

            // camera: it writes its picture where the app asked
            IntentForResult shot = more(chat, 1);
            assertEquals(546, shot.requestCode);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
            // The camera is answered by writing a JPEG at the EXTRA_OUTPUT path the app supplied
            // and returning OK with no data, as a camera does when given an output path.
            final File taken = ChatScreen.picture(new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()),
                    Bitmap.CompressFormat.JPEG);
            shadowOf(chat).receiveResult(shot.intent, Activity.RESULT_OK, null);

            ChatScreen.await(new Callable<Boolean>() {
                public Boolean call() {
                    // imageOf is called again on every check because the stored rows change state
                    // while sending.
                    return imageOf(picked) != null && "SUCCEED".equals(imageOf(picked).msgSendState)
                            && imageOf(taken) != null && "SUCCEED".equals(imageOf(taken).msgSendState)
                            && peer.received.size() >= 2;
                }
            });
            for (File file : new File[] {picked, taken}) {
                MsgEntity sent = imageOf(file);
                Message got = null;
                // Keeps the received message whose stanza id equals the stored packet id; got
                // stays null if none matches.
                for (Message m : peer.received) {
                    got = sent.packetId.equals(m.getStanzaId()) ? m : got;
                }
                assertEquals("file/image", Peer.type(got));
                String docId = JSON.parseObject(got.getBody()).getString("docId");
                assertEquals(sent.msgDocId, docId);
                // The store must hold byte for byte the file that was picked or taken.
                assertArrayEquals(Files.readAllBytes(file.toPath()), Documents.get(docId));
            }
        }

        // only lower-case picture names are taken
        IntentForResult pick = more(chat, 0);
        File upper = ChatScreen.picture(new File(chat.getCacheDir(), "UPPER" + now + ".JPG"), Bitmap.CompressFormat.JPEG);
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(upper)));
        // The refusal shows the choose-picture tip as the latest toast, and no message row is
        // created for that file.
        assertEquals(chat.getString(R.string.choose_pic_tip), ShadowToast.getTextOfLatestToast());
        assertNull(imageOf(upper));

        // a camera that left no picture
        IntentForResult shot = more(chat, 1);
        // The app's output file is deleted before answering, so the OK result points at a missing
        // picture.
        new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete();
        shadowOf(chat).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertEquals(chat.getString(R.string.error_takepic_filenotfound), ShadowToast.getTextOfLatestToast());

        // a picture that cannot be read is not stored: the message fails
        pick = more(chat, 0);
        // This file is never written, so it cannot be read when the picture is stored and its
        // message fails.
        final File gone = new File(chat.getCacheDir(), "gone" + now + ".png");
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        ChatScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return "FAIL".equals(imageOf(gone).msgSendState);
            }
        });
        // The failed message has no doc id, either null or empty.
        assertTrue(imageOf(gone).msgDocId == null || imageOf(gone).msgDocId.isEmpty());
    }
}
