/*
 * Runs a skill-group session end to end against live services, with an agent peer logged in for
 * the whole test. The user opens the service number's chat and asks for an agent from the menu.
 * The engine moves to the skill-request state and shows the choices. Answering "1" connects the
 * user and sets access code 8001. While connected, another menu is refused and the session stays
 * in the conversation state. A message then goes to the agent and the agent's reply comes back,
 * shown in the chat and stored as a text message. Typing "00" ends the session for both sides.
 */
package com.huawei.it.w3m.im.subscription.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.subscription.cc.states.CCConversation;
import com.huawei.it.w3m.im.subscription.cc.states.CCPubsub;
import com.huawei.it.w3m.im.subscription.cc.states.CCRequestSkill;
import com.huawei.it.w3m.im.subscription.ui.PublicNoChatListActivity;

import huawei.w3.MainActivity;

/**
 * The user asks IT Service for an agent by skill group, talks with the agent (the data file's
 * cc00100009 at an XMPP client), is refused other menus meanwhile, and ends the session with "00".
 */
@RunWith(RobolectricTestRunner.class)
public class CCSkillTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void askSkillTalkAndEnd() throws Exception {
        // Timestamped texts keep the agent and database checks from matching messages left by
        // earlier runs.
        String stamp = String.valueOf(System.currentTimeMillis());
        // The agent peer stays logged in for the whole test and is closed by try-with-resources.
        try (Peer agent = Peer.login("cc00100009")) {
            try {
                MainActivity main = Launch.launch();
                Pubsubs.following("HX0001");
                PublicNoChatListActivity chat = Pubsubs.openChat(main, "IT Service");

                // The menu first shows the connecting toast and then moves the engine to the
                // skill-request state.
                Pubsubs.menu(chat, "Agent", "Talk to an agent");
                assertEquals(chat.getString(R.string.pub_callCenter_contenting), ShadowToast.getTextOfLatestToast());
                ServiceChat.awaitState(CCRequestSkill.class);
                ServiceChat.awaitRow(chat, "Choose a service by its number: 1 Hardware, 2 Software.");

                // Choice "1" selects Hardware, and the access code checked next comes from that
                // choice.
                Pubsubs.say(chat, "1");
                ServiceChat.awaitState(CCConversation.class);
                agent.await("Zhang San (z00100001) asks IT Service / Hardware");
                assertEquals("8001", CCEngine.getInstance().accessCode);

                // A menu with no sub-item is refused by toast and does not disturb the
                // conversation.
                Pubsubs.menu(chat, "Help", null);
                assertEquals(chat.getString(R.string.pub_call_cc_during_chat), ShadowToast.getTextOfLatestToast());
                assertTrue(CCEngine.getInstance().ccState instanceof CCConversation);

                Pubsubs.say(chat, "My screen is dark " + stamp);
                agent.await("[Zhang San z00100001] My screen is dark " + stamp);
                agent.chat("svc", "Please restart it " + stamp);
                ServiceChat.awaitRow(chat, "Please restart it " + stamp);
                // The agent's reply must also be stored with msg_type "text", not only shown in
                // the chat.
                assertNotNull(MsgDbHelper.getInstance().findFirst("msg_content like ? and msg_type = ?",
                        new String[] {"%Please restart it " + stamp + "%", "text"}));

                // "00" typed in the chat ends the session from the user's side.
                Pubsubs.say(chat, "00");
                ServiceChat.awaitState(CCPubsub.class);
                agent.await("Zhang San (z00100001) ended the session");
                ServiceChat.awaitRow(chat, "The session with Chen Kefu has ended.");
            } finally {
                // Logs in as the app user again in the finally block to release the agent,
                // whatever state the test stopped in.
                try (Peer me = Peer.login("z00100001")) {
                    me.command("#hx_callOutCC", "HX0001", null); // the agent is free for the next test whatever happened
                }
            }
        }
    }
}
