/*
 * Sends a subscribe or unsubscribe request for one public account and reacts to the JSON reply
 * inside parseJsonObjectRequestResult. On a successful subscribe it marks the account subscribed
 * in the local account and recommend tables, then starts a background thread that fetches the
 * account's menu over XMPP and stores it. On a successful unsubscribe it clears those flags and
 * deletes the account's conversation and messages. The callback passed through setRequestCallBack
 * must be set before the reply is parsed, because it is read only there. The menu thread shares
 * the fields wv, xmppMenueCommand and mGetPubSubDetailRequest with the task.
 */
package com.huawei.it.w3m.im.subscription.task;

import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.commom.IW3SRequestCallBack;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.subscription.common.PubSubConstants;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.db.PubsubRecommendDbHelper;
import com.huawei.it.w3m.im.subscription.entity.PublicNumSubscriptionEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubRecommendEntity;
import com.huawei.it.w3m.im.xmpp.action.XmppPubSubAction;
import com.huawei.it.w3m.im.xmpp.core.exception.XmppException;
import com.huawei.it.w3m.im.xmpp.entity.XmppCommand;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.http.tool.JsonObjectRequest;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the reply to a subscribe request (operation 5) or an unsubscribe request (operation 6),
 * updates the local tables and notifies the callback.
 */
public class W3PubSubscriptionTask extends JsonObjectRequest<PublicNumSubscriptionEntity> {

    private final String LOG_TAG = W3PubSubscriptionTask.class.getName();

    private IW3SRequestCallBack requestCallBack;

    /**
     * The detail request is built with no parameters; getHttpPubVo sets its URL for a specific
     * node before each use.
     */
    public W3PubSubscriptionTask(PubsubEntity xmppPubsubVo,int operation,String url, Object params) {
        super(0, url, params);
        setRequestContentTypeJson();
        this.xmppPubsubVo = xmppPubsubVo;
        this.mOperation = operation;
        mGetPubSubDetailRequest = new GetPubSubDetailRequest(null);
    }

    private int mOperation;

    /**
     * 接口返回结果Json解析处理：公众号订阅或取消订阅
     */
    @Override
    public PublicNumSubscriptionEntity parseJsonObjectRequestResult(JSONObject jsonObject) throws JSONException {
        // Without a reply or an account entity, nothing is written and no callback fires.
        if (jsonObject == null || xmppPubsubVo == null) {
            return null;
        }
       // 数据
        PublicNumSubscriptionEntity entity = parsePublicNumberJson(jsonObject.toString());
        // 订阅或取消订阅成功
        boolean isSuccess = entity.isSuccess();
        //数据库操作对象
        PubsubDBHelper pubsubManager = PubsubDBHelper.getInstance();
        // 5：订阅，6：取消订阅
        if (isSuccess && mOperation == PubSubConstants.PUB_SUB_HANDLER_WHAT) {
            // Local tables are written and the menu thread started before onSuccess, so the
            // callback sees the account already marked subscribed.
            startXmppService();
            if (requestCallBack != null) {
                // 订阅成功
                requestCallBack.onSuccess(xmppPubsubVo);
            }
        } else if (isSuccess && mOperation == PubSubConstants.PUB_CANCEL_SUB_HANDLER_WHAT) {
            // On unsubscribe the callback fires first; the flag update and the conversation and
            // message deletions follow afterwards, keyed by pubsubId.
            if (requestCallBack != null) {
                // 取消订阅成功
                requestCallBack.onSuccess(xmppPubsubVo);
            }
            // 取消订阅成功
            xmppPubsubVo.isSubscribed = false;
            pubsubManager.update(xmppPubsubVo);
            // 数据库取消订阅该公众号
            PubsubRecommendEntity prEntity = PubsubRecommendDbHelper.getInstance().findById(xmppPubsubVo.pubsubId);
            if (prEntity != null) {
                prEntity.isSubscribed = false;
                PubsubRecommendDbHelper.getInstance().saveOrUpdate(prEntity);
            }
            // 删除会话
            ConversationDbHelper.getInstance().deleteByConversationId(xmppPubsubVo.pubsubId);
            // 删除聊天信息
            MsgDbHelper.getInstance().deleteMsgsByConversationId(xmppPubsubVo.pubsubId);
        } else if (!isSuccess && requestCallBack != null) {
            // 订阅失败
            requestCallBack.onFailed(xmppPubsubVo);
        }
        // A success with an operation other than 5 or 6 reaches here with no callback and no
        // database change.
        return entity;
    }

