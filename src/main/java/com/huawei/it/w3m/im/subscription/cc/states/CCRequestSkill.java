/*
 * Handles the call-center session after a request for a human agent has been submitted and before
 * the server reports queueing or a connected agent. User text other than command "00" is sent as a
 * "#hx_callCC" IQ command built from engine.pubsub, accessCode, vdnId and callId.
 * RequestSkillCallback then marks the message sent or failed and, on acknowledgement, starts the
 * wait timer. Server status codes reach ccEventListener through CCState.receiveMessage and either
 * update engine.accessCode or engine.callId, end the session through finishCC, or hand over to the
 * queue or conversation state. If the timer fires, it posts a notice and ends the session with
 * finishCC(true).
 */
package com.huawei.it.w3m.im.subscription.cc.states;

import android.text.TextUtils;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.chat.handler.ConversationHandler;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.State;
import com.huawei.it.w3m.im.subscription.cc.CCEngine;
import com.huawei.it.w3m.im.subscription.cc.CCHandler;
import com.huawei.it.w3m.im.subscription.cc.CCTimerController;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.xmpp.entity.XmppCommand;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.PubsubMessage;
import com.huawei.w3.mobile.core.utility.NetworkUtils;

import org.json.JSONObject;

/**
 * 
 * @ClassName: CCRequestSkill
 * @Description: 已经提交转人工请求的状态
 */
public class CCRequestSkill extends CCState {

    /**
     * Package-private, so instances are made inside this package, as CCStateController.toState
     * does.
     */
    CCRequestSkill(CCEngine ccEngine) {
        super(ccEngine);
    }

    @Override
    public boolean sendMessage(MsgEntity msg, String msgCommand) {
        engine.log("CCRequestSkill  sendMessage");
        // Command "00" is not wrapped in an IQ command; the message goes to
        // engine.sendFinishMessage instead.
        if ("00".equals(msgCommand)) {
            engine.sendFinishMessage(msg);
        } else {
            // The command must carry the pubsub id, so a missing pubsub fails loudly instead of
            // sending anything.
            if (engine.pubsub == null) {
                throw new IllegalStateException("CC state is request skill now,but ccengine pubsub is null");
            }
            XmppCommand command = CCHandler.buildXmppCommand("#hx_callCC", engine.pubsub.pubsubId, msgCommand, engine.accessCode, engine.vdnId, engine.callId, false);
            // The callback keeps msg so that its send state can be set when the server answers.
            engine.sendIQCommand(command, new RequestSkillCallback(msg));
        }
        // Returns true on both branches, which by the base class contract means the text send is
        // not intercepted.
        return true;
    }

    @Override
    protected void ccEventListener(int code, JSONObject jsonContent, PubsubEntity pubsub) {
        engine.log("CCRequestSkill  receive SRV CODE = " + code);
        switch (code) {
        case CCState.SRV_SEND_CALL_REQUEST_SUCCESS:
            // opt returns the raw value, so a non-string accessCode throws ClassCastException,
            // which receiveMessage catches and logs; a missing or empty value keeps the previous
            // code.
            String accessCode = (String) jsonContent.opt("accessCode");
            if (!TextUtils.isEmpty(accessCode))
                engine.accessCode = accessCode;
            break;
        // A server hangup and a confirmed hangup both end the session with false, the same as a
        // call failure.
        case CCState.SRV_SERVER_HANGUP:
        case CCState.SRV_HANGUP_SUCCESS:
            engine.finishCC(false);
            break;
        case CCState.SRV_CALL_FAILURE:
            engine.finishCC(false);
            break;
        case CCState.SRV_QUEUEUP:
            // The call id is read from the key "stauts"; when it is empty the old engine.callId is
            // kept, but the move to the queue state still happens.
            String callId = (String) jsonContent.opt("stauts");
            if (!TextUtils.isEmpty(callId)) {
                engine.callId = callId;
            } else {
                engine.log("start queue but get cllId failed ");
            }
            // toState finishes this state first, setting finished and cancelling this timer before
            // the queue state starts its own.
            engine.stateController.toState(CCStateController.CCSTATE_QUEUEUP);
            break;
        case CCState.SRV_CALL_SUCCESS:
            engine.stateController.toState(CCStateController.CCSTATE_CONVERSATION);
            break;
        // Other codes, such as SRV_CALL_TIMEOUT or SRV_FORWARDING, are ignored in this state.
        default:
            break;
        }
    }

