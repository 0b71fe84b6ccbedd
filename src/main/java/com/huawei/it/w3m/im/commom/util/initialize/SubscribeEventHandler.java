/*
 * Handles a pubsub subscribe event. execute runs the base handler, then calls checkPubsubInfo with
 * code 295 and mCallBack; when that code comes back, the stored record is marked subscribed and
 * unblocked and a notice is inserted on a new thread. isNeedFromNet and savePubsubstrategy tell
 * the base whether a network fetch is needed and how to keep its result.
 */
package com.huawei.it.w3m.im.commom.util.initialize;

import android.content.Context;

import com.huawei.it.w3m.im.chat.handler.PubsubEventCallBack;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.xmpp.entity.pubsub.PubsubEvent;

public class SubscribeEventHandler extends BasePubsubEventHandler{
    /**
     * Message code that mCallBack acts on; doCallBack ignores any other code.
     */
    private final int PUBSUBINFO_READY = 295;

    private PubsubEventCallBack mCallBack = new PubsubEventCallBack() {
        @Override
        public void doCallBack(int msgId) {
            switch (msgId) {
                case PUBSUBINFO_READY:
                    // Reloads the record by the event's node id; if none exists nothing is saved,
                    // but the notice is still inserted.
                    PubsubEntity entity =
                            PubsubDBHelper.getInstance().findById(event.getNodeId());
                    if (null != entity) {
                        entity.isSubscribed = true;
                        entity.isBlacked = false;
                        PubsubDBHelper.getInstance().saveOrUpdate(entity);
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            insertNoticeMsg();
                        }
                    }).start();
                    break;

                default:
                    break;
            }
        }
    };

    public SubscribeEventHandler(PubsubEvent event, Context mContext) {
        super(event, mContext);
    }

    @Override
    protected void savePubsubstrategy(PubsubEntity pubsubVO) {
        // A fetched record is stored only when none exists for its id, so an existing row keeps
        // its flags.
        PubsubEntity baseEntity =
                PubsubDBHelper.getInstance().findById(pubsubVO.pubsubId);
        if (baseEntity == null) {
            PubsubDBHelper.getInstance().save(pubsubVO);
        }

    }

    @Override
    protected boolean isNeedFromNet() {
        PubsubEntity entity = PubsubDBHelper.getInstance().findById(event.getNodeId());
        return entity == null;
    }


    @Override
    public void execute(W3sPubsubEventListener.EventExecuOver callBack) {
        super.execute(callBack);
        checkPubsubInfo(PUBSUBINFO_READY, mCallBack);
    }
}
