/*
 * Keeps the logged-in user's local official-account data in step with the server. One instance per
 * user name runs one background pass at a time. The pass fetches the followed list and uses its
 * comma-separated ids to fetch and store details, which also refreshes matching conversation names
 * and icons. It then pulls offline messages in batches of five accounts when a last-message time
 * is known, syncs the whitelist from a stored time, and on the instance's first pass sends an
 * exit-wait command for a saved CC queue state. Every HTTP call is synchronous on that worker
 * thread and reuses one request object per endpoint.
 */
package com.huawei.it.w3m.im.commom.util.initialize;

import android.content.Intent;
import android.text.TextUtils;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.handler.ConversationHandler;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.util.SharedPreferencesUtils;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.subscription.cc.CCHandler;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.db.WhiteListDBHelper;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.entity.WhiteListEntity;
import com.huawei.it.w3m.im.subscription.task.GetFollowedPubSubListRequest;
import com.huawei.it.w3m.im.subscription.task.GetHasOfflineMessageList;
import com.huawei.it.w3m.im.subscription.task.GetPubSubDetailRequest;
import com.huawei.it.w3m.im.subscription.task.GetPubSubOfflineMessageRequest;
import com.huawei.it.w3m.im.subscription.task.GetWhiteListRequest;
import com.huawei.it.w3m.im.subscription.task.PubSubRequestUtil;
import com.huawei.it.w3m.im.xmpp.entity.XmppCommand;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.PubsubMessage;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * pubsub同步管理器<br>
 * 包含公众号本地数据的同步
 *
 */
public final class PubSubSyncManager {
    /**
     * 测试tag
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * 单例
     */
    private volatile static PubSubSyncManager mPubSubSyncManager = null;

    /**
     * Http请求获取白名单
     */
    private GetWhiteListRequest mGetWhiteListRequest = null;
    

    /**
     * 获取关注列表请求类
     */
    private GetFollowedPubSubListRequest mGetFollowedPubSubListRequest;

    /**
     * 获取关注列表详情请求类
     */
    private GetPubSubDetailRequest mGetPubSubDetailRequest;

    /**
     * 获取公众号离线消息的请求类
     */
    private GetPubSubOfflineMessageRequest mGetPubSubOfflineMessageRequest;

    /**
     * 获取有离线消息公众号ID列表的请求类
     */
    private GetHasOfflineMessageList mGetHasOfflineMessageList;

    /**
     * 同步状态标志位：true表示正在同步、false表示未进行同步任务
     */
    private boolean mSyncState = false;

    /**
     * 首次登陆使用标志位
     */
    private AtomicBoolean firstLogin = new AtomicBoolean(true);
    
    /**
     * The user this instance was built for.
     */
    private final String mUserName = Commons.getUserName();

    /**
     * 白名单最近更新时间的存储键
     */
    private final String KEY_WHITELIST_LASTUPDATETIME = mUserName + "_key_whitelist_lastupdatetime";

    /**
     * pubsub管理同步实例
     * 
     * @return 实例
     */
    public static synchronized PubSubSyncManager getInstance() {
        // Lazily creates the single instance; the synchronized method keeps concurrent callers
        // from building two. The user-name-based whitelist key and the follow-list request are
        // fixed when an instance is built, so another user who logs in gets a new one.
        if (null == mPubSubSyncManager || !TextUtils.equals(mPubSubSyncManager.mUserName, Commons.getUserName())) {
            mPubSubSyncManager = new PubSubSyncManager();
        }
        return mPubSubSyncManager;
    }

