/*
 * Keeps the single process-wide CC session: the subscription it belongs to, the accessCode, vdnId
 * and callId sent with each command, the current state object and a timer controller. requestSkill
 * and requestConversation open a session through startCC, ask the state controller for the prepare
 * state and send an XMPP IQ command through CCHandler. finishCC and sendFinishMessage end it by
 * resetting the state to pubsub, destroying the timer and clearing the fields. Because startCC
 * throws while a session is open, each session must be finished before the next one starts.
 */
package com.huawei.it.w3m.im.subscription.cc;

import android.text.TextUtils;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.handler.ConversationHandler;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.State;
import com.huawei.it.w3m.im.subscription.cc.states.CCConversation;
import com.huawei.it.w3m.im.subscription.cc.states.CCPubsub;
import com.huawei.it.w3m.im.subscription.cc.states.CCQueueUp;
import com.huawei.it.w3m.im.subscription.cc.states.CCState;
import com.huawei.it.w3m.im.subscription.cc.states.CCStateController;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.xmpp.entity.XmppCommand;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.PubsubMessage;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.NetworkUtils;

public class CCEngine {
    /**
     * Eagerly created singleton that every caller shares through getInstance.
     */
    private static final CCEngine instance = new CCEngine();
    public boolean first = false;

    /**
     * Subscription of the open session; null means no session is open, and startCC refuses to
     * start while it is set.
     */
    public PubsubEntity pubsub;
    /**
     * Session parameters sent with every command; finishCC resets them to empty strings and null.
     */
    public String accessCode = "";
    public String vdnId = "";
    public String callId = null;
    public CCTimerController timerController;

    /**
     * Initialiser order matters here: stateController must exist before ccState is taken from it,
     * and the engine starts in the pubsub state, where isInCC is false.
     */
    public CCStateController stateController = new CCStateController(this);
    public CCState ccState = stateController.toState(CCStateController.CCSTATE_PUBSUB);

    private CCHandler handler = new CCHandler();

    private CCEngine() {
    }

    public static CCEngine getInstance() {
        return instance;
    }

    /**
     * The guard checks pubsub rather than ccState, so a session counts as open from startCC until
     * finishCC nulls pubsub. A new CCScheduleController is created and initialised for each
     * session.
     */
    public void startCC(PubsubEntity pubsub) {
        log("engine , startCC ");
        if (this.pubsub != null) {
            throw new IllegalStateException("开始CC状态异常，"
                    + this.pubsub.pubsubId + "正在CC中。。");
        }
        this.pubsub = pubsub;
        timerController = new CCScheduleController();
        timerController.init(pubsub);
    }