    /**
     * 启动服务
     */
    private void startXmppService() {
        // 订阅管理
        xmppPubsubVo.isSubscribed = true;
        xmppPubsubVo.isBlacked = false;
        xmppPubsubVo.isReceiveMessage = true;
        // The copy gets the base fields through childToBase plus the name set explicitly, and
        // saveOrUpdate stores it whether or not a row exists yet.
        PubsubEntity pEntity = new PubsubEntity();
        Utils.childToBase(pEntity, xmppPubsubVo);
        pEntity.setPubsubName(xmppPubsubVo.getPubsubName());
        //更新数据库
        PubsubDBHelper.getInstance().saveOrUpdate(pEntity);
        // 更新订阅数据库
        PubsubRecommendEntity prEntity = new PubsubRecommendEntity();
        prEntity.pubsubId = xmppPubsubVo.pubsubId;
        prEntity.isSubscribed = true;
        xmppPubsubVo.isBlacked = false;
        prEntity.isReceiveMessage = true;
        // The recommend row is written only when it already exists, so subscribing never creates
        // one.
        // the stored row (rows are keyed by their own id) takes the new flags
        PubsubRecommendEntity stored = PubsubRecommendDbHelper.getInstance().findById(prEntity.pubsubId);
        if (stored != null) {
            stored.isSubscribed = prEntity.isSubscribed;
            stored.isReceiveMessage = prEntity.isReceiveMessage;
            PubsubRecommendDbHelper.getInstance().saveOrUpdate(stored);
        }
        // 获取菜单
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 获取菜单文本Menu
                xmppMenueCommand = new XmppCommand();
                // 公众号nodeId
                String mNodeId = xmppPubsubVo.pubsubId;
                try {
                    xmppMenueCommand.setNodeId(mNodeId);
                    xmppMenueCommand.setCode(COMMOND_KEY_GETMENU);
                    // The reply replaces the command field; when its content is null, wv keeps any
                    // menu set by an earlier run of this task, and that older value is saved
                    // below.
                    xmppMenueCommand = XmppPubSubAction.getInstance().sendCommand(xmppMenueCommand);
                    if (xmppMenueCommand != null && xmppMenueCommand.getContent() != null) {
                        wv.setMenueMsg(xmppMenueCommand.getContent());
                    }
                    String jsonMenueMsg = wv.getMenueMsg();
                    if (jsonMenueMsg != null) {
                        // 更新菜单
                        updatePubsubMenuText(mNodeId, jsonMenueMsg);
                    }
                } catch (XmppException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Written from the menu thread, not from the thread that parses the reply.
     */
    private XmppCommand xmppMenueCommand = null;
    private final String COMMOND_KEY_GETMENU = "#hx_getMenu";// 查询菜单的command

    /**
     * 获取具体的数据对象
     */
    private PubsubEntity getHttpPubVo(String nodeId) {
        // The single detail request object is reused, so any earlier call still in flight is
        // cancelled before its URL is changed and it is sent synchronously.
        MPHttpManager.cancel(mGetPubSubDetailRequest);
        // 请求公众号详情RequestUrl数据，并把数据封装到PubsubEntity数据集合
        mGetPubSubDetailRequest.setRequestUrl(GetPubSubDetailRequest.getSingleRequestParams(nodeId));
        MPHttpResult mHttpResut = MPHttpManager.syncRequest(mGetPubSubDetailRequest);
        if (mHttpResut.getEntity() == null) {
            return null;
        }
        // The reply list is converted to PubsubEntity, and only its first element is used; an
        // empty list or a null first entry gives null.
        List<PubsubEntity> entityList = Utils.convertObjectListByClass((List) mHttpResut.getEntity(), PubsubEntity.class);
        if (entityList == null || entityList.size() == 0 || entityList.get(0) == null) {
            return null;
        }
        return entityList.get(0);
    }

    private GetPubSubDetailRequest mGetPubSubDetailRequest;

    /**
     * 菜单Menu数据处理类
     */
    public class WelComeMsgVO {
        private String welcomeMsg;

        public String getWelcomeMsg() {
            return welcomeMsg;
        }

        public void setWelcomeMsg(String welcomeMsg) {
            this.welcomeMsg = welcomeMsg;
        }

        private String menueMsg;

        public String getMenueMsg() {
            return menueMsg;
        }

        public void setMenueMsg(String menueMsg) {
            this.menueMsg = menueMsg;
        }
    }

    private WelComeMsgVO wv = new WelComeMsgVO();
    private PubsubEntity xmppPubsubVo = null;

    /**
     * 更新公众号菜单
     */
    public void updatePubsubMenuText(String id, String json) {
        // The local row is preferred; when it is missing, the account is fetched from the server,
        // and if that also fails the menu is dropped.
        PubsubDBHelper pubsubDbHelper = PubsubDBHelper.getInstance();
        PubsubEntity entity = pubsubDbHelper.findById(id);
        if (entity == null) {
            entity = getHttpPubVo(id);
        }
        if (entity != null) {
            entity.menuText = json;
            pubsubDbHelper.update(entity);
        }
    }

    /**
     * 订阅结果数据解析
     */
    private PublicNumSubscriptionEntity parsePublicNumberJson(String jsonStr) {
        PublicNumSubscriptionEntity entity = new PublicNumSubscriptionEntity();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // Only the exact status "success" marks success; a missing or different status, such
            // as "error", marks failure.
            String statu = jsonObject.optString("status");
            // 返回状态值：success（成功）、error（失败）
            if ("success".equals(statu)) {
                entity.setSuccess(true);
            } else {
                entity.setSuccess(false);
            }
            // 返回错误结果：ErrorDesc（错误描述）、ErrorCode（错误编码）
            if (jsonObject.has("result")) {
                // A "result" value that is not an object throws here; the catch keeps the success
                // flag already set and leaves the error fields empty.
                JSONObject erroResultJson = jsonObject.getJSONObject("result");
                String ErrorDesc = erroResultJson.optString("statusDesCn");
                entity.setErrorDesc(ErrorDesc);
                String ErrorCode = erroResultJson.optString("errorCode");
                entity.setErrorCode(ErrorCode);
            }
        } catch (JSONException e) {
            LogTools.e(LOG_TAG, e.getMessage());
        }
        return entity;
    }

    public IW3SRequestCallBack getRequestCallBack() {
        return requestCallBack;
    }

    /**
     * Optional; when null, outcomes still update the database but nobody is notified.
     */
    public void setRequestCallBack(IW3SRequestCallBack requestCallBack) {
        this.requestCallBack = requestCallBack;
    }
}
