/*
 * Receives pubsub events from XMPP and processes them on the main thread. onEvent posts each event
 * to mHandler. There, UPDATE events go straight to dispatch, while subscribe, unsubscribe and
 * blacklist events join the events set and run one at a time; each handler reports back through
 * callBackEventExecuOver, which removes its event and dispatches the next. Online updates fetch
 * node details over HTTP, save them to the pubsub and conversation tables, and chain to the next
 * waiting node id in nodes.
 */
package com.huawei.it.w3m.im.commom.util.initialize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.commom.util.IMNotice;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.task.GetPubSubDetailRequest;
import com.huawei.it.w3m.im.xmpp.entity.pubsub.PubsubEvent;
import com.huawei.it.w3m.im.xmpp.entity.pubsub.PubsubEventType;
import com.huawei.it.w3m.im.xmpp.listener.PubsubEventListener;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 公众号类型信息上线后通知处理事件
 * 
 */
public class W3sPubsubEventListener implements PubsubEventListener {
    private final String TAG = W3sPubsubEventListener.class.getSimpleName();
    /**
     * Node ids waiting for a detail request; an id is removed as soon as its request is queued.
     */
    private CopyOnWriteArraySet<String> nodes = new CopyOnWriteArraySet<String>();
    /**
     * Non-UPDATE events not yet finished, in insertion order; the first is the event being
     * handled. Because this is a set, an event equal to one already queued is dropped.
     */
    private CopyOnWriteArraySet<PubsubEvent> events = new CopyOnWriteArraySet<PubsubEvent>();
    private final int UPDATE_PUBSUB_SET = 294;
    private Context mContext;

