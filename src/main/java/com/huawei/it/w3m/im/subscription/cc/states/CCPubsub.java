/*
 * Handles the idle stage, when no CC session is running. It takes over only the "CC" and
 * "CC_PERSION" menu items: it shows a connecting toast and asks the engine to request a skill or a
 * conversation. Text, photos and other menu types return false, so they are handled as usual. A
 * server code for an already accepted call starts the session and jumps straight to conversation.
 * Both timer methods do nothing here.
 */
package com.huawei.it.w3m.im.subscription.cc.states;

import android.text.TextUtils;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.chat.handler.ConversationHandler;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.subscription.cc.CCEngine;
import com.huawei.it.w3m.im.subscription.cc.CCHandler;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.xmpp.entity.XmppCommand;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.PubsubMessage;
import com.huawei.w3.mobile.core.utility.NetworkUtils;

import org.json.JSONObject;

public class CCPubsub extends CCState {

    CCPubsub(CCEngine engine) {
        super(engine);
    }

    @Override
    public boolean sendMessage(MsgEntity msg, String content) {
        engine.log("CCPubsub  sendMessage");
        // Returning false means this state does not intercept the message.
        return false;
    }

    @Override
    protected void ccEventListener(int code, JSONObject jsonContent, PubsubEntity pubsub) {
        engine.log("CCPubsub  receive SRV CODE = " + code);
        switch (code) {
            case CCState.SRV_REDUNDANT_CALL:// 请求人工已接受，则直接进入
                // Entering conversation needs both a non-null pubsub and engine.first; otherwise
                // the code is only logged.
                if (null != pubsub && engine.first) {
                    // startCC is called with the event's pubsub before the state change.
                    engine.startCC(pubsub);
                    engine.stateController.toState(CCStateController.CCSTATE_CONVERSATION);
                } else {
                    engine.log("CCPubsub  receive code 2120 but pubsub is null ");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean sendMenuCommand(PubsubEntity pubsub, JSONObject content) {
        String type = content.optString("type");
        String param = content.optString("param");

        //type字段为CC表示技能组聊天，CC_PERSION表示客服代表聊天
        if ("CC".equals(type)) {
            Toast toast = CCHandler.createToast(R.string.pub_callCenter_contenting);
            toast.show();
            engine.requestSkill(pubsub, param, new requestSkillCallback(pubsub, toast, type));
        } else if ("CC_PERSION".equals(type)) {
            Toast toast = CCHandler.createToast(R.string.pub_callCenter_contenting);
            toast.show();
            engine.requestConversation(pubsub, param, new requestSkillCallback(pubsub, toast, type));
        } else {
            // 返回false，让上层知道没有截获菜单操作
            return false;
        }
        return true;
    }

    @Override
    public boolean preSendPhoto() {
        return false;
    }

    @Override
    public boolean sendPhoto(MsgEntity msg) {
        return false;
    }

    /**
     * Left empty: no timeout applies while idle.
     */
    @Override
    public void startTimer() {

    }

    @Override
    public void cancelTimer() {

    }

    /**
     * Closes the connecting toast once the request returns. On success it relays any JSON reply
     * into the chat as a pubsub message.
     */
    class requestSkillCallback implements CCHandler.IQMessageCallback {
        private final PubsubEntity pubsub;
        private Toast toast;
        private final String type;

        requestSkillCallback(PubsubEntity pubsub, Toast toast, String type) {
            this.pubsub = pubsub;
            this.toast = toast;
            this.type = type;
        }

        @Override
        public void onSuccess(XmppCommand feedback) {
            if (null != toast) {
                // The toast is set to null after cancel so a later call skips it, which is why
                // this field is not final.
                toast.cancel();
                toast = null;
            }

            // The move to CCSTATE_REQUESTSKILL happens only for a "CC" request, and only when the
            // engine's current state is already a CCPrepare; a "CC_PERSION" request never changes
            // state here.
            if ("CC".equals(type) && engine.ccState instanceof CCPrepare) {
                engine.stateController.toState(CCStateController.CCSTATE_REQUESTSKILL);
            }

            if (null != feedback) {
                String content = feedback.getContent();
                // The reply is posted to the conversation only if it is JSON, is non-empty, a
                // pubsub is known and buildXmppMessage returns a message; if any check fails, the
                // reply is dropped without notice.
                if (CCHandler.isJsonContent(content)) {
                    if (!TextUtils.isEmpty(content) && null != pubsub) {
                        PubsubMessage msg = CCHandler.buildXmppMessage(content, pubsub.pubsubId);
                        if (null != msg) {
                            ConversationHandler.getInstance().addOneMsg(msg);
                        }
                    }
                }
            }
        }

        @Override
        public void onFailure(XmppCommand feedback) {
            // On failure the session ends with finishCC(true) before a toast is chosen by network
            // availability; the connecting toast is not cancelled on this path.
            engine.finishCC(true);
            if (!NetworkUtils.isConnectivityAvailable()) {
                CCHandler.createToast(R.string.pub_call_cc_network_exception).show();
            } else {
                CCHandler.createToast(R.string.pubsub_comment_fail).show();
            }
        }
    }
}
