/*
 * Checks the links found in a received text. A peer sends a message holding a web address, a phone
 * number and a mail address, then logs out. The test opens the chat, waits for that message to be
 * last and reads the W3URLSpan links from its bubble. The web link must start a VIEW intent. The
 * number opens a three-item menu whose first item copies the number and whose third starts a
 * contact insert. The mail link starts a chooser around a SENDTO intent. While the long-press menu
 * shows, a link tap must start nothing.
 */
package com.huawei.it.w3m.im.chat.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.huawei.it.w3m.im.ChatScreens;
import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.chat.adapter.MsgAdapter;
import com.huawei.it.w3m.im.chat.ui.ChatMsgActivity;

import huawei.w3.MainActivity;

/** Links in a received text: web opens the browser, a number its menu, an address the mail chooser. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void linksOpenBrowserNumberMenuAndMail() throws Exception {
        MainActivity main = Launch.launch();
        // The timestamp in the web address makes this message unique, so waiting for the last
        // message cannot match an older one.
        final String text = "see https://w3m.local/a" + System.currentTimeMillis() + " call +86 755 2810 0002 or li.si@w3m.local";
        // The peer sends and logs out before the chat opens, so the message arrives as received,
        // not sent.
        try (Peer li = Peer.login("l00100002")) {
            li.send("z00100001", "text/plain", text);
        }
        ChatMsgActivity chat = ChatScreens.openChat(main, "l00100002");
        ListView list = (ListView) chat.findViewById(R.id.chat_lv_msg);
        MsgAdapter messages = ChatScreens.awaitLast(chat, text::equals);
        // The row view for the last position is built straight from the adapter so its spans can
        // be read.
        TextView bubble = (TextView) messages.getView(messages.getCount() - 1, null, list).findViewById(R.id.tv_content);
        Spanned shown = (Spanned) bubble.getText();
        W3URLSpan[] links = shown.getSpans(0, shown.length(), W3URLSpan.class);
        // Exactly three links are found, and the checks below rely on them coming in text order:
        // web, number, mail.
        assertEquals(3, links.length);

        links[0].onClick(bubble);
        // getNextStartedActivity takes intents off Robolectric's queue, so each check sees only
        // the intent its own click started.
        Intent web = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString(), web.getDataString().startsWith("https://w3m.local/a"));

        links[1].onClick(bubble);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
        ShadowAlertDialog numbers = shadowOf(menu);
        // The number menu has three items: item 0 copies the number, and item 2 starts adding a
        // contact.
        assertEquals(3, numbers.getItems().length);
        numbers.clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        // Non-digits are stripped before comparing, so spacing and the country code in the copy do
        // not matter; only the trailing digits are checked.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().replaceAll("\\D", "").endsWith("28100002"));
        numbers.clickOnItem(2);
        Intent insert = shadowOf(chat).getNextStartedActivity();
        assertEquals("android.intent.action.INSERT", insert.getAction());
        assertTrue(insert.getStringExtra("phone").replaceAll("\\D", "").endsWith("28100002"));

        links[2].onClick(bubble);
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped in a chooser and is read back from its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString(), mail.getDataString().contains("li.si@w3m.local"));

        // while the long-press menu shows, a tap on a link does nothing
        bubble.performLongClick();
        // The long press shows a dialog, and while it is up the link click below must start
        // nothing, leaving the queue empty.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        links[0].onClick(bubble);
        assertNull(shadowOf(chat).getNextStartedActivity());
    }
}
