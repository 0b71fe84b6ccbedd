/*
 * Handles a pubsub unsubscribe event: execute runs the base handler, then calls checkPubsubInfo
 * with code 1801 and mCallBack; when that code comes back, deletePubsubAssist runs before
 * insertNoticeMsg, both on the calling thread.
 */
package com.huawei.it.w3m.im.commom.util.initialize;

import android.content.Context;

import com.huawei.it.w3m.im.chat.handler.PubsubEventCallBack;
import com.huawei.it.w3m.im.xmpp.entity.pubsub.PubsubEvent;

public class UnSubscribedEventHandler extends
        BasePubsubEventHandler {
    /**
     * Only this code triggers the delete and the notice; doCallBack ignores any other code.
     */
    private final int PUBSUBINFO_READY = 1801;

    private PubsubEventCallBack mCallBack = new PubsubEventCallBack() {
        @Override
        public void doCallBack(int msgId) {
            switch (msgId) {
                case PUBSUBINFO_READY:
                    deletePubsubAssist();
                    insertNoticeMsg();
                    break;

                default:
                    break;
            }
        }

    };

    public UnSubscribedEventHandler(PubsubEvent event, Context mContext) {
        super(event, mContext);
    }


    @Override
    public void execute(W3sPubsubEventListener.EventExecuOver callBack) {
        super.execute(callBack);
        checkPubsubInfo(PUBSUBINFO_READY, mCallBack);
    }
}
