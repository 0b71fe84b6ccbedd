/*
 * Handles the stage after a skill or agent has been requested and no answer has come yet. Typed
 * text is swallowed except "00", which ends the session, and photos are blocked with a toast.
 * Server codes move the engine on: queueing stores a callId and switches to the queue state, a
 * connected or already accepted call switches to conversation, and hangup or failure ends the
 * session. A fixed 20L timer ends the session with a failure notice if none of these codes
 * arrives.
 */
package com.huawei.it.w3m.im.subscription.cc.states;

import android.text.TextUtils;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.subscription.cc.CCEngine;
import com.huawei.it.w3m.im.subscription.cc.CCHandler;
import com.huawei.it.w3m.im.subscription.cc.CCTimerController;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.w3.mobile.core.utility.NetworkUtils;

import org.json.JSONObject;

public class CCPrepare extends CCState {

    CCPrepare(CCEngine engine) {
        super(engine);
    }

    /**
     * 请求技能后，不允许发言
     */
    @Override
    public boolean sendMessage(MsgEntity msg, String content) {
        // The pubsub check comes before the "00" test, so even "00" throws when engine.pubsub is
        // null; other text returns true and is dropped.
        engine.log("CCPrepare  sendMessage . and i am intercepted......hahada");
        if (null == engine.pubsub) {
            throw new IllegalStateException("CC state is request skill now,but ccengine pubsub is null");
        }
        if ("00".equals(content)) {
            engine.sendFinishMessage(msg);
        }
        return true;
    }

    /**
     * 申请技能中的事件处理
     */
    @Override
    protected void ccEventListener(int code, JSONObject jsonContent, PubsubEntity pubsub) {
        engine.log("CCPrepare  receive SRV CODE = " + code);
        // Hangup and call-failure codes end with finishCC(false); the queue and success codes only
        // change state and leave finishing to the next state.
        switch (code) {
            case CCState.SRV_HANGUP_SUCCESS:// 对端挂断
                // 技能组/订阅号被删除
            case CCState.SRV_SERVER_HANGUP:
                engine.finishCC(false);
                break;
            case CCState.SRV_CALL_FAILURE: // 接通，但是服务号没找到，失败
                engine.finishCC(false);
                break;
            case CCState.SRV_QUEUEUP: // 接通但排队
                // The callId is read from the "stauts" key; if it is absent or empty,
                // engine.callId keeps its old value and the queue state is still entered.
                String callId = (String) jsonContent.opt("stauts");
                if (!TextUtils.isEmpty(callId)) {
                    engine.callId = callId;
                } else {
                    engine.log("start queue but get cllId failed ");
                }
                engine.stateController.toState(CCStateController.CCSTATE_QUEUEUP);
                break;
            case CCState.SRV_CALL_SUCCESS: // 接通客服代表
                engine.stateController.toState(CCStateController.CCSTATE_CONVERSATION);
                break;
            case CCState.SRV_REDUNDANT_CALL: // 请求人工已接受
                engine.stateController.toState(CCStateController.CCSTATE_CONVERSATION);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean sendMenuCommand(PubsubEntity pubsub, JSONObject content) {
        engine.log("CCPrepare  sendMenuCommand");
        String type = content.optString("type");
        // 点击菜单，如果是结束会话，则直接请求结束
        if ("CM".equals(type)) {
            // A user "CM" choice posts a user-break notice before finishing; the conversation and
            // queue states finish without one.
            if (null != engine.pubsub) {
                CCHandler.createNotice(engine.pubsub.pubsubId, R.string.pub_call_cc_user_break);
            }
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
    public boolean preSendPhoto() {
        // Returns true to stop the photo, after a toast says why.
        CCHandler.createToast(R.string.pub_call_cc_during_chat).show();
        return true;
    }

    @Override
    public void startTimer() {
        engine.log("CCPrepare  startTimer");
        // 计时20s，如果没有收到业务接收/拒绝任何一个业务状态，则弹notice，告知用户失败
        engine.timerController.start(20L, new CCTimerController.Callback() {
            @Override
            public void alarmExecute() {
                engine.log("CCPrepare  timerExecute 20秒啦");
                if (null != engine.pubsub) {
                    CCHandler.createNotice(engine.pubsub.pubsubId, R.string.pub_call_cc_failure);
                }
                engine.finishCC(true);
            }
        });
    }

    @Override
    public void cancelTimer() {
        engine.log("CCPrepare  cancelTimer");
        engine.timerController.cancel();
    }

}