    @Override
    public boolean sendMenuCommand(PubsubEntity pubsub, JSONObject jsonobj) {
        engine.log("CCRequestSkill  sendMenuCommand");
        // optString yields an empty string for a missing type, so such menus fall through to the
        // toast branches.
        String type = jsonobj.optString("type");
        // Only "CM" acts now, posting a notice when a pubsub is known and ending the session; any
        // other menu command is not sent, and the toast shown depends on connectivity.
        if ("CM".equals(type)) {
            if (engine.pubsub != null)
                CCHandler.createNotice(engine.pubsub.pubsubId, R.string.pub_call_cc_user_break);
            engine.finishCC(true);
        } else if (!NetworkUtils.isConnectivityAvailable()) {
            CCHandler.createToast(R.string.w3s_attention_net_no_login).show();
        } else {
            CCHandler.createToast(R.string.pub_call_cc_during_chat).show();
        }
        return true;
    }

    @Override
    public boolean preSendPhoto() {
        CCHandler.createToast(R.string.pub_call_cc_during_chat).show();
        return true;
    }

    @Override
    public void startTimer() {
        // The delay comes from timerController.timeoutForRequestSkill; this runs from start() when
        // the state is installed and again from RequestSkillCallback.onSuccess.
        engine.log("CCRequestSkill  startTimer time = " + engine.timerController.timeoutForRequestSkill);
        // 启动等待排队的超时任务
        engine.timerController.start(engine.timerController.timeoutForRequestSkill, new CCTimerController.Callback() {
            
            @Override
            public void alarmExecute() {
                engine.log("CCRequestSkill  timerExecute 3分钟啦");
                // The notice needs a pubsub id, but the session is ended even without one.
                if(engine.pubsub != null){
                    CCHandler.createNotice(engine.pubsub.pubsubId, R.string.pub_call_cc_auto_break);
                }
                engine.finishCC(true);
            }
        });
    }

    @Override
    public void cancelTimer() {
        engine.log("CCRequestSkill  cancelTimer");
        // Cancels the task held by the shared timer controller; finish() calls this when the state
        // is left.
        engine.timerController.cancel();
    }

    /**
     * Non-static, so it reads finished and engine of the state that sent the command, not of
     * whichever state is current when the answer arrives.
     */
    private class RequestSkillCallback implements CCHandler.IQMessageCallback {

        private final MsgEntity msg;

        RequestSkillCallback(MsgEntity msg) {
            this.msg = msg;
        }


        @Override
        public void onSuccess(XmppCommand feedback) {
            // 显示转人工的结果
            CCHandler.setMsgSendState(msg, State.SendState.SUCCEED);
            // The wait timer starts only after the server acknowledges the request, not when it is
            // sent, and only if this state has not been left since then.
            if (!finished) {
                startTimer();
            }
            // A non-empty JSON reply with a known pubsub is turned into a chat message and added
            // to the conversation; other replies only update the send state.
            if (feedback != null) {
                String content = feedback.getContent();
                if (CCHandler.isJsonContent(content) && !TextUtils.isEmpty(content) && engine.pubsub != null) {
                    PubsubMessage msg = CCHandler.buildXmppMessage(content, engine.pubsub.pubsubId);
                    if (msg != null) {
                        ConversationHandler.getInstance().addOneMsg(msg);
                    }
                }
            }
        }

        @Override
        public void onFailure(XmppCommand feedback) {
            // No timer is started on failure; only the message state and a toast, chosen by
            // network availability, change.
            CCHandler.setMsgSendState(msg, State.SendState.FAIL);
            if (!NetworkUtils.isConnectivityAvailable()) {
                CCHandler.createToast(R.string.pub_call_cc_network_exception).show();
            } else {
                CCHandler.createToast(R.string.pubsub_comment_fail).show();
            }
        }
    }
}
