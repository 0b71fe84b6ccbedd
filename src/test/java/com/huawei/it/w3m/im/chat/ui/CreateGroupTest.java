/*
 * Checks creating a group room from the start-chat picker. While logged out, tapping OK shows a
 * failure toast and leaves the button enabled. After logging back in, the same tap starts a chat
 * whose server room has the current user as admin and both ticked friends as members. Its title
 * shows the unnamed-room string. The friendships are made first so both accounts appear in the
 * picker, and each asynchronous step is awaited with a 20-second polling limit.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Rooms;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.contact.Friends;
import com.huawei.it.w3m.im.xmpp.action.XmppAuthenticationAction;

import huawei.w3.MainActivity;

/** The user ticks two friends in "start chat" and taps OK; a room with both opens, unnamed. */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest {

    @Test
    public void ticksTwoFriendsAndCreatesTheRoom() throws Exception {
        Services.start();
        // Both accounts must be friends before launch, or the picker would have nothing to tick.
        Friends.befriend("l00100002", "w00100003");
        MainActivity main = Launch.launch();
        StartChatActivity start = Rooms.startChat(main);
        Rooms.tick(start, "l00100002", "w00100003");
        View ok = start.findViewById(R.id.start_chat_ok_btn);

        // offline the room cannot be made: the user is told and may try again
        XmppAuthenticationAction.getInstance().logout();
        ok.performClick();
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals(start.getString(R.string.error_create_group_fail), ShadowToast.getTextOfLatestToast());
        // The button being enabled again is what lets the user retry.
        assertTrue(ok.isEnabled());

        XmppAuthenticationAction.getInstance().login();
        // The second click must wait for authentication, or it would fail the same way as the
        // offline one.
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return XmppAuthenticationAction.getInstance().isAuthenticated();
            }
        });
        ok.performClick();
        Intent opened = Rooms.nextStarted(start);
        // The started intent carries the room id under chatId, which is used to ask the server for
        // the member roles.
        String roomId = opened.getStringExtra("chatId");
        Map<String, String> members = Rooms.members(roomId);
        assertEquals("admin", members.get("z00100001"));
        assertEquals("member", members.get("l00100002"));
        assertEquals("member", members.get("w00100003"));

        // The chat is built from the captured intent, since Robolectric only records started
        // activities and does not create them.
        final ChatMsgActivity chat = Robolectric.buildActivity(ChatMsgActivity.class, opened).setup().get();
        final TextView title = (TextView) chat.findViewById(R.id.w3_title);
        // A new room has no name, so once it loads the title falls back to the unrenamed string.
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return chat.getString(R.string.chat_multi_unrename).equals(title.getText().toString());
            }
        });
    }
}
