/*
 * Drives a chat screen under Robolectric to check the long-press menu. A plain text message offers
 * Copy, and Copy puts its exact text on the clipboard. A card and an animated face sent by a peer
 * do not offer Copy. The shared services start once per class, the chat opens through the
 * ChatScreen helpers, and the peer messages go out through a short-lived Peer login before the
 * list is polled.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ListView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;

/** Long-press, Copy puts the raw text on the clipboard; animated faces and cards cannot be copied. */
@RunWith(RobolectricTestRunner.class)
public class CopyTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void textIsCopied() throws Exception {
        long now = System.currentTimeMillis();
        // The timestamp makes the text unique, so the long-press finds this message and not one
        // left from an earlier run. The [smile] code checks that the clipboard gets the raw code,
        // not the rendered face.
        final String text = "copy me [smile] " + now;
        final ChatMsgActivity chat = ChatScreen.openChatWith("l00100002", text);
        final String copy = chat.getString(R.string.w3s_copy);
        ChatScreen.longPress(chat, "copy me");
        // For a text message the menu has exactly these three items, in this order.
        assertEquals(Arrays.asList(copy, chat.getString(R.string.w3s_transmit), chat.getString(R.string.delete)),
                ChatScreen.items());
        ChatScreen.choose(copy);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        try (Peer li = Peer.login("l00100002")) {
            // The card's name includes now, so the later long-press can find this card by its
            // visible name.
            li.send("z00100001", "vcard/user", "{\"account\":\"w00100003\",\"en\":\"{\\\"name\\\":\\\"Card " + now + "\\\"}\"}");
            li.send("z00100001", "text/plain", "[阿拉兔][wow]");
        }
        // Polls until the adapter has at least five rows, so both peer messages have arrived
        // before they are pressed.
        ChatScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) chat.findViewById(R.id.chat_lv_msg)).getAdapter().getCount() >= 5;
            }
        });
        ChatScreen.longPress(chat, "Card " + now);
        assertFalse(ChatScreen.items().contains(copy));
        // Dismisses the menu so the next long-press opens a fresh dialog, which getLatestDialog
        // then reads.
        ShadowDialog.getLatestDialog().onBackPressed();
        ListView list = (ListView) chat.findViewById(R.id.chat_lv_msg);
        // Scrolling to the end and idling lets the list lay out the newest rows as children, since
        // getChildAt only reaches rows on screen.
        list.setSelection(list.getCount() - 1);
        Services.idle(100);
        list.getChildAt(list.getChildCount() - 2).findViewById(R.id.iv_animated).performLongClick(); // above the footer
        assertFalse(ChatScreen.items().contains(copy));
    }
}