    /**
     * The key comes from the state before the reset: in CCQueueUp the key is #hx_exit_wait, in
     * every other state it is #hx_callOutCC.
     */
    public void finishCC(boolean isSendMessage) {
        log("engine , finishCC ");
        String key = "#hx_callOutCC";
        if (ccState instanceof CCQueueUp) {
            key = "#hx_exit_wait";
        }
        // The old values are captured because the fields are cleared below, before the command is
        // built.
        final String oldAccessCode = accessCode;
        final String oldVdnId = vdnId;
        final String oldCallId = callId;

        ccState = stateController.toState(CCStateController.CCSTATE_PUBSUB);
        if (timerController != null) {
            timerController.destroy();
            timerController = null;
        }
        accessCode = "";
        vdnId = "";
        callId = null;

        if (null != pubsub) {
            final String nodeId = pubsub.pubsubId;
            // pubsub is cleared before the command is sent, so a new session can start while this
            // reply is still pending; nodeId keeps the old id for the callback.
            pubsub = null;
            if (isSendMessage) {
                XmppCommand command = CCHandler.buildXmppCommand(key, nodeId, null,
                        oldAccessCode, oldVdnId, oldCallId, false);
                sendIQCommand(command, new CCHandler.IQMessageCallback() {
                    @Override
                    public void onSuccess(XmppCommand command) {
                        if (command != null) {
                            String message = command.getContent();
                            // Replies that are not JSON are ignored; a JSON reply becomes a
                            // PubsubMessage added to the conversation for that node.
                            if (!CCHandler.isJsonContent(message)) {
                                return;
                            }

                            if (!TextUtils.isEmpty(message)) {
                                PubsubMessage pubsubMessage = CCHandler.buildXmppMessage(message, nodeId);
                                if (pubsubMessage != null) {
                                    ConversationHandler.getInstance().addOneMsg(pubsubMessage);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(XmppCommand command) {

                    }
                });
            }
        }
    }

    /**
     * Does nothing when no session is open. sure is true only when the state is neither
     * CCConversation nor CCQueueUp, and only then is a break notice added on success.
     */
    public void sendFinishMessage(final MsgEntity msg) {
        if (null != pubsub) {
            final String nodeId = pubsub.pubsubId;

            final boolean sure = !(ccState instanceof CCConversation)
                    && !(ccState instanceof CCQueueUp);
            String key = "#hx_callOutCC";
            if (ccState instanceof CCQueueUp) {
                key = "#hx_exit_wait";
            }
            // Unlike finishCC, this sends the current fields with a third argument of 00; they
            // stay set until finishCC runs in onSuccess.
            XmppCommand command = CCHandler.buildXmppCommand(key, pubsub.pubsubId, "00",
                    accessCode, vdnId, callId, false);
            sendIQCommand(command, new CCHandler.IQMessageCallback() {
                @Override
                public void onSuccess(XmppCommand command) {
                    if (sure) {
                        CCHandler.createNotice(nodeId, R.string.pub_call_cc_user_break);
                    }
                    CCHandler.setMsgSendState(msg, State.SendState.SUCCEED);
                    if (command != null) {
                        String message = command.getContent();
                        if (!CCHandler.isJsonContent(message)) {
                            return;
                        }

                        // pubsub is read again here, so a reply that arrives after the session
                        // ended is not added; finishCC(false) then ends the session without
                        // sending a second command.
                        if (!TextUtils.isEmpty(message) && pubsub != null) {
                            PubsubMessage pubsubMessage = CCHandler.buildXmppMessage(message, pubsub.pubsubId);
                            if (pubsubMessage != null) {
                                ConversationHandler.getInstance().addOneMsg(pubsubMessage);
                            }
                        }
                    }
                    finishCC(false);
                }

                @Override
                public void onFailure(XmppCommand command) {
                    CCHandler.setMsgSendState(msg, State.SendState.FAIL);
                    if (!NetworkUtils.isConnectivityAvailable()) {
                        Toast.makeText(W3mApp.getInstance(), R.string.w3s_attention_net_no_login, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(W3mApp.getInstance(), R.string.pubsub_comment_fail, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    public boolean isInCC() {
        return !(ccState instanceof CCPubsub);
    }

    /**
     * Throws through startCC if a session is open. vdnId holds the raw skill content here, and the
     * command is built with the last flag false.
     */
    public void requestSkill(PubsubEntity pubsub, String skillContent, final CCHandler.IQMessageCallback callback) {
        startCC(pubsub);
        vdnId = skillContent;
        stateController.toState(CCStateController.CCSTATE_PREPARE);
        XmppCommand command = CCHandler.buildXmppCommand("#hx_getCallNames",
                pubsub.pubsubId, skillContent, accessCode, vdnId, callId, false);
        sendIQCommand(command, callback);
        log("engine , starting request skill ");
    }

    /**
     * Expects skillContent in the form accessCode@vdnId; for example, 1234@5678 gives accessCode
     * 1234 and vdnId 5678.
     */
    public void requestConversation(PubsubEntity pubsub, String skillContent, final CCHandler.IQMessageCallback callback) {
        startCC(pubsub);
        parseCode(skillContent);
        // Malformed content ends the session at once without a server message, and the caller's
        // callback is never invoked.
        if (TextUtils.isEmpty(accessCode) || TextUtils.isEmpty(vdnId)) {
            log("engine , a param exception occured when parseCode , finish CC ");
            finishCC(false);
            return;
        }
        stateController.toState(CCStateController.CCSTATE_PREPARE);
        XmppCommand command = CCHandler.buildXmppCommand("#hx_callCCPersion",
                pubsub.pubsubId, skillContent, accessCode, vdnId, callId, true);
        sendIQCommand(command, callback);
        log(" engine , starting request conversation ");
    }

    /**
     * The fields change only when the text splits into exactly two parts; a@b@c or text without @
     * leaves them empty, and requestConversation then rejects the request.
     */
    private void parseCode(String text) {
        if (!TextUtils.isEmpty(text)) {
            String[] arr = text.split("@");
            if (arr.length == 2) {
                accessCode = arr[0];
                vdnId = arr[1];
            }
        }
    }

    /**
     * Both send methods delegate to the one CCHandler that the engine owns.
     */
    public void sendIQCommand(XmppCommand command, CCHandler.IQMessageCallback callback) {
        handler.sendIQCommand(command, callback);
    }

    public void sendCCMessage(PubsubMessage message, CCHandler.CCMessageCallback callback) {
        handler.sendCCMessage(message, callback);
    }

    public void log(String msg) {
        LogTools.d("cc", msg);
    }
}
