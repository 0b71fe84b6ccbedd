/*
 * Base class for the states of the call-center transfer machine. receiveMessage parses each
 * incoming message body as JSON and, only for MsgType "SRV_CC", converts "stautsCode" to an int
 * and hands it to the subclass's ccEventListener; other messages return false. start() and
 * finish() bracket a state's life: start runs startTimer, finish sets finished and runs
 * cancelTimer. CCStateController calls finish on the old state before start on the new one.
 */
package com.huawei.it.w3m.im.subscription.cc.states;

import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.subscription.cc.CCEngine;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.w3.osgi.framework.LogUtils;

import org.json.JSONObject;

/**
 * 
 * @ClassName: CCState
 * @Description: 用户点击“转人工“按钮到呼叫中心座席摘挂机之间的协议转换状态机的状态接口类
 */
public abstract class CCState {


    /** 成功发起转人工请求 */
    protected static final int SRV_SEND_CALL_REQUEST_SUCCESS = 20000;
    /** 呼叫CC成功 */
    protected static final int SRV_CALL_SUCCESS = 20001;
    /** 呼叫CC失败 */
    protected static final int SRV_CALL_FAILURE = 20002;
    /** 在队列中 */
    protected static final int SRV_QUEUEUP = 20003;
    /** 呼叫CC超时 */
    protected static final int SRV_CALL_TIMEOUT = 20006;
    /** 重复呼叫 */
    protected static final int SRV_REDUNDANT_CALL = 2120;
    /** 挂机请求发送成功 */
    protected static final int SRV_HANGUP_SEND_SUCCESS = 30000;
    /** 挂机成功 */
    protected static final int SRV_HANGUP_SUCCESS = 30001;
    /** 挂机失败 */
    protected static final int SRV_HANGUP_FAILURE = 30002;
    /** 挂机请求发送失败 */
    protected static final int SRV_HANGUP_SEND_FAILURE = 30004;
    /** 服务端挂机 */
    protected static final int SRV_SERVER_HANGUP = 40001;
    /** 转人工期间用户发送消息成功 */
    protected static final int SRV_SEND_SUCCESS = 50001;
    /** 转人工期间用户发送消息失败 */
    protected static final int SRV_SEND_FAILURE = 50002;
    /** 转人工转接中 */
    protected static final int SRV_FORWARDING = 60000;

    /**
     * Shared by every state; the session data the states read and change, such as pubsub,
     * accessCode and callId, lives on it.
     */
    protected CCEngine engine;

    /** Set once the controller has left this state; a late send acknowledgement then starts no timer. */
    protected volatile boolean finished;

    protected CCState(CCEngine ccEngine) {
        this.engine = ccEngine;
    }

    public boolean receiveMessage(PubsubEntity pubsub, MsgEntity msgEntity) {
        String content = msgEntity.msgContent;
        // Any exception, whether from bad JSON, a missing or non-numeric stautsCode, or a throw
        // inside ccEventListener, is logged and gives false; for example
        // {"MsgType":"SRV_CC","stautsCode":"20003"} calls ccEventListener(20003, ...) and returns
        // true.
        try {
            JSONObject contentJson = new JSONObject(content);
            if (contentJson.has("MsgType")) {
                String msgtype = contentJson.getString("MsgType");
                if ("SRV_CC".equals(msgtype)) {
                    String code = contentJson.getString("stautsCode");
                    int stautsCode = Integer.parseInt(code);
                    ccEventListener(stautsCode, contentJson, pubsub);
                    return true;
                }
            }

        } catch (Exception e) {
            LogUtils.i("cc receiveMessage", e.toString());
        }
        return false;
    }

    protected abstract void ccEventListener(int stautsCode, JSONObject contentJson, PubsubEntity pubsub);

    /**
     * 发送消息
     * 
     * @param msg
     * 
     * @param command
     * @return 是否进行文本消息发送，false的情况下是需要拦截文本发送的
     */
    public abstract boolean sendMessage(MsgEntity msg, String command);

    public abstract boolean sendMenuCommand(PubsubEntity pubsub, JSONObject content);


    /**
     * Default photo hooks return true; subclasses override preSendPhoto to react before a photo is
     * sent.
     */
    public boolean preSendPhoto() {
        return true;
    }

    public boolean sendPhoto(MsgEntity msg) {
        return true;
    }

    public abstract void startTimer();

    public abstract void cancelTimer();

    public void start() {
        startTimer();
    }

    /**
     * finished is set before the timer is cancelled, and as a volatile field its new value is
     * visible to callbacks running on other threads.
     */
    public void finish() {
        finished = true;
        cancelTimer();
    }

}
