/*
 * Fills the chat list with a created room and with messages from accounts l00100002 and w00100003.
 * It then types into the search field and checks which rows remain for a name spelling, the shared
 * timestamp, a term that matches nothing, blanks, and the clear button.
 */
package com.huawei.it.w3m.im.chat.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.ChatScreens;
import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Rooms;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.Peer;

import huawei.w3.MainActivity;

/** The search header filters the conversation list by contact spelling and group spelling. */
@RunWith(RobolectricTestRunner.class)
public class ChatListSearchTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void filtersByNameSpellingAndShowsNoResult() throws Exception {
        final String stamp = String.valueOf(System.currentTimeMillis());
        final String room = "Sieve " + stamp;
        Rooms.create("l00100002", room, "z00100001");
        final MainActivity main = Launch.launch();
        View tab = main.getTab(0).getView();
        final EditText search = (EditText) tab.findViewById(R.id.chat_list_searchView);
        final TextView hint = (TextView) tab.findViewById(R.id.chatalterid);
        final View empty = tab.findViewById(R.id.chat_list_emptyid);
        final String fromLi = "from li " + stamp;
        final String fromWang = "from wang " + stamp;
        try (Peer li = Peer.login("l00100002"); Peer wang = Peer.login("w00100003")) {
            li.send("z00100001", "text/plain", fromLi);
            wang.send("z00100001", "text/plain", fromWang);
            ChatScreens.shows(main, room, fromLi, fromWang);
        }

        // "li" should keep only the l00100002 conversation. The screen text that settle returns is
        // checked for the other rows only after the list stops changing.
        search.setText("li");
        ChatScreens.shows(main, fromLi);
        String screen = Launch.settle(main, 10000);
        assertFalse(screen, screen.contains(fromWang) || screen.contains(room));

        // The stamp is in the room name and also in both message texts. Only the room remains,
        // which shows the search matches names and not message content.
        search.setText(stamp);
        ChatScreens.shows(main, room);
        screen = Launch.settle(main, 10000);
        assertFalse(screen, screen.contains(fromLi) || screen.contains(fromWang));

        // The "qx" prefix makes a term that no name matches, so the empty view appears with the
        // no-result hint.
        search.setText("qx" + stamp);
        Services.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                return empty.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(main.getString(R.string.chat_list_empty), hint.getText().toString());

        // Whitespace alone counts as no filter: every row comes back and the hint switches to the
        // first-empty string.
        search.setText("   ");
        ChatScreens.shows(main, room, fromLi, fromWang);
        assertEquals(main.getString(R.string.chat_list_frist_empty), hint.getText().toString());

        search.setText("li");
        // The delete icon empties the field, restores the full list and leaves the empty view
        // hidden.
        tab.findViewById(R.id.deleteimageid).performClick();
        assertEquals("", search.getText().toString());
        ChatScreens.shows(main, room, fromLi, fromWang);
        assertTrue(empty.getVisibility() != View.VISIBLE);
    }

}