    /**
     * 私有构造
     */
    private PubSubSyncManager() {
        /**
         * 获取关注列表请求类
         */
        mGetFollowedPubSubListRequest = new GetFollowedPubSubListRequest(Commons.getUserName());

        /**
         * 获取关注列表详情请求类
         */
        mGetPubSubDetailRequest = new GetPubSubDetailRequest(null);

        /**
         * 获取公众号离线消息的请求类
         */
        mGetPubSubOfflineMessageRequest = new GetPubSubOfflineMessageRequest(null);

        /**
         * 获取有离线消息公众号ID列表的请求类
         */
        mGetHasOfflineMessageList = new GetHasOfflineMessageList(null);      
        
        
        // The default time is the epoch formatted in the device time zone, e.g. 1970-01-01 00:00:00
        // in UTC.
        String mLastlyUpdateTime = SharedPreferencesUtils.getInstance().getString(KEY_WHITELIST_LASTUPDATETIME);
        // Same pattern that syncWhiteList uses when it stores the time, so a stored value and the
        // default have the same shape.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String defaultTime = sdf.format(new Date(0));
        
        // Starts from the default, so an empty whitelist table fetches every entry; only a
        // non-empty table with a stored time narrows the request.
        String last = GetWhiteListRequest.buildParams(defaultTime);
        
        // A count of zero ignores any stored time, e.g. when the table was emptied after a time
        // had been saved.
        if (WhiteListDBHelper.getInstance().getCount() != 0) {
            // 数据库不为空，获取最近同步时间
            if (!TextUtils.isEmpty(mLastlyUpdateTime)) {
                last = GetWhiteListRequest.buildParams(mLastlyUpdateTime);
            }
            else {
                // 数据库内容不为空却未记录上次更新时间，此时取默认时间
                last = GetWhiteListRequest.buildParams(defaultTime);
            }

            
        }
        // 数据库为空，则取最近更新时间为0，全部数据一起获取
        mGetWhiteListRequest = new GetWhiteListRequest(last);
            
    }
    
