/*
 * Handles the live-agent stage of a CC session. Typed text and photos are wrapped by CCHandler
 * into pubsub CC messages that carry the engine's pubsubId, accessCode, vdnId and callId, and are
 * sent through the engine; "00" or a "CM" menu item ends the session. Each successful send,
 * reported through CCConversationCallback, restarts a two-stage idle timer: the first alarm posts
 * a no-reply notice and the second ends the session. Server hangup codes also end it. Sending text
 * or photos needs engine.pubsub to be set, or an IllegalStateException is thrown.
 */
package com.huawei.it.w3m.im.subscription.cc.states;

import android.text.TextUtils;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.State;
import com.huawei.it.w3m.im.subscription.cc.CCEngine;
import com.huawei.it.w3m.im.subscription.cc.CCHandler;
import com.huawei.it.w3m.im.subscription.cc.CCTimerController;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.PubsubMessage;
import com.huawei.w3.mobile.core.utility.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CCConversation extends CCState {

    protected CCConversation(CCEngine engine) {
        super(engine);
    }

    /**
     * 对话状态下，输入00结束会话，其他内容作为CC消息发送
     */
    @Override
    public boolean sendMessage(MsgEntity msg, String content) {
        engine.log("CCConversation  sendMessage");

        // "00" is the reserved end command, so it goes to the engine instead of the agent; any
        // other content, empty text included, is forwarded as a CC message.
        if ("00".equals(content)) {
            engine.sendFinishMessage(msg);
        } else {
            if (null == engine.pubsub) {
                throw new IllegalStateException("CC state is in conversation now,but ccengine pubsub is null");
            }
            PubsubMessage ccMessage = CCHandler.buildPubsubCCMessage(engine.pubsub.pubsubId, content, engine.accessCode,
                    engine.vdnId, engine.callId, true);
            engine.sendCCMessage(ccMessage, new CCConversationCallback(msg));
        }
        // Returns true in both branches, so the caller never sends the text itself while this
        // state is active.
        return true;
    }

    /**
     * 对话状态下的事件处理
     */
    @Override
    protected void ccEventListener(int code, JSONObject jsonContent, PubsubEntity pubsub) {
        engine.log("CCConversation  receive SRV CODE = " + code);

        // Both hangup codes fall through to the same finishCC(false); every other code is ignored
        // in this state.
        switch (code) {
            // 技能组/订阅号被删除
            case CCState.SRV_SERVER_HANGUP:
                // 对端挂断
            case CCState.SRV_HANGUP_SUCCESS:
                engine.finishCC(false);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean sendMenuCommand(PubsubEntity pubsub, JSONObject content) {
        engine.log("CCConversation  sendMenuCommand");
        String type = content.optString("type");

        // 点击菜单，如果是结束会话，则直接请求结束
        if ("CM".equals(type)) {
            // A user "CM" choice calls finishCC(true), unlike the server hangups above; any other
            // menu type is refused with a toast chosen by network availability.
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

    /**
     * 对话模式下，不拦截发送图片
     */
    @Override
    public boolean preSendPhoto() {
        // Returning false leaves photo sending allowed, so the photo reaches sendPhoto below.
        return false;
    }

    @Override
    public boolean sendPhoto(MsgEntity msg) {
        // Builds the body {srcPlatform:"edm", docId, docName, format} from msg.msgContent, e.g.
        // {"Content":"d1","PicUrl":"x/y.png"} yields docId "d1", docName "y.png", format ".png".
        // Missing keys are left out. If msgContent is not valid JSON the error is only logged and
        // the message still goes out with srcPlatform alone.
        JSONObject content = new JSONObject();
        try {
            content.put("srcPlatform", "edm");
            JSONObject jsonObj = new JSONObject(msg.msgContent);
            if (jsonObj.has("Content")) {
                String docId = jsonObj.getString("Content");
                content.put("docId", docId);
            }
            if (jsonObj.has("PicUrl")) {
                String picUrl = jsonObj.getString("PicUrl");
                content.put("docName", getNameFromUrl(picUrl));
                content.put("format", getFormatFromUrl(picUrl));
            }
        } catch (JSONException e) {
            engine.log("get msgType or content failed");
        }

        if (null == engine.pubsub) {
            throw new IllegalStateException("CC state is in conversation now,but ccengine pubsub is null");
        }

        PubsubMessage ccMessage = CCHandler.buildPubsubCCMessage(engine.pubsub.pubsubId, content.toString(),
                engine.accessCode, engine.vdnId, engine.callId, true);
        // The type is set to FILE_IMAGE after building; text sends keep whatever type
        // buildPubsubCCMessage assigns.
        ccMessage.setType(MessageType.FILE_IMAGE);
        engine.sendCCMessage(ccMessage, new CCConversationCallback(msg));

        return true;
    }

    /**
     * Returns the text after the last slash or backslash: a\b.jpg or a/b.jpg gives b.jpg.
     * Returns null for empty input or no separator.
     */
    private String getNameFromUrl(String url) {
        String name = null;
        if (!TextUtils.isEmpty(url)) {
            int index = Math.max(url.lastIndexOf("\\"), url.lastIndexOf("/"));
            if (index >= 0 && index < url.length()) {
                name = url.substring(index + 1);
            }
        }
        return name;
    }

    /**
     * Returns the suffix from the last dot, dot included: "a/b.jpg" gives ".jpg". No dot, a dot at
     * position 0, or empty or null input gives null.
     */
    private String getFormatFromUrl(String url) {
        String format = null;
        if (!TextUtils.isEmpty(url)) {
            int index = url.lastIndexOf(".");
            if (index > 0 && index < url.length()) {
                format = url.substring(index);
            }
        }
        return format;
    }

    @Override
    public void startTimer() {
        engine.log("CCConversation  startTimer time = " + engine.timerController.timeoutForConversation1);
        // First stage: when timeoutForConversation1 elapses, a no-reply notice is posted if a
        // pubsub is set, and the second stage is armed on the same controller, so the two stages
        // run back to back.
        engine.timerController.start(engine.timerController.timeoutForConversation1, new CCTimerController.Callback() {
            @Override
            public void alarmExecute() {
                engine.log("CCConversation first timerExecute 6分钟啦");
                if (null != engine.pubsub) {
                    CCHandler.createNotice(engine.pubsub.pubsubId, R.string.pub_call_cc_no_reply);
                }
                startSecondTimer();
            }
        });
    }

    @Override
    public void cancelTimer() {
        engine.log("CCConversation  cancelTimer");
        // Both stages use the one timerController, so this cancels whichever stage is pending.
        engine.timerController.cancel();
    }

    private void startSecondTimer() {
        engine.log("CCConversation  startSecondTimer time = " + engine.timerController.timeoutForConversation2);
        // Second stage: on expiry the session always ends with finishCC(true); the user-break
        // notice is posted only when the network is down.
        engine.timerController.start(engine.timerController.timeoutForConversation2, new CCTimerController.Callback() {
            @Override
            public void alarmExecute() {
                engine.log("CCConversation second timerExecute 4分钟啦");
                if (!NetworkUtils.isConnectivityAvailable() && null != engine.pubsub) {
                    CCHandler.createNotice(engine.pubsub.pubsubId, R.string.pub_call_cc_user_break);
                }
                engine.finishCC(true);
            }
        });
    }

    /**
     * Ties one outgoing MsgEntity to its send result, so that message is marked SUCCEED or FAIL.
     */
    private class CCConversationCallback implements CCHandler.CCMessageCallback {

        private final MsgEntity msg;

        CCConversationCallback(MsgEntity msg) {
            this.msg = msg;
        }

        @Override
        public void onSuccess() {
            CCHandler.setMsgSendState(msg, State.SendState.SUCCEED);
            // Only if this state has not been left since the send.
            if (!finished) {
                startTimer();
            }
        }

        @Override
        public void onFailure() {
            CCHandler.setMsgSendState(msg, State.SendState.FAIL);
            if (!NetworkUtils.isConnectivityAvailable()) {
                CCHandler.createToast(R.string.pub_call_cc_network_exception).show();
            } else {
                CCHandler.createToast(R.string.pubsub_comment_fail).show();
            }
        }
    }
}
