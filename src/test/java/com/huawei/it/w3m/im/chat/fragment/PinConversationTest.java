/*
 * Drives the chat tab end to end on Robolectric against running services to check how pinning
 * reorders conversations. The test creates a room and has two peers send messages, so the tab
 * holds three conversations with the newest first. It then flips the pin switch on each
 * conversation's details screen through togglePin, and checks both the switch drawable and the new
 * order through order. Both helpers poll through Services.waitFor, so every step waits for
 * asynchronous list updates rather than assuming they are immediate. The one MainActivity is the
 * state that every step reads.
 */
package com.huawei.it.w3m.im.chat.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.ChatScreens;
import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Rooms;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.chat.ui.ChatDetailInfoActivity;
import com.huawei.it.w3m.im.chat.ui.ChatMsgActivity;
import com.huawei.it.w3m.im.contact.widget.EntryView;

import huawei.w3.MainActivity;

/** The pin switch of a chat's or a group's details puts the conversation on top of the list. */
@RunWith(RobolectricTestRunner.class)
public class PinConversationTest {

    @BeforeClass
    public static void services() throws Exception {
        // Runs once before the class's tests; the room, the peers and the launched app below all
        // need these services.
        Services.start();
    }

    @Test
    public void pinnedFirstThenNewest() throws Exception {
        // The timestamp makes the room name and message texts unique per run, so rows left by
        // earlier runs against the same services are not matched.
        final String stamp = String.valueOf(System.currentTimeMillis());
        // The returned room id serves later as a chat id, both for row lookups and for opening the
        // room's details.
        final String roomId = Rooms.create("l00100002", "Pin room " + stamp, "z00100001");
        MainActivity main = Launch.launch();
        // try-with-resources closes both peer sessions once they have sent, before any ordering is
        // checked.
        try (Peer li = Peer.login("l00100002"); Peer wang = Peer.login("w00100003")) {
            li.send("z00100001", "text/plain", "pin li " + stamp);
            // Waiting for the first text to show before the second peer sends keeps their arrival
            // order, so the second peer's conversation is the newer one.
            ChatScreens.shows(main, "pin li " + stamp);
            wang.send("z00100001", "text/plain", "pin wang " + stamp);
        }
        // All three rows must be on screen before order compares their positions.
        ChatScreens.shows(main, "Pin room " + stamp, "pin li " + stamp, "pin wang " + stamp);
        // With nothing pinned, the newest activity leads: the second peer's message, then the
        // first peer's, then the room, which was created before both messages.
        order(main, "w00100003", "l00100002", roomId);

        // Pinning the first peer lifts it above the newer but unpinned second peer.
        ImageView liSwitch = togglePin(main, "l00100002");
        assertEquals(R.drawable.switchbtn_on, shadowOf(liSwitch.getBackground()).getCreatedFromResId());
        order(main, "l00100002", "w00100003", roomId);
        // With both pinned, the room, pinned last, is expected above the first peer even though
        // the first peer's message is newer.
        ImageView roomSwitch = togglePin(main, roomId);
        assertEquals(R.drawable.switchbtn_on, shadowOf(roomSwitch.getBackground()).getCreatedFromResId());
        order(main, roomId, "l00100002", "w00100003");
        // A second toggle unpins the first peer, and it falls back below the newer second peer
        // among the unpinned ones.
        liSwitch = togglePin(main, "l00100002");
        assertEquals(R.drawable.switchbtn_off, shadowOf(liSwitch.getBackground()).getCreatedFromResId());
        order(main, roomId, "w00100003", "l00100002");
    }

    /** Opens the conversation, its details, and taps the pin switch; the switch. */
    private static ImageView togglePin(MainActivity main, String chatId) throws Exception {
        ChatMsgActivity chat = ChatScreens.openChat(main, chatId);
        // The right title button starts the details screen for a result, which Robolectric only
        // records, so the details activity is built next from that recorded intent.
        chat.findViewById(R.id.w3_right_button).performClick();
        final ChatDetailInfoActivity details = Robolectric.buildActivity(ChatDetailInfoActivity.class,
                shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
        // The pin entry's switch gets a background only once its state is shown; clicking before
        // that could act on an unbound switch, so this waits up to 30 s.
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                View pin = details.findViewById(R.id.ev_settings_top);
                return pin != null && ((EntryView) pin).getEntryNextView().getBackground() != null;
            }
        });
        ImageView pin = ((EntryView) details.findViewById(R.id.ev_settings_top)).getEntryNextView();
        pin.performClick();
        // Backing out of details and then the chat returns to the tab, whose order the caller
        // checks next.
        details.onBackPressed();
        chat.onBackPressed();
        // The caller reads this switch's background resource id to tell on from off.
        return pin;
    }

    /** Waits until the chat tab lists the conversations in this order. */
    private static void order(final MainActivity main, final String... chatIds) throws Exception {
        Services.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                // Each adjacent pair must have strictly increasing rows. For example, ids a, b, c
                // in rows 2, 0, 5 fail at the first pair because 2 >= 0, and the poll tries again.
                for (int i = 1; i < chatIds.length; i++) {
                    if (ChatScreens.row(main, chatIds[i - 1]) >= ChatScreens.row(main, chatIds[i])) {
                        return false;
                    }
                }
                return true;
            }
        });
        // After the wait, the first listed conversation must sit at a row index greater than zero.
        assertTrue(ChatScreens.row(main, chatIds[0]) > 0);
    }
}
