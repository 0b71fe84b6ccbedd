package com.huawei.it.w3m.im.commom.util.initialize;

import android.content.Context;

import com.huawei.it.w3m.im.chat.handler.PubsubEventCallBack;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.xmpp.entity.pubsub.PubsubEvent;

/**
 * Handles a BLACKLISTED event: the service number has put the user on its black list. The node is
 * stored if unknown, marked blacked, and a notice goes into its conversation.
 */
public class BlackedEventHandler extends BasePubsubEventHandler {
    /**
     * Id handed to checkPubsubInfo; doCallBack ignores every other value.
     */
    private final int PUBSUBINFO_READY = 296;

    private PubsubEventCallBack mCallBack = new PubsubEventCallBack() {
        @Override
        public void doCallBack(int msgId) {
            switch (msgId) {
                case PUBSUBINFO_READY:
                    PubsubEntity entity = PubsubDBHelper.getInstance().findById(event.getNodeId());
                    if (null != entity) {
                        entity.isSubscribed = false;
                        entity.isBlacked = true;
                        PubsubDBHelper.getInstance().saveOrUpdate(entity);
                    }
                    insertNoticeMsg();
                    break;

                default:
                    break;
            }
        }
    };

    public BlackedEventHandler(PubsubEvent event, Context mContext) {
        super(event, mContext);
    }

    @Override
    protected boolean isNeedFromNet() {
        // The blacked mark needs a local row, so an unknown node is fetched first.
        return PubsubDBHelper.getInstance().findById(event.getNodeId()) == null;
    }

    @Override
    public void execute(W3sPubsubEventListener.EventExecuOver callBack) {
        super.execute(callBack);
        checkPubsubInfo(PUBSUBINFO_READY, mCallBack);
    }
}
