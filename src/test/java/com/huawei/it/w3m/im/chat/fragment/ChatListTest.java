/*
 * Launches the app and waits for the chat tab to show its list title with the progress spinner
 * hidden. Two peers then each send z00100001 one message, and the test checks row order, the
 * unread count in each row and the tab badge, all read from main.describe(). Finally it fires
 * CONNECTION_FAILURE at every registered status listener and expects the title to stay.
 */
package com.huawei.it.w3m.im.chat.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.ChatScreens;
import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.xmpp.entity.XmppStatus;
import com.huawei.it.w3m.im.xmpp.listener.XmppListenerManager;
import com.huawei.it.w3m.im.xmpp.listener.XmppStatusListener;

import huawei.w3.MainActivity;

/** The chat tab lists conversations newest first with their unread counts and the tab's red point. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void newestFirstWithUnreadBadgeAndConnectedTitle() throws Exception {
        final MainActivity main = Launch.launch();
        final TextView title = (TextView) main.getTab(0).getView().findViewById(R.id.w3_title);
        final View spinner = main.getTab(0).getView().findViewById(R.id.w3_progress_img);
        final String listTitle = main.getString(R.string.chat_list);
        Launch.settle(main, 30000);
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                return listTitle.equals(title.getText().toString()) && spinner.getVisibility() == View.GONE;
            }
        });
        // The badge is read before the sends so the later check is relative to whatever was unread
        // already.
        int before = redPoint(main);

        final String first = "first " + System.currentTimeMillis();
        final String second = "second " + System.currentTimeMillis();
        try (Peer li = Peer.login("l00100002"); Peer wang = Peer.login("w00100003")) {
            li.send("z00100001", "text/plain", first);
            // Waiting for the first message to show before sending the second makes the second one
            // newer, which the order check relies on.
            ChatScreens.shows(main, first);
            wang.send("z00100001", "text/plain", second);
            ChatScreens.shows(main, second);
        }
        String screen = main.describe();
        assertTrue(screen, screen.indexOf(second) < screen.indexOf(first));
        // Expects the first message's row described as "- 1 | hh:mm | ... | text |", with 1 as its
        // count and a two-digit time.
        assertTrue(screen, Pattern.compile("- 1 \\| \\d\\d:\\d\\d \\|[^\\n]*\\| " + first + " \\|").matcher(screen).find());
        // The two new unread messages must raise the badge by exactly two.
        assertEquals(screen, before + 2, redPoint(main));

        // A failure told while the session is still logged in keeps the list title.
        for (XmppStatusListener listener : XmppListenerManager.getInstance().getXmppStatusListeners()) {
            listener.onStatus(XmppStatus.CONNECTION_FAILURE);
        }
        Launch.settle(main, 5000);
        assertEquals(listTitle, title.getText().toString());
    }


    /** The count on the chat tab, "[Chat] (3)". */
    private static int redPoint(MainActivity main) {
        // The count group is optional: "[Chat]" alone reads as 0, and "[Chat] (3)" reads as 3.
        Matcher m = Pattern.compile("\\[Chat\\](?: \\((\\d+)\\))?").matcher(main.describe());
        assertTrue(m.find());
        return m.group(1) == null ? 0 : Integer.parseInt(m.group(1));
    }
}