    /**
     * Bound to the main looper, so queue changes made from messages happen on the main thread;
     * returning false lets the Handler's own handleMessage run afterwards.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(),
            new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Object obj = msg.obj;
                    if (obj instanceof PubsubEvent) {
                        PubsubEvent event = (PubsubEvent) obj;
                        addEventToQueue(event);
                    } else {
                        switch (msg.what) {
                            case UPDATE_PUBSUB_SET:
                                updatePubsubSet();
                                break;
                            default:
                                break;
                        }
                    }
                    return false;
                }
            });

    public W3sPubsubEventListener(W3mApp mContext) {
        this.mContext = mContext;
    }

    private void addEventToQueue(PubsubEvent event) {
        // Example: with events empty, a SUBSCRIBED event makes the size 1 and is dispatched; an
        // UNSUBSCRIBED event that arrives before it finishes makes the size 2 and waits for
        // doFinish.
        if (event.getEventType() != PubsubEventType.UPDATE) {
            events.add(event);
            if (events.size() == 1) {
                dispatchPubsubEvent(event);
            }

        } else {
            dispatchPubsubEvent(event);
        }

    }

    private void dispatchPubsubEvent(PubsubEvent event) {
        String nodeId = event.getNodeId();
        switch (event.getEventType()) {
            case UPDATE:
                doOnLineUpdate(nodeId);
                break;
            case SUBSCRIBED:
                doSubscribe(event);
                break;
            case UNSUBSCRIBED:
                doUnsubscribe(event);
                break;
            case BLACKLISTED:
                doBlacked(event);
                break;
            default:
                break;
        }
    }

    @Override
    public void onEvent(PubsubEvent event) {
        // obtainMessage targets mHandler, so sendToTarget hands the event to the main thread; what
        // stays 0, so the event branch is taken.
        Message msg = mHandler.obtainMessage();
        msg.obj = event;
        msg.sendToTarget();
    }

    private void doBlacked(PubsubEvent event) {
        BlackedEventHandler pubsubBlackedEventHandler = new BlackedEventHandler(
                event, mContext);
        pubsubBlackedEventHandler.execute(callBackEventExecuOver);
    }

    private void doUnsubscribe(PubsubEvent event) {
        UnSubscribedEventHandler pubsubUnSubscribedEventHandler = new UnSubscribedEventHandler(
                event, mContext);
        pubsubUnSubscribedEventHandler
                .execute(callBackEventExecuOver);
    }

    private void doSubscribe(PubsubEvent event) {
        SubscribeEventHandler subscribeEventHandler = new SubscribeEventHandler(
                event, mContext);
        subscribeEventHandler.execute(callBackEventExecuOver);

    }

    private void doOnLineUpdate(String nodeId) {
        // The node is requested at once only when it is then the sole entry; otherwise it waits
        // until a finished request chains to it through updatePubsubSet.
        nodes.add(nodeId);
        if (nodes.size() == 1) {
            updatePubsubMsgTask(nodeId);
        }
    }

    private void updatePubsubSet() {
        // Takes only the first waiting id; that id's own response calls back here for the next, so
        // ids are fetched one after another.
        if (!nodes.isEmpty()) {
            Iterator<String> iterator = nodes.iterator();
            if (iterator.hasNext()) {
                String pubsubId = iterator.next();
                updatePubsubMsgTask(pubsubId);
            }
        } else {
            LogTools.i(TAG, "online update pubsub over");
        }
    }

    private void updatePubsubMsgTask(final String nodeId) {
        GetPubSubDetailRequest request = new GetPubSubDetailRequest(
                GetPubSubDetailRequest.getSingleRequestParams(nodeId));
        MPHttpManager.asyncRequest(request, new Callback() {

            @Override
            public void onResponse(MPHttpResult response) {
                // Returns early on a missing or empty payload, as onFailure does, without moving
                // on to another waiting node.
                if (response == null || response.getEntity() == null) {
                    return;
                }
                List<PubsubEntity> entityList = Utils
                        .convertObjectListByClass(
                                (List) response.getEntity(),
                                PubsubEntity.class);
                if (entityList == null || entityList.size() == 0) {
                    return;
                }
                // Only the first entity is used. It is stored as subscribed, and an existing
                // conversation with the same id takes its name and icon.
                PubsubEntity vo = entityList.get(0);
                vo.isSubscribed = true;
                PubsubDBHelper.getInstance().saveOrUpdate(vo);

                ConversationEntity conversationEntity = ConversationDbHelper
                        .getInstance().queryConversationInfoByConversationId(
                                vo.pubsubId);
                if (conversationEntity != null) {
                    conversationEntity.conversationName = vo.getPubsubName();
                    conversationEntity.conversationIconUrl = vo.iconUrl;
                    ConversationDbHelper.getInstance()
                            .update(conversationEntity);
                }
                updatePubsubSet();
            }

            @Override
            public void onFailure(Request<?> request, MPHttpException e) {
                LogTools.w(TAG, "更新公众号的详情失败", e);
            }
        });
        // Runs right after the request is queued and before any response, so by the time
        // updatePubsubSet runs, the finished id is no longer in the set.
        nodes.remove(nodeId);
    }

    private EventExecuOver callBackEventExecuOver = new EventExecuOver() {

        @Override
        public void doFinish(PubsubEvent event) {
            // Removes the finished event, then dispatches the earliest one still queued; when
            // events is empty, nothing more runs until addEventToQueue receives another.
            events.remove(event);
            if (!events.isEmpty()) {
                Iterator<PubsubEvent> iterator = events.iterator();
                if (iterator.hasNext()) {
                    PubsubEvent nextEvent = iterator.next();
                    dispatchPubsubEvent(nextEvent);
                }
            }
        }
    };

    /**
     * Static and synchronized on the class, so concurrent callers insert PUBSUB notices one at a
     * time.
     */
    public static synchronized void insertNoticeMsg(String content, String id) {
        IMNotice.insertCommonNoticeMsg(content, id, ChatEntity.ChatType.PUBSUB);
    }

    /**
     * Callback through which an event handler reports completion, letting the next queued event
     * run.
     */
    public interface EventExecuOver {
        void doFinish(PubsubEvent event);
    }
}
