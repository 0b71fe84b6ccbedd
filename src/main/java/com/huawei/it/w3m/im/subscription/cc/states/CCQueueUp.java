/*
 * Handles the waiting-in-queue stage. Text other than "00" is sent as a "#hx_wait_query" XMPP
 * command carrying the engine's pubsubId, accessCode, vdnId and callId, and any JSON reply is
 * added to the chat. "00" or a "CM" menu item ends the session, and photos are blocked. Entering
 * the state persists those ids; finishing clears them and engine.callId. A two-stage timer first
 * posts a queue notice, then ends the session.
 */
package com.huawei.it.w3m.im.subscription.cc.states;

import android.text.TextUtils;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.chat.handler.ConversationHandler;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.SharedPreferencesUtils;
import com.huawei.it.w3m.im.commom.util.State;
import com.huawei.it.w3m.im.subscription.cc.CCEngine;
import com.huawei.it.w3m.im.subscription.cc.CCHandler;
import com.huawei.it.w3m.im.subscription.cc.CCTimerController;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.xmpp.entity.XmppCommand;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.PubsubMessage;
import com.huawei.w3.mobile.core.utility.NetworkUtils;

import org.json.JSONObject;

public class CCQueueUp extends CCState {

    protected CCQueueUp(CCEngine engine) {
        super(engine);
    }

    /**
     * 排队状态下，输入00结束会话，其他内容作为排队查询发送
     */
    @Override
    public boolean sendMessage(MsgEntity msg, String content) {
        engine.log("CCQueueUp  sendMessage");
        // "00" follows the same convention as the other states; any other content becomes a queue
        // query instead of a message to an agent.
        if ("00".equals(content)) {
            engine.sendFinishMessage(msg);
        } else {
            if (null == engine.pubsub) {
                throw new IllegalStateException("CC state is queue up now,but ccengine pubsub is null");
            }
            XmppCommand command = CCHandler.buildXmppCommand("#hx_wait_query",
                    engine.pubsub.pubsubId, content, engine.accessCode, engine.vdnId, engine.callId, false);
            // Sent as an IQ command, so the reply arrives as an XmppCommand in
            // QueueUpCallback.onSuccess.
            engine.sendIQCommand(command, new QueueUpCallback(msg));
        }
        return true;
    }

    /**
     * 排队状态下，禁止发送图片
     */
    @Override
    public boolean preSendPhoto() {
        CCHandler.createToast(R.string.pub_call_cc_during_chat).show();
        return true;
    }

