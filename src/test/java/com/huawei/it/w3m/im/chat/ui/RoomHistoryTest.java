/*
 * Before launch, l00100002 creates a room with z00100001, names it with a unique stamp and posts
 * twenty messages, m1 to m20. After launch the chat list must show m20 for the room, and the
 * opened chat must show m20 but not m1. A pull-down with the network off must not bring m1. With
 * the network on it must, and m1 must then come before m20 in the list. The shown helper flattens
 * the list's message rows into one string for these checks.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Rooms;
import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.xmpp.action.XmppRoomChatAction;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;

import huawei.w3.MainActivity;

/**
 * Messages sent to a room while the user was away come at login, the newest first (the chat tab shows the
 * last one); pulling down in the chat brings the older ones from the server, but only while online.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomHistoryTest {

    @Test
    public void awayMessagesAndOlderHistory() throws Exception {
        Services.start();
        final String stamp = "h" + System.currentTimeMillis();
        Services.asUser("l00100002", new Callable<Void>() {
            public Void call() throws Exception {
                String roomId = XmppRoomChatAction.getInstance().createRoom(Arrays.asList("z00100001"));
                XmppRoomChatAction.getInstance().renameRoom(roomId, stamp);
                // Message i gets packet id stamp-i and text "stamp mi"; shown strips the stamp
                // prefix again, so rows read " m1 ", " m2 " and so on.
                for (int i = 1; i <= 20; i++) {
                    XmppRoomChatAction.getInstance().sendMessage(roomId, "{}", stamp + "-" + i, stamp + " m" + i,
                            MessageType.TEXT_PLAIN, "", "");
                }
                return null;
            }
        });
        final MainActivity main = Launch.launch();
        Rooms.await(stamp + " m20 |", new Callable<String>() {
            public String call() {
                return main.describe();
            }
        });
        final ChatMsgActivity chat = Rooms.openChat(main, stamp);
        final ListView list = (ListView) chat.findViewById(R.id.chat_lv_msg);
        Rooms.await(" m20 ", new Callable<String>() {
            public String call() {
                return shown(list);
            }
        });
        // shown(list) is the assertion message, so a failure prints what the list held.
        assertFalse(shown(list), shown(list).contains(" m1 "));

        Rooms.network(false);
        Screen.pullDown(list);
        // When nothing should arrive there is no event to wait for, so the test sleeps and lets
        // the main screen settle for a fixed time before checking that m1 is still absent.
        Thread.sleep(2000);
        Launch.settle(main, 2000);
        assertFalse(shown(list), shown(list).contains(" m1 "));
        // The network is switched back on before the second pull-down, which must now load the
        // older rows.
        Rooms.network(true);

        Screen.pullDown(list);
        Rooms.await(" m1 ", new Callable<String>() {
            public String call() {
                return shown(list);
            }
        });
        // Rows are read in adapter order, so m1 having the lower index means the older history
        // went above m20.
        assertTrue(shown(list).indexOf(" m1 ") < shown(list).indexOf(" m20 "));
    }

    /** The texts of the chat's message rows, oldest first. */
    private static String shown(ListView list) {
        // Starting with a space and appending one after each text brackets every entry with
        // spaces, so " m1 " cannot match inside " m10 ". The regex removes "h" plus digits plus a
        // space, so "h123 m7" becomes "m7". Adapter items that are not MsgEntity are skipped.
        StringBuilder sb = new StringBuilder(" ");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MsgEntity) {
                sb.append(((MsgEntity) item).msgContent.replaceFirst("^h\\d+ ", "")).append(' ');
            }
        }
        return sb.toString();
    }
}
