package com.huawei.it.w3m.im.commom.util.initialize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.handler.PubsubEventCallBack;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.task.GetPubSubDetailRequest;
import com.huawei.it.w3m.im.xmpp.entity.pubsub.PubsubEvent;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.LogTools;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 公众号事件处理公共类 (the service-number twin of BaseRoomEventHandler).
 * A handler makes sure the node's info is stored (fetching it when isNeedFromNet says so), then
 * runs its own step through the PubsubEventCallBack; afterwards the listener is told the event is
 * done, so the next queued event can start. That also happens when the fetch fails.
 */
public abstract class BasePubsubEventHandler {
    protected String TAG = getClass().getSimpleName();

    protected PubsubEvent event;

    protected Context mContext;

    private W3sPubsubEventListener.EventExecuOver execuOver;

    public BasePubsubEventHandler(PubsubEvent event, Context context) {
        this.event = event;
        this.mContext = context;
    }

    /**
     * Subclasses call this first, then start their step with checkPubsubInfo.
     */
    public void execute(W3sPubsubEventListener.EventExecuOver callBack) {
        execuOver = callBack;
    }

    /**
     * Calls back at once when the node needs no fetch; otherwise after its details were fetched
     * and stored with savePubsubstrategy. The event is finished either way.
     */
    protected void checkPubsubInfo(final int msgId, final PubsubEventCallBack callBack) {
        if (!isNeedFromNet()) {
            callBack.doCallBack(msgId);
            finish();
            return;
        }
        GetPubSubDetailRequest request = new GetPubSubDetailRequest(
                GetPubSubDetailRequest.getSingleRequestParams(event.getNodeId()));
        MPHttpManager.asyncRequest(request, new Callback() {
            @Override
            public void onResponse(MPHttpResult result) {
                List<PubsubEntity> entityList = null;
                if (result != null && result.getEntity() != null) {
                    entityList = Utils.convertObjectListByClass((List<?>) result.getEntity(), PubsubEntity.class);
                }
                if (entityList != null && !entityList.isEmpty() && entityList.get(0) != null) {
                    savePubsubstrategy(entityList.get(0));
                    callBack.doCallBack(msgId);
                }
                finish();
            }

            @Override
            public void onFailure(Request<?> request, MPHttpException error) {
                LogTools.w(TAG, "获取公众号详情失败", error);
                finish();
            }
        });
    }

    /**
     * How fetched node details are stored; by default they replace the local row.
     */
    protected void savePubsubstrategy(PubsubEntity pubsubVO) {
        PubsubDBHelper.getInstance().saveOrUpdate(pubsubVO);
    }

    /**
     * Whether the node's details must be fetched before the handler's step; by default not.
     */
    protected boolean isNeedFromNet() {
        return false;
    }

    /**
     * Removes what the client keeps for a node the user no longer follows: its conversation and
     * messages, and the subscribed mark.
     */
    protected void deletePubsubAssist() {
        String nodeId = event.getNodeId();
        PubsubEntity entity = PubsubDBHelper.getInstance().findById(nodeId);
        if (entity != null) {
            entity.isSubscribed = false;
            PubsubDBHelper.getInstance().saveOrUpdate(entity);
        }
        MsgDbHelper.getInstance().deleteMsgsByConversationId(nodeId);
        ConversationDbHelper.getInstance().deleteByConversationId(nodeId);
    }

    /**
     * Inserts the notice of this event into the node's conversation, as a NOTICE whose Content
     * carries the event type (the form the service-number chat list renders). Off the main thread
     * it runs inline, on the main thread it moves to a background thread.
     */
    protected void insertNoticeMsg() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    startInsertNoticeMsg();
                }
            }).start();
        } else {
            startInsertNoticeMsg();
        }
    }

    private void startInsertNoticeMsg() {
        try {
            JSONObject content = new JSONObject();
            content.put("eventType", event.getEventType().name());
            JSONObject notice = new JSONObject();
            notice.put("MsgType", "NOTICE");
            notice.put("Content", content.toString());
            notice.put("CreateTime", String.valueOf(System.currentTimeMillis()));
            W3sPubsubEventListener.insertNoticeMsg(notice.toString(), event.getNodeId());
        } catch (JSONException e) {
            LogTools.e(TAG, e);
        }
    }

    /**
     * Tells the listener on the main thread that this event is done.
     */
    private void finish() {
        final W3sPubsubEventListener.EventExecuOver callBack = execuOver;
        if (callBack == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callBack.doFinish(event);
            }
        });
    }
}
