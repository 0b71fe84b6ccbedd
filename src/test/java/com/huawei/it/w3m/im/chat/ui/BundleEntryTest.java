/*
 * Simulates another bundle opening this module's chat screen by resource URI and checks what the
 * screen does with the query flags. open resolves the URI through AppManager2 and builds the
 * ChatMsgActivity from the recorded intent. send runs the ChatService the chat started, because
 * Robolectric records started services without running them. The test covers a to-do urge, which
 * is sent as a message once per urge, and then back navigation for the photo, to-do and plain
 * entries. The state shared across steps is the application's recorded intents, which each
 * getNextStarted call consumes in order.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import java.net.URI;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.chat.service.ChatService;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.w3.appmanager.AppManager2;

/** Another bundle opens a chat by resource URI: a to-do urge is sent once; back goes where the caller wants. */
@RunWith(RobolectricTestRunner.class)
public class BundleEntryTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void urgeSentOnceAndBackFollowsTheCaller() throws Exception {
        Launch.launch();
        // A fresh flow name lets the peer's receive match only this run's urge.
        final String flow = "Leave flow " + System.currentTimeMillis();
        // The urge JSON is Base64-encoded without line breaks so it travels as one query parameter
        // value.
        String urge = Base64.encodeToString(("{\"todoUrge\":{\"eflowName\":\"" + flow + "\",\"taskuuid\":\"t1\",\"handler\":"
                + "\"w00100003\",\"nodeName\":\"Approve\",\"applicant\":\"z00100001\",\"infoDic\":{\"approver\":\"w00100003\"}}}")
                .getBytes("UTF-8"), Base64.NO_WRAP);
        try (final Peer wang = Peer.login("w00100003")) {
            ChatMsgActivity chat = open("chatId=w00100003&fromUrge=" + urge);
            // Opening with an urge makes the chat start ChatService, which is run here by hand.
            send();
            // A one-element array lets the anonymous callable hand the received message out.
            final Message[] sent = new Message[1];
            Services.waitFor(20000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    // Each attempt waits up to 100 ms; the outer poll repeats for up to 20 s.
                    sent[0] = wang.receive(flow, 100);
                    return sent[0] != null;
                }
            });
            assertEquals("todo", ((StandardExtensionElement) sent[0].getExtension("urn:x-im:0")).getAttributeValue("type"));
            chat.onBackPressed();
            assertTrue(chat.isFinishing());
            // Back from an urge entry just closes the screen and starts nothing.
            assertNull(shadowOf(chat).getNextStartedActivity());
            // Waits up to 20 s until the peer's contact record is stored locally before the screen
            // is reopened.
            Services.waitFor(20000, new Callable<Boolean>() {
                public Boolean call() {
                    return ContactDBHelper.getInstance().findByAccount("w00100003") != null;
                }
            });

            // opened again with the same urge: nothing more is sent
            open("chatId=w00100003&fromUrge=" + urge);
            // With no service start recorded, the same urge is not sent again, and receiving with
            // a 3000 ms bound confirms that nothing reached the peer.
            assertNull(shadowOf(app()).getNextStartedService());
            assertNull(wang.receive(flow, 3000));
        }

        ChatMsgActivity photo = open("chatId=w00100003&fromW3photo=1");
        photo.onBackPressed();
        assertTrue(photo.isFinishing());
        // Back from a photo entry is checked through the BundleManager log line that names the
        // photo bundle's center screen for this chat.
        assertTrue(ShadowLog.getLogsForTag("BundleManager").toString()
                .contains("activity://com.huawei.w3photo/centerInfo?chatId=w00100003"));

        ChatMsgActivity todo = open("chatId=w00100003&isFromTodo=1");
        todo.onBackPressed();
        assertTrue(todo.isFinishing());
        // Back from a to-do entry finishes the screen and starts nothing.
        assertNull(shadowOf(todo).getNextStartedActivity());

        ChatMsgActivity plain = open("chatId=w00100003");
        plain.onBackPressed();
        // Back from a plain entry starts the main activity, which is named by a string.
        assertEquals("huawei.w3.MainActivity", shadowOf(plain).getNextStartedActivity().getComponent().getClassName());
    }

    /** What another bundle does: opens this module's chat screen by resource URI. */
    private static ChatMsgActivity open(String query) throws Exception {
        // The URI host is this app's own package name, so openResource resolves to this module's
        // chat screen.
        AppManager2.openResource(new URI("activity://" + app().getPackageName() + "/ChatMsgActivity?" + query));
        // Consuming the intent here means later getNextStartedActivity calls see only what the
        // chat itself starts.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull(intent);
        return Robolectric.buildActivity(ChatMsgActivity.class, intent).setup().get();
    }

    /** Runs the send service the chat started, as the system would. */
    private static void send() {
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(ChatService.class.getName(), service.getComponent().getClassName());
        // startCommand with flags 0 and start id 1 runs one delivery of the recorded intent.
        Robolectric.buildService(ChatService.class, service).create().startCommand(0, 1);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