    /**
     * 排队状态下的事件处理
     */
    @Override
    protected void ccEventListener(int code, JSONObject jsonContent, PubsubEntity pubsub) {
        engine.log("CCQueueUp  receive SRV CODE = " + code);
        // Hangup, empty-queue and timeout codes all end with finishCC(false); only
        // SRV_CALL_SUCCESS moves forward, to conversation.
        switch (code) {
            // 技能组/订阅号被删除
            case CCState.SRV_SERVER_HANGUP:
                // 对端挂断
            case CCState.SRV_HANGUP_SUCCESS:
                engine.finishCC(false);
                break;
            // 接通客服代表
            case CCState.SRV_CALL_SUCCESS:
                engine.stateController.toState(CCStateController.CCSTATE_CONVERSATION);
                break;
            // 技能组队列为空
            case CCState.SRV_CALL_FAILURE:
                engine.finishCC(false);
                break;
            // 取消CC，（包括主动取消的和超时的）
            case CCState.SRV_CALL_TIMEOUT:
                engine.finishCC(false);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean sendMenuCommand(PubsubEntity pubsub, JSONObject content) {
        engine.log("CCQueueUp  sendMenuCommand");
        String type = content.optString("type");
        if ("CM".equals(type)) {
            engine.finishCC(true);
        } else {
            if (!NetworkUtils.isConnectivityAvailable()) {
                CCHandler.createToast(R.string.w3s_attention_net_no_login).show();
            } else {
                CCHandler.createToast(R.string.pub_call_cc_during_chat).show();
            }
        }

        return true;
    }

    @Override
    public void start() {
        super.start();
        // 保存排队状态相关信息，用以退出重进时恢复
        SharedPreferencesUtils sp = SharedPreferencesUtils.getInstance();
        // engine.pubsub must be non-null here because its pubsubId is read directly; callId is
        // whatever was last stored on the engine and may be null.
        sp.setCCQueueState(engine.pubsub.pubsubId, engine.accessCode, engine.vdnId, engine.callId);
    }

    @Override
    public void finish() {
        super.finish();
        // callId is cleared after super.finish so it does not carry into a later session; passing
        // all nulls overwrites the saved ids.
        engine.callId = null;
        // 清除保存的排队状态相关信息
        SharedPreferencesUtils sp = SharedPreferencesUtils.getInstance();
        sp.setCCQueueState(null, null, null, null);
    }

    @Override
    public void startTimer() {
        engine.log("CCQueueUp  startTimer time = " + engine.timerController.timeoutForQueueup1);
        // First stage: after timeoutForQueueup1 a queue notice is posted if a pubsub is set, and
        // the second stage is armed on the same controller.
        engine.timerController.start(engine.timerController.timeoutForQueueup1, new CCTimerController.Callback() {
            @Override
            public void alarmExecute() {
                engine.log("CCQueueUp first timerExecute 3分钟啦");
                if (null != engine.pubsub) {
                    CCHandler.createNotice(engine.pubsub.pubsubId, R.string.pub_call_cc_queueup_notice);
                }
                startSecondTimer();
            }
        });
    }

    @Override
    public void cancelTimer() {
        engine.log("CCQueueUp  cancelTimer");
        engine.timerController.cancel();
    }

    private void startSecondTimer() {
        engine.log("CCQueueUp  startSecondTimer time = " + engine.timerController.timeoutForQueueup2);
        // Second stage: the session always ends with finishCC(true); the user-break notice is
        // posted only when offline.
        engine.timerController.start(engine.timerController.timeoutForQueueup2, new CCTimerController.Callback() {
            @Override
            public void alarmExecute() {
                engine.log("CCQueueUp second timerExecute 3分钟啦");
                if (!NetworkUtils.isConnectivityAvailable() && null != engine.pubsub) {
                    CCHandler.createNotice(engine.pubsub.pubsubId, R.string.pub_call_cc_user_break);
                }
                engine.finishCC(true);
            }
        });
    }


    /**
     * Unlike CCConversationCallback, a successful send does not restart the timer, so sending
     * queries does not delay the queue timeouts.
     */
    private class QueueUpCallback implements CCHandler.IQMessageCallback {

        private final MsgEntity msg;

        QueueUpCallback(MsgEntity msg) {
            this.msg = msg;
        }

        @Override
        public void onSuccess(XmppCommand feedback) {
            // Marks the query sent, then relays any JSON reply the same way as
            // requestSkillCallback, using engine.pubsub instead of a captured pubsub.
            CCHandler.setMsgSendState(msg, State.SendState.SUCCEED);

            if (null != feedback) {
                String content = feedback.getContent();
                if (CCHandler.isJsonContent(content)) {
                    if (!TextUtils.isEmpty(content) && null != engine.pubsub) {
                        PubsubMessage msg = CCHandler.buildXmppMessage(content, engine.pubsub.pubsubId);
                        if (null != msg) {
                            ConversationHandler.getInstance().addOneMsg(msg);
                        }
                    }
                }
            }
        }

        @Override
        public void onFailure(XmppCommand feedback) {
            // A failure marks the query failed and shows a toast chosen by network availability;
            // the session and its timer continue.
            CCHandler.setMsgSendState(msg, State.SendState.FAIL);
            if (!NetworkUtils.isConnectivityAvailable()) {
                CCHandler.createToast(R.string.pub_call_cc_network_exception).show();
            } else {
                CCHandler.createToast(R.string.pubsub_comment_fail).show();
            }
        }
    }
}