    /**
     * 执行同步操作
     * 
     * @param lastMsgSendTime 最后一条消息的时间
     * @return 任务执行状态
     */
    public synchronized boolean excute(final String lastMsgSendTime) {
        // Returns false without starting anything while a sync is marked running. The flag is set
        // here and cleared by the worker thread when it ends.
        if (mSyncState) {
            return false;
        }
        mSyncState = true;
        LogTools.p(TAG, "[execute] 开始同步公众号 ");
        // 新开线程执行
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The finally block clears the flag even when a step throws, so a failed pass does
                // not block later calls to excute. Only the detail step depends on an earlier
                // result, the id list from syncSubList.
                try {
                String pubsubList = syncSubList();

                // 同步订阅号详情
                syncPubsubDetail(pubsubList);

                // 同步公众号离线消息
                syncPubSubMessage(lastMsgSendTime);
                
                // 同步白名单
                syncWhiteList();

                // Acts only on the first pass of this instance, because checkCCState clears
                // firstLogin.
                checkCCState();

                LogTools.p(TAG, "[Runnable] 公众号初始化完毕!");
                } finally {
                    // Locks the same monitor as excute, so the next caller sees the cleared flag.
                    synchronized (PubSubSyncManager.this) {
                        mSyncState = false;
                    }
                }
            }
        }, "sync pubsub thread").start();
        return true;
    }

    /**
     * 同步关注列表
     * 
     * @return 关注公众号列表
     */
    private String syncSubList() {
    	String string = null;
		// Cancels any in-flight use of this shared request object before sending it again
		// synchronously.
		MPHttpManager.cancel(mGetFollowedPubSubListRequest);
        MPHttpResult result = MPHttpManager.syncRequest(mGetFollowedPubSubListRequest);
        if (null != result && null != result.getEntity()) {
            // A null result here means nothing is synced and null is returned.
            String json = PubSubRequestUtil.getHasStatusResult(result.getEntity().toString());
            if (json != null) {
                LogTools.p(TAG, "[syncSubList] 关注列表为: " + json);
                // The same JSON is converted twice: with flag true for the local follow sync, and
                // with flag false for the return value that syncPubsubDetail splits on commas.
                String follows = GetPubSubDetailRequest.jsonArrayToStringList(json, true);
                if (follows != null && !follows.isEmpty()) {
                    PubsubDBHelper.getInstance().syncPubsub(follows);
                    LogTools.p(TAG, "[syncSubList] 已同步本地关注列表 ");

					string = GetPubSubDetailRequest.jsonArrayToStringList(json, false);
                }
            }
        }
        // Null when the request failed or the list was empty, which makes syncPubsubDetail do
        // nothing.
        return string;
    }

    /**
     * 同步号 详情
     * 
     * @param followedListResult 逗号分隔的关注公众号id
     */
    public void syncPubsubDetail(final String followedListResult) {
        if (null != followedListResult) {
            String[] follows = followedListResult.split(",");
            // Ids already stored are marked subscribed before the network request, so they keep
            // that flag even if the detail request fails; ids not stored yet are saved only from
            // the detail response.
            for (String id : follows) {
                PubsubEntity entity = PubsubDBHelper.getInstance().findById(id);
                if (entity != null) {
                    entity.isSubscribed = true;
                    PubsubDBHelper.getInstance().saveOrUpdate(entity);
                }
            }
            // 获取关注列表详情请求类
            MPHttpManager.cancel(mGetPubSubDetailRequest);
            String param = GetPubSubDetailRequest.buildParams(followedListResult);
            mGetPubSubDetailRequest.setParams(param);

            MPHttpResult getPubsubSummaryResult = MPHttpManager.syncRequest(mGetPubSubDetailRequest);
            if (null != getPubsubSummaryResult && null != getPubsubSummaryResult.getEntity()) {
                try {
                    // A failing conversion or save ends the loop; entities saved before it stay
                    // saved and the error is only logged.
                    List<PubsubEntity> entities = Utils.convertObjectListByClass(
                            (List<?>) getPubsubSummaryResult.getEntity(), PubsubEntity.class);
                    LogTools
                            .p(TAG, "[syncPubsubDetail] 获取公众号详情个数: " + entities.size());
                    for (PubsubEntity entity : entities) {
                        entity.isSubscribed = true;
                        PubsubDBHelper.getInstance().saveOrUpdate(entity);
                        // A conversation keyed by the account id gets its current name and icon;
                        // accounts without a conversation are only stored.
                        ConversationEntity conversationEntity = ConversationDbHelper.getInstance()
                                .queryConversationInfoByConversationId(entity.pubsubId);
                        if (conversationEntity != null) {
                            conversationEntity.conversationName = entity.getPubsubName();
                            conversationEntity.conversationIconUrl = entity.iconUrl;

                            ConversationDbHelper.getInstance().update(conversationEntity);
                        }
                    }
                    LogTools.p(TAG, "[syncPubsubDetail] 已同步本地详情");
                } catch (Exception e) {
                    LogTools.e(TAG, e);
                }
            }
        }
    }

    /**
     * 同步公众号离线消息
     * 
     * @param lastMsgSendTime 最后一条消息的时间
     */
    private void syncPubSubMessage(String lastMsgSendTime) {
        String lastTime = lastMsgSendTime;
        // An empty time becomes "0", the first-login marker checked below. The value is parsed as
        // epoch milliseconds for the log line, so a non-numeric time throws here.
        if (TextUtils.isEmpty(lastTime))
            lastTime = "0";

        LogTools.p(TAG, "[syncPubSubMessage] 开始获取公众号离线消息 "
                + Utils.getFormatTime("MM月dd日  HH:mm:ss", Long.parseLong(lastTime)));
        // 首次登陆，不获取离线消息
        if ("0".equals(lastTime)) {
            LogTools.p(TAG, "[syncPubSubMessage] 首次登陆,不获取离线消息 ");
        }
        else {
            String jid = XmppUtil.format2FullJid(Commons.getUserName());
            // An empty jid skips the whole offline fetch, including the unread broadcast.
            if (TextUtils.isEmpty(jid)) {
                LogTools.p(TAG, "[syncPubSubMessage] 参数错误 jid 为空 ");
            }
            else {
                // 获取有离线消息的公众号Id列表
                List<String> idList = getHasOfflineMessageList(jid, lastTime);
                // A failed request (null) and an empty list are treated alike.
                if (null == idList || idList.size() == 0) {
                    LogTools.p(TAG, "[syncPubSubMessage] 没有离线消息 ");
                }
                else {
                    LogTools.p(TAG, "[syncPubSubMessage] 共有 " + idList.size() + " 个公众号有离线消息");

                    // 每次获取5个的数据
                    int count = 0;
                    long idSize = idList.size();
                    StringBuilder builder = new StringBuilder();
                    for (int collect = 0; collect < idSize; collect++) {

                        String acc = idList.get(collect);
                        // A null entry ends the loop.
                        if (null == acc) {
                            break;
                        }
                        builder.append(acc);
                        builder.append(",");
                        count++;

                        // 尽量不漏掉最后一个
                        if (count % 5 == 0) {
                            // deleteCharAt returns the same builder, so id and builder are one
                            // object and clearing id empties builder for the next batch.
                            StringBuilder id = builder.deleteCharAt(builder.length() - 1);
                            startPubSubMessageRequest(jid, lastTime, id.toString());
                            // 清空数据，重头开始
                            id.delete(0, id.length());
                            continue;
                        }
                        else {
                            if (collect == idSize - 1) {
                                StringBuilder id = builder.deleteCharAt(builder.length() - 1);
                                startPubSubMessageRequest(jid, lastTime, id.toString());
                                break;
                            }
                        }
                    }    

                    LogTools.p(TAG, "[syncPubSubMessage] 离线消息获取完毕 ");
                    // After all batches, the unread count from ConversationHandler is broadcast
                    // for the chat list tab, with visiable false when the count is 0.
                    int num = ConversationHandler.getInstance().getRedPoint();
                    Intent intent = new Intent("com.huawei.w3.mobile.core.autotab.hit");
                    intent.putExtra("className", "ChatListFragment");
                    intent.putExtra("count", num);
                    intent.putExtra("visiable", num != 0 ? true : false);
                    W3mApp.getInstance().sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * 获取有离线消息的公众号列表
     * 
     * @param jid jid
     * @param last 最后一次同步时间
     * @return 离线消息列表
     */
    private List<String> getHasOfflineMessageList(String jid, String last) {
        // The request object is shared, so its URL is replaced on every call.
        mGetHasOfflineMessageList.setRequestUrl(GetHasOfflineMessageList.buildUrl(jid, last));
        MPHttpResult result = MPHttpManager.syncRequest(mGetHasOfflineMessageList);
        // A set error yields null even when an entity is present.
        if (null != result && null != result.getEntity() && null == result.getError()) {
            return Utils.convertObjectListByClass((List<?>) result.getEntity(), String.class);
        }
        return null;
    }

    /**
     * 获取离线消息列表，分组请求
     * @param jid 用户id
     * @param logtime 最后同步时间戳
     * @param nodeId 公众号id
     */
    public void startPubSubMessageRequest(String jid, String logtime, String nodeId) {
        // nodeId holds up to five comma-separated account ids, as built by syncPubSubMessage.
        mGetPubSubOfflineMessageRequest
                .setRequestUrl(GetPubSubOfflineMessageRequest.buildUrl(jid, logtime, nodeId));
        MPHttpResult result = MPHttpManager.syncRequest(mGetPubSubOfflineMessageRequest);
        if (null != result && null != result.getEntity()) {
            List<PubsubMessage> msgList = Utils.convertObjectListByClass((List<?>) result.getEntity(),
                    PubsubMessage.class);
            LogTools.p(TAG, "[syncPubSubMessage] 公众号 " + nodeId + ",共有 " + msgList.size() + "条离线消息!");
            savePubSubMessage(msgList);
        }
    }

    /**
     * 保存离线消息
     * 
     * @param messages 消息
     */
    private void savePubSubMessage(List<PubsubMessage> messages) {
        try {
            // Reversed in place, so messages reach addOneMsg in the opposite of the response
            // order.
            Collections.reverse(messages);// 反转列表顺序
            for (int i = 0; i < messages.size(); i++) {
                PubsubMessage item = messages.get(i);
                MsgDbHelper.getInstance().queryMsgByPacketId(item.getChatId() + "");
                ConversationHandler.getInstance().addOneMsg(item);
            }
        } catch (Exception e) {
            LogTools.e(TAG, e);
        }
    }

    /**
     * 获取公众号白名单
     */
    public void syncWhiteList() {
        // The request parameters were fixed in the constructor. A time stored here takes effect
        // only when a new instance builds the request, which this singleton does once per user.
        MPHttpManager.cancel(mGetWhiteListRequest);
        LogTools.p(TAG, "[syncWhiteList] 开始获取白名单");
        MPHttpResult result = MPHttpManager.syncRequest(mGetWhiteListRequest);
        if (null != result && null != result.getEntity()) {
            // 请求成功将当前时间戳保存下来
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // The time is taken as soon as the response has an entity and stored only after the
            // entries are parsed and saved.
            String value = sdf.format(new Date(System.currentTimeMillis()));
            SharedPreferencesUtils spu = SharedPreferencesUtils.getInstance();
            
            try {
                List<WhiteListEntity> entities = Utils.convertObjectListByClass(
                        (List<?>) result.getEntity(), WhiteListEntity.class);
                LogTools.p(TAG, "[syncWhiteList] 获取白名单个数: " + entities.size());
                // An exception while converting or saving skips storing the time below, leaving
                // the previous stored time in place.
                for (WhiteListEntity entity : entities) {
                    WhiteListDBHelper.getInstance().saveOrUpdate(entity);
                }
                spu.putString(KEY_WHITELIST_LASTUPDATETIME, value);
                LogTools.p(TAG, "[syncWhiteList] 已同步本地白名单");
            } catch (Exception e) {
                LogTools.e(TAG, e);
            }
        }
    }

    private void checkCCState() {
        // firstLogin belongs to the instance, so a new instance after a user change runs this once
        // more.
        if (firstLogin.get()) {
            firstLogin.set(false);
            final SharedPreferencesUtils sp = SharedPreferencesUtils.getInstance();
            String result = sp.getCCQueueState();
            // The stored state is JSON with nodeId, accessCode, vdnId and callId; a missing key
            // throws JSONException, and then no command is sent.
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject json = new JSONObject(result);
                    final String nodeId = json.getString("nodeId");
                    final String accessCode = json.getString("accessCode");
                    final String vdnId = json.getString("vdnId");
                    final String callId = json.getString("callId");
                    XmppCommand command = CCHandler.buildXmppCommand("#hx_exit_wait", nodeId, null,
                            accessCode, vdnId, callId, false);
                    CCHandler iqHandler = new CCHandler();
                    iqHandler.sendIQCommand(command, new CCHandler.IQMessageCallback() {

                        @Override
                        public void onSuccess(XmppCommand feedback) {
                            // 清除排队状态
                            sp.setCCQueueState(null, null, null, null);
                            // The saved state is cleared before the feedback is read, so it is not
                            // sent again by a later instance even when the feedback carries no
                            // message.
                            if (null != feedback) {
                                String feedString = feedback.getContent();
                                // Only JSON feedback is turned into a message for the account's
                                // conversation.
                                if (CCHandler.isJsonContent(feedString)) {
                                    if (!TextUtils.isEmpty(feedString)) {
                                        PubsubMessage msg = CCHandler.buildXmppMessage(feedString, nodeId);
                                        if (null != msg) {
                                            ConversationHandler.getInstance().addOneMsg(msg);
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(XmppCommand feedback) {
                        }

                    });

                } catch (JSONException e) {
                }
            }
        }
    }
}
