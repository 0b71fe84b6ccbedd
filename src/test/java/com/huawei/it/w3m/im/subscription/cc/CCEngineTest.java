/*
 * Tests the customer-service engine's session rules in isolation, without a live agent. Each test
 * drives the shared CCEngine instance directly: it starts a session on a bare service number,
 * forces a state through the engine's state controller, and then reads ccState, pubsub and the
 * notices stored in the message database. The timer tests set the number's timeout fields to small
 * string values and poll with Services.waitFor until a notice or a state change appears. Every
 * test depends on the @After hook to reset the engine.
 */
package com.huawei.it.w3m.im.subscription.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.subscription.cc.states.CCConversation;
import com.huawei.it.w3m.im.subscription.cc.states.CCPubsub;
import com.huawei.it.w3m.im.subscription.cc.states.CCQueueUp;
import com.huawei.it.w3m.im.subscription.cc.states.CCStateController;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.xmpp.entity.XmppCommand;

/** The session rules of the CC engine that the live tests do not reach: bad codes, a second number, server hang-up, timers. */
@RunWith(RobolectricTestRunner.class)
public class CCEngineTest {

    /**
     * One engine instance is shared by every test here and by the engine's own code, so the tests
     * read and write its fields (pubsub, ccState, callId, stateController) directly.
     */
    private final CCEngine engine = CCEngine.getInstance();

    /**
     * Runs after each test so that a session left by one test is not seen as a running session by
     * the next, which would break the refusal test in particular.
     */
    @After
    public void endSession() {
        engine.finishCC(false);
    }

    /**
     * Only pubsubId is set and every other field keeps its default, so a test that needs timers
     * sets those fields itself.
     */
    private static PubsubEntity number(String nodeId) {
        PubsubEntity pubsub = new PubsubEntity();
        pubsub.pubsubId = nodeId;
        return pubsub;
    }

    /**
     * The agent code is split by a hyphen, while the queue test uses the form "8001@HW". The
     * engine is expected to drop the session without calling either callback.
     */
    @Test
    public void malformedNamedAgentCodeEndsTheSessionSilently() {
        // A one-element array lets the anonymous callback record a call, because captured locals
        // must be effectively final.
        final boolean[] answered = new boolean[1];
        engine.requestConversation(number("HX0001"), "8001-HW", new CCHandler.IQMessageCallback() {
            public void onFailure(XmppCommand feedback) {
                answered[0] = true;
            }

            public void onSuccess(XmppCommand feedback) {
                answered[0] = true;
            }
        });
        // Runs the work posted to the main looper, so a callback that was going to fire has fired
        // before the assertions run.
        ShadowLooper.idleMainLooper();
        assertNull(engine.pubsub);
        assertTrue(engine.ccState instanceof CCPubsub);
        assertFalse(answered[0]);
    }

    @Test
    public void anotherNumbersAgentMenusAreRefusedWhileASessionRuns() throws Exception {
        // The session belongs to HX0001; the interceptor below stands for a second number opened
        // while that session runs.
        engine.startCC(number("HX0001"));
        CCInterceptor other = new CCInterceptor(number("HX0003"));
        // A CC-type menu from the other number is consumed (returns true) and only shows the
        // during-chat toast.
        assertTrue(other.menuClickCommond(new JSONObject("{\"type\":\"CC\",\"param\":\"IT\"}")));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pub_call_cc_during_chat),
                ShadowToast.getTextOfLatestToast());
        // A plain command menu returns false, so the interceptor does not take it.
        assertFalse(other.menuClickCommond(new JSONObject("{\"type\":\"command\",\"param\":\"today\"}")));
        // The refusals leave the running session attached to the first number.
        assertEquals("HX0001", engine.pubsub.pubsubId);
    }

    @Test
    public void serverHangUpEndsTheConversationAndOtherTextIsNotTaken() {
        PubsubEntity pubsub = number("HX0001");
        engine.startCC(pubsub);
        // Forces the conversation state directly, because no agent answers in this test.
        engine.stateController.toState(CCStateController.CCSTATE_CONVERSATION);
        CCInterceptor interceptor = new CCInterceptor(pubsub);
        // A SRV_CC status whose code is not 30001 is not taken and leaves the conversation in
        // place.
        assertFalse(interceptor.receiveMessage(status("{\"MsgType\":\"SRV_CC\",\"stautsCode\":\"soon\"}")));
        assertFalse(interceptor.receiveMessage(status("{\"MsgType\":\"text\",\"Content\":\"hello\"}")));
        assertTrue(engine.ccState instanceof CCConversation);
        // Status code 30001 is taken: the session drops back to CCPubsub and the number is
        // cleared.
        assertTrue(interceptor.receiveMessage(status("{\"MsgType\":\"SRV_CC\",\"stautsCode\":\"30001\"}")));
        assertTrue(engine.ccState instanceof CCPubsub);
        assertNull(engine.pubsub);
    }

    @Test
    public void unansweredSkillChoiceTimesOutWithANotice() throws Exception {
        PubsubEntity pubsub = number("HXT001");
        // The field is a string; "1" makes the skill-choice timer run out quickly.
        pubsub.timeOutAfterGetNames = "1";
        engine.startCC(pubsub);
        // Entering the request-skill state is what starts that timer.
        engine.stateController.toState(CCStateController.CCSTATE_REQUESTSKILL);
        // First waits for the auto-break notice in HXT002's conversation, then for the session to
        // end.
        awaitNotice("HXT001", R.string.pub_call_cc_auto_break);
        Services.waitFor(5000, new Callable<Boolean>() {
            public Boolean call() {
                return engine.ccState instanceof CCPubsub;
            }
        });
    }

    @Test
    public void queueWarnsOnceThenEnds() throws Exception {
        PubsubEntity pubsub = number("HXT002");
        // Two timers: the first ("1") produces the queue notice and the second ("2") ends the
        // session, so the state is checked in between.
        pubsub.timeOut1ForWaiting = "1";
        pubsub.timeOut2ForWaiting = "2";
        engine.startCC(pubsub);
        // Gives the queue a call id, as a real queue request would have set one.
        engine.callId = "CALL-T";
        engine.stateController.toState(CCStateController.CCSTATE_QUEUEUP);
        awaitNotice("HXT002", R.string.pub_call_cc_queueup_notice);
        // The warning alone must not end the queue.
        assertTrue(engine.ccState instanceof CCQueueUp);
        Services.waitFor(5000, new Callable<Boolean>() {
            public Boolean call() {
                return engine.ccState instanceof CCPubsub;
            }
        });
    }

    /**
     * Builds a message with only msgContent set; that content is what the interceptor is given to
     * read.
     */
    private static MsgEntity status(String json) {
        MsgEntity msg = new MsgEntity();
        msg.msgContent = json;
        return msg;
    }

    /**
     * Polls the message database for a row in the number's conversation whose content contains
     * "Notice:" followed by the resource text. For example, resource text X gives the LIKE pattern
     * "%Notice:X%".
     */
    private static void awaitNotice(final String nodeId, int text) throws Exception {
        final String content = "%Notice:" + RuntimeEnvironment.getApplication().getString(text) + "%";
        Services.waitFor(5000, new Callable<Boolean>() {
            public Boolean call() {
                return MsgDbHelper.getInstance().findFirst("t_conversation_id = ? and msg_content like ?",
                        new String[] {nodeId, content}) != null;
            }
        });
    }
}
