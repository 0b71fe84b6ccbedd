/*
 * Opens the IT Service chat from a main screen following HX0001 and presses menu items through
 * Pubsubs.menu, which takes a top menu name and an optional sub-menu name. Command items are
 * checked only by the text that later shows up in the chat. The url and phone items are checked by
 * the intents the chat starts. The phone dialog is built from its intent and one of its rows is
 * clicked in turn.
 */
package com.huawei.it.w3m.im.subscription.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;

import huawei.w3.MainActivity;

/**
 * The chat's menu bar: a command menu gets the platform's answer into the chat (text, and a news item from
 * a sub-menu); a url menu opens the news page; a phone menu offers the number and calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class PubsubMenuTest {

    @Test
    public void menusCommandUrlAndPhone() throws Exception {
        MainActivity main = Pubsubs.launchFollowing("HX0001");
        final PublicNoChatListActivity chat = Pubsubs.openChat(main, "IT Service");
        // Help is pressed with no sub-menu name; its answer is awaited as text in the chat.
        Pubsubs.menu(chat, "Help", null);
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return Pubsubs.chatText(chat).contains("Send 'password' to reset your password");
            }
        });
        // This sub-menu command is checked only by its answer's text turning up in the chat.
        Pubsubs.menu(chat, "Services", "Reset password");
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return Pubsubs.chatText(chat).contains("Reset your password");
            }
        });

        Pubsubs.menu(chat, "Services", "Service portal");
        Intent page = shadowOf(chat).getNextStartedActivity();
        assertEquals(NewsDetailsActivity.class.getName(), page.getComponent().getClassName());
        // The url must be built on the gateway and name node HX0001 and message N0001; the default
        // of true given to getBooleanExtra makes a missing show extra fail the check, just as a
        // true one would.
        assertEquals(Pubsubs.gateway() + "/platform/article?nodeId=HX0001&messageDataId=N0001", page.getStringExtra("url"));
        assertFalse(page.getBooleanExtra("show", true));

        Pubsubs.menu(chat, "Services", "Call the desk");
        Intent phones = shadowOf(chat).getNextStartedActivity();
        assertEquals(PubCallPhoneDialogActivity.class.getName(), phones.getComponent().getClassName());
        // The dialog's first row must hold the desk number; clicking it must start an ACTION_CALL
        // intent whose data is that number under the tel: scheme.
        PubCallPhoneDialogActivity dialog = Robolectric.buildActivity(PubCallPhoneDialogActivity.class, phones).setup().get();
        ListView numbers = (ListView) dialog.findViewById(R.id.pub_phone_dialog_list);
        assertEquals("0755-28100100", numbers.getAdapter().getItem(0));
        numbers.performItemClick(null, 0, 0);
        Intent call = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0755-28100100", call.getDataString());
    }
}
