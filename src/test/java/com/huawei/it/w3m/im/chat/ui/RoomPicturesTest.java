/*
 * Two tests of the picture grid that opens in History mode. The first uploads a small PNG to the
 * document store. l00100002 then creates and names a room and posts two image messages with that
 * doc id plus one text. From the details, the pictures entry must start the grid in History mode,
 * the grid must hold exactly the two images, and tapping one must start the preview with an image
 * message's id. The second writes 101 image rows straight into the message database, opens the
 * grid on that chat id, expects 100 tiles, and expects all 101 after execue.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.GridView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Documents;
import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Rooms;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.xmpp.action.XmppRoomChatAction;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.it.w3m.im.xmpp.util.XmppMessageUtil;

/** Details, "pictures": the room's pictures in a grid; a tap previews that picture's message. */
@RunWith(RobolectricTestRunner.class)
public class RoomPicturesTest {

    @Test
    public void picturesOfTheRoom() throws Exception {
        Services.start();
        final String name = "Pictures " + System.currentTimeMillis();
        final String docId = upload();
        Services.asUser("l00100002", new Callable<Void>() {
            public Void call() throws Exception {
                String roomId = XmppRoomChatAction.getInstance().createRoom(Arrays.asList("z00100001"));
                XmppRoomChatAction.getInstance().renameRoom(roomId, name);
                // Packet ids end in -p1 and -p2, so the preview's msgId can be checked by prefix;
                // both messages point at the same uploaded doc id.
                for (String id : new String[] {name + "-p1", name + "-p2"}) {
                    XmppRoomChatAction.getInstance().sendMessage(roomId, "{}", id,
                            XmppMessageUtil.buildImageMessageContent("", "android", docId), MessageType.FILE_IMAGE, "", "");
                }
                // The plain text message makes the expected count of 2 show that non-image
                // messages are left out of the grid.
                XmppRoomChatAction.getInstance().sendMessage(roomId, "{}", name + "-t", "no picture",
                        MessageType.TEXT_PLAIN, "", "");
                return null;
            }
        });
        ChatDetailInfoActivity details = Rooms.openDetails(Rooms.openChat(Launch.launch(), name));
        details.findViewById(R.id.multi_picture).performClick();
        Intent intent = Rooms.nextStarted(details);
        assertEquals("History", intent.getStringExtra("multiimage"));
        MultiImageChooserActivity pictures = Robolectric.buildActivity(MultiImageChooserActivity.class, intent).setup().get();
        final GridView grid = (GridView) pictures.findViewById(R.id.gridview);
        // The adapter may not be set yet when the screen is built, hence the null check inside the
        // condition.
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 2;
            }
        });
        // Taps the tile at index 1; either picture satisfies the check below, because only the -p
        // prefix is compared.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        Intent preview = Rooms.nextStarted(pictures);
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(true, preview.getStringExtra("msgId").startsWith(name + "-p"));
    }

    /** A room with more pictures than one page of 100: reaching the end of the grid loads the rest. */
    @Test
    public void picturesPastOnePage() throws Exception {
        Services.start();
        String chatId = "pages" + System.currentTimeMillis();
        List<MsgEntity> pictures = new ArrayList<MsgEntity>();
        // 101 rows is one more than the 100 expected before more are loaded, so exactly one row is
        // left for the second load.
        for (int i = 0; i < 101; i++) {
            MsgEntity picture = new MsgEntity();
            picture.packetId = chatId + "-" + i;
            picture.conversationId = chatId;
            picture.msgType = MessageType.FILE_IMAGE.getValue();
            picture.msgContent = XmppMessageUtil.buildImageMessageContent("", "android", "doc" + i);
            // Send times rise by one per row, giving the rows a strict order.
            picture.msgSendTime = String.valueOf(1700000000000L + i);
            pictures.add(picture);
        }
        MsgDbHelper.getInstance().saveAll(pictures);
        // Built directly with History mode and the chat id, without going through the details
        // screen.
        Intent intent = new Intent().putExtra("multiimage", "History").putExtra("chatId", chatId);
        MultiImageChooserActivity screen = Robolectric.buildActivity(MultiImageChooserActivity.class, intent).setup().get();
        final GridView grid = (GridView) screen.findViewById(R.id.gridview);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() == 100;
            }
        });
        // Called directly in place of scrolling to the grid's end, which is what triggers loading
        // the rest.
        screen.execue();
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() == 101;
            }
        });
    }

    /** A small picture put into the document store; returns its id. */
    private static String upload() throws Exception {
        // Encodes a 4 by 4 RGB image as PNG in memory with the desktop ImageIO API; Documents.put
        // stores it and returns the id the messages refer to.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "png", png);
        return Documents.put("p.png", png.toByteArray());
    }
}
