/*
 * Moves user presence packets from the XMPP layer onto the main thread and reacts to subscription
 * requests by starting a contact-add handler for the sender. Other presence types are accepted and
 * dropped.
 */
package com.huawei.it.w3m.im.chat.listener;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.handler.SubscribeEventHandler;
import com.huawei.it.w3m.im.xmpp.entity.packet.presence.UserPresence;
import com.huawei.it.w3m.im.xmpp.listener.UserPresenceListener;

/**
 * 对用户消息做响应处理
 */
public class W3sUserPresenceListener implements UserPresenceListener {

    private W3mApp mContext;

    public W3sUserPresenceListener(W3mApp context) {
        this.mContext = context;
    }

    /**
     * Main-looper handler; each posted presence is dispatched on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Object obj = msg.obj;
            if (obj instanceof UserPresence) {
                dispatchUserEvent((UserPresence) obj);
            }
            return false;
        }
    });

    /**
     * Only SUBSCRIBE has an action; the sender's account is what the add-contact handler receives.
     */
    private void dispatchUserEvent(UserPresence result) {
        switch (result.getType()) {
        case SUBSCRIBE:
            handlerAddContacts(result.getSender());
            break;
        default:
            break;
        }

    }

    private void handlerAddContacts(String account) {
        SubscribeEventHandler subscribehandler = new SubscribeEventHandler(mContext);
        subscribehandler.execute(account);
    }

    @Override
    public void onUserPresence(UserPresence result) {
        // obtainMessage binds the message to mHandler, so sendToTarget queues it there with the
        // default code.
        Message message = mHandler.obtainMessage();
        message.obj = result;
        message.sendToTarget();
    }
}
