/*
 * Converts stored message JSON into PubsubMessageEntity objects and reshapes it for sharing, email
 * forwarding, collections and recommendation cards, and builds the REST endpoint strings used by
 * the pub-sub screens. Every member is static. The server recall path runs doMsgUpdate, then
 * getMsg to find the stored row, MsgEntityToPubsubMessageEntity and parser to rebuild the entity,
 * doCancelCollection, and updateDeleteMsg, which rewrites the stored content through
 * buildRecallMsg and then refreshes the conversation preview. Only after a successful update does
 * it broadcast and record the recall. The read-state helpers write a "loadState" key into the
 * stored JSON, and parser later reads that key back into the entity.
 */
package com.huawei.it.w3m.im.subscription.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.huawei.idesk.sdk.IDeskService;
import com.huawei.idesk.sdk.fsm.IFileViewUtil;
import com.huawei.idesk.sdk.server.IVpnApiService;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.LanguageUtil;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.widget.dialog.IMDialogFactory;
import com.huawei.it.w3m.im.commom.widget.dialog.IW3ProgressDialog;
import com.huawei.it.w3m.im.contact.observe.MsgObservable;
import com.huawei.it.w3m.im.contact.observe.MsgObserveControll;
import com.huawei.it.w3m.im.contact.ui.TransmitActivity;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubMessageEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubRecommendEntity;
import com.huawei.it.w3m.im.subscription.task.GetPubSubDetailRequest;
import com.huawei.it.w3m.im.subscription.task.MediaPlayUrlAsyncTask;
import com.huawei.it.w3m.im.subscription.ui.PublicNoChatListActivity;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.XmppMessage;
import com.huawei.w3.appmanager.AppManager2;
import com.huawei.w3.appmanager.model.AppInfo;
import com.huawei.w3.appmanager.model.AppPackageInfo;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.exception.MPHttpExceptionHandler;
import com.huawei.w3.mobile.core.http.exception.show.DefaultShowErrorPolicy;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MDMUtils;
import com.huawei.w3.mobile.core.utility.MPUtils;
import com.huawei.w3.mobile.core.utility.PackageUtils;
import com.huawei.w3.mobile.core.widget.dialog.IDialog;
import com.huawei.w3.mobile.core.widget.dialog.MPDialogFactory;

import huawei.w3.localapp.collections.AppType;
import huawei.w3.localapp.collections.Collection;
import huawei.w3.localapp.collections.CollectionType;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PubSubUtil {
    private static final String TAG = "PubSubUtil";

    /**
     * Constant written as the srcAppName value of the "src" object that setPubsubSrc attaches to
     * outgoing data.
     */
    private final static String HX = "HX";

    /**
     * The four SRC_* constants are the key names inside that "src" object; srcCateUrl is always
     * written as an empty string.
     */
    private final static String SRC_APP_NAME = "srcAppName";

    private final static String SRC_CATE_ID = "srcCateId";

    private final static String SRC_CATE_NAME = "srcCateName";

    private final static String SRC_CATE_URL = "srcCateUrl";

    /**
     * Captured once, when the class is first initialised, from whatever Commons returns at that
     * moment. Several methods take a parameter with the same name, which shadows this field inside
     * those methods.
     */
    private static Context mContext = Commons.getApplicationContext();

    private static IVpnApiService vpnapi;
    private static String strPackagePath;

    /**
     * Returns a fixed value whatever the environment or debug mode is.
     */
    public static String getUserType() {
        return "intranet";
    }

    /**
     * 获取当前是中文还是英文（系统级别，不是发布号）
     *
     * @param context
     * @return
     */
    public static String getLocalLanguage(final Context context) {
        // Only the language part of the configured locale is read; the region is ignored, so zh_TW
        // and zh_CN both give "chn".
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getLanguage();
        // The comparison ignores case. Any language other than Chinese or English (for example
        // "fr") falls through to the final return and is treated as Chinese.
        if (country.equalsIgnoreCase("zh")) {
            // 如果是中文
            return "chn";
        } else if (country.equalsIgnoreCase("en")) {
            // 如果是英文
            return "eng";
        }
        return "chn";
    }

    /**
     * 根据id查询单条消息
     *
     * @param data
     * @return
     */
    public static MsgEntity getMsg(final String data) {
        // Returns null when the JSON cannot be parsed or has no "itemId" key, because getString
        // throws and the exception is swallowed. It also returns whatever the DB helper gives back
        // when no row has that packet id.
        MsgEntity datas = null;
        try {

            MsgDbHelper mMsgEntitysHelper = MsgDbHelper.getInstance();
            JSONObject jsonObject = new JSONObject(data);
            // The "itemId" of the recall payload is the local packet id of the message being
            // recalled, which is also what MsgDbHelper is keyed by.
            String packetId = jsonObject.getString("itemId");
            datas = mMsgEntitysHelper.queryMsgByPacketId(packetId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return datas;
    }

    /**
     * 判断撤销消息
     *
     * @param data
     * @return
     */
    public static boolean isDeleteMsg(final String data) {
        // Any failure, such as invalid JSON or a missing MsgType, yields false. The match is exact
        // and case-sensitive, so "Recall" is not treated as a recall.
        boolean isDelete = false;
        try {
            JSONObject jsonObject = new JSONObject(data);
            String MsgEntityType = jsonObject.getString("MsgType");
            isDelete = "recall".equals(MsgEntityType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDelete;
    }

    public static void doCancelCollection(final Context context, final PubsubMessageEntity pubMsgEntity,
        String jid) {
        // The conversation id is used as the pub-sub id for this lookup. If no local pub-sub
        // record exists, nothing happens.
        PubsubEntity mSearchPubsubVO = PubsubDBHelper.getInstance().findById(jid);
        if (mSearchPubsubVO != null) {
            // An index of -2 is below zero, so getCollectionData skips its per-article override
            // and builds the entry from the whole message.
            getCollectionData(mSearchPubsubVO, pubMsgEntity, -2);
        }
    }

    /**
     * 根据content 将MsgEntity 转换为撤销标识
     *
     * @param data
     * @return
     */
    private static MsgEntity buildRecallMsg(final String data, MsgEntity msgEntity) {

        // Mutates the passed entity in place and returns that same object. Example:
        // {"MsgType":"text","Title":"t","Content":"hi"} becomes
        // {"MsgType":"NOTICE","Content":"{\"eventType\":\"MSGRECALL\"}"}. If the stored content is
        // not valid JSON, msgContent is left unchanged.
        String oldContent = msgEntity.msgContent;
        try {
            JSONObject objMsgEntity = new JSONObject(oldContent);
            objMsgEntity.put("MsgType", "NOTICE");
            JSONObject objContent = new JSONObject();
            objContent.put("eventType", "MSGRECALL");
            // Content is stored as a JSON string inside the JSON rather than as a nested object,
            // so readers must parse it a second time.
            objMsgEntity.put("Content", objContent.toString());
            objMsgEntity.remove("Title");
            msgEntity.msgContent = objMsgEntity.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msgEntity;
    }

    public static boolean updateDeleteMsg(final Context context, final String packetId, final String data,
        MsgEntity msg) {
        // The order matters: the rewritten content is saved first, then observers are told to
        // redraw the message, and only then is the conversation preview touched. The first two
        // steps happen even when this method ends up returning false.
        MsgEntity msgEntity = buildRecallMsg(data, msg);
        MsgDbHelper.getInstance().updateMsgContent(msgEntity);

        msgEntity.handlerMsgType = MsgObservable.HandlerMsgType.UPDATE_MSG;
        MsgObserveControll.getInstance().notifyChange(msgEntity);
        boolean result = false;
        // 更新聊天列表上的撤销文案
        MsgEntity entity = MsgDbHelper.getInstance().queryMsgByPacketId(packetId);
        // The preview is only replaced for a pub-sub conversation whose message is not
        // soft-deleted (softDelete == 0) and whose conversation row still exists. Only that case
        // returns true, which is what lets doMsgUpdate go on to broadcast.
        if ((entity != null) && //
            (entity.conversationType.equals(ChatEntity.ChatType.PUBSUB) && (entity.softDelete == 0))) {
            ConversationEntity ce = ConversationDbHelper.getInstance()
                .queryConversationInfoByConversationId(entity.conversationId);
            if (ce != null) {
                // The list preview shows the localised recall text in place of the old message
                // summary.
                ce.conversationContent = context.getString(R.string.pub_sub_server_recall);
                ConversationDbHelper.getInstance().update(ce);
                result = true;
            }
        }
        return result;
    }

    private static void sendBcastUpdateHistoryMsg(final Context context, final String data) {
        // Sends the untouched recall JSON from the server in the "content" extra of a broadcast
        // with this action string.
        Intent it = new Intent("com.huawei.online.recall.history_action");
        it.putExtra("content", data);
        context.sendBroadcast(it);
    }

    /**
     * 处理消息撤销
     *
     * @param data 撤销
     *
     * @return true-回答撤销成功 false-撤销失败
     */
    public static boolean doMsgUpdate(final String data) {
        // Returns false when the recalled message is not stored locally, or when updateDeleteMsg
        // declines to change the conversation preview.
        boolean flag = false;
        try {
            MsgEntity msgEntity = getMsg(data);
            if (msgEntity != null) {
                ConversationEntity mChat = ConversationDbHelper.getInstance()
                    .queryConversationInfoByConversationId(msgEntity.conversationId);
                // For a non-history message, parser takes msgId from the "id" key that this
                // conversion injects from packetId. That is why pubMsgEntity.msgId can be passed
                // to updateDeleteMsg as the packet id below.
                PubsubMessageEntity pubMsgEntity = MsgEntityToPubsubMessageEntity(msgEntity);
                if (mChat != null) {
                    // The collection entry is only built when the conversation row exists, because
                    // its id doubles as the pub-sub id that doCancelCollection looks up.
                    doCancelCollection(W3mApp.getInstance().getApplicationContext(), pubMsgEntity, mChat.conversationId);
                }
                flag = updateDeleteMsg(W3mApp.getInstance().getApplicationContext(), pubMsgEntity.msgId, data,
                    msgEntity);
                // The chat-list broadcast and the recall-map entry are only produced after the
                // conversation preview has actually been rewritten.
                if (flag) {
                    // 发通知更新聊天列表界面
                    sendBcastUpdateHistoryMsg(W3mApp.getInstance().getApplicationContext(), data);

                    PubSubRecallUtil.newInstance().addRecallMap(pubMsgEntity);
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Requires a specific office package to be installed; otherwise it only shows
     * pubsub_open_file_failure. When the package is present, MDM initialisation runs
     * asynchronously and the file is opened from its callback.
     */
    public static void openDocFromLocal(final Context mContext, final String docPath) {

        if (PackageUtils.isPackageIntalled("com.kingsoft.moffice_pro_hw")) {
            MDMUtils.initMDM(new MDMUtils.InitMDMCallBack() {
                @Override
                public void onSuccess() {
                    // A null file-view util, an exception thrown while opening, and a failed MDM
                    // init all end in the same mjet_document_open_file_failure toast.
                    IFileViewUtil fileViewUtil = IDeskService.iDeskFileViewUtil();
                    if (fileViewUtil != null) {
                        try {
                            fileViewUtil.openEncryptedFileInWPS(mContext, docPath,
                                mContext.getApplicationInfo().packageName);
                        } catch (Exception e) {
                            Toast
                                .makeText(mContext, R.string.mjet_document_open_file_failure, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(mContext, R.string.mjet_document_open_file_failure, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFail() {
                    Toast.makeText(mContext, R.string.mjet_document_open_file_failure, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(mContext, R.string.pubsub_open_file_failure, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only posts a message with what = 0 and obj = savePath to the given handler. No login check
     * happens here; the handler decides what to do with the path.
     */
    public static void checkIdeskIsLogin(Handler mHandler, String savePath) {
        Message mMessage = mHandler.obtainMessage();
        mMessage.obj = savePath;
        mMessage.what = 0;
        mHandler.sendMessage(mMessage);
    }

    /**
     * A known app id is opened at once. An unknown id shows a warning dialog whose right button
     * runs the same openInnerApp path and whose left button only dismisses the dialog.
     */
    public static void openThirdApp(final PublicNoChatListActivity context, final String appId) {
        AppInfo appInfo = AppManager2.getAppInfoById(appId);
        if (appInfo != null) {
            openInnerApp(appId);
        } else {
            IDialog dialog = MPDialogFactory.getInstance().createMJetDialog();
            dialog.setTitleText(context.getString(R.string.alert_dialog_title_warn_error));
            dialog.setBottomVisibility(View.VISIBLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setBodyText(context.getString(R.string.pubsub_download_propmt));
            dialog.setRightButton(context.getString(R.string.pubsub_download), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    openInnerApp(appId);
                    dialog.dismiss();
                }
            });
            dialog.setLeftButton(context.getString(R.string.pubsub_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

    }

    private static void openInnerApp(final String appId) {
        // Does nothing when no package info exists for the id or the package name is empty.
        AppPackageInfo info = AppManager2.getAppPackageInfoById(appId);
        if (info != null) {
            String packageName = info.getPackageName();
            if (!TextUtils.isEmpty(packageName)) {
                AppManager2.openResource(packageName);
            }
        }
    }

    /**
     * Copies every key=value pair after the "?" in param into intent extras. For example,
     * "x?a=1&b=2" gives the extras a=1 and b=2, and the intent targets the fixed data URI.
     */
    public static void openOutApp(final PublicNoChatListActivity context, final String param) {
        try {
            HashMap<String, String> map = parseUri(param);
            Intent intent = new Intent();
            intent.setData(Uri.parse("openhw3ms://hw3ms.example/values"));
            Set<String> set = map.keySet();
            for (String key : set) {
                intent.putExtra(key, map.get(key));
            }
            // If no activity handles the URI, or anything else in this block throws, control falls
            // to the catch and opens the "NoAppForTips" id through openThirdApp.
            context.startActivity(intent);

        } catch (Exception e) {
            openThirdApp(context, "NoAppForTips");
        }
    }

    /**
     * 搜索订阅号地址
     *
     * @return
     */
    public static String getSearchPubSubListUrl(final Context context) {
        // Debug mode 11 selects the hxplatform_uat service. Modes 12 and 13, and any other value,
        // use hxplatform. The proxy prefix comes from MPUtils on every call.
        String url;
        String proxy = MPUtils.getProxy();
        switch (Commons.getDebugMode()) {
            case 11:
                url = proxy
                    + "/m/Service/MEAPRESTServlet?service=hxplatform_uat&services/customer/clientServiceNoService/find";
                break;
            case 12:
                url = proxy
                    + "/m/Service/MEAPRESTServlet?service=hxplatform&services/customer/clientServiceNoService/find";
                break;
            case 13:
            default:
                url = proxy
                    + "/m/Service/MEAPRESTServlet?service=hxplatform&services/customer/clientServiceNoService/find";
                break;
        }
        return url;
    }

    /**
     * 获取历史记录地址
     */
    public static String getHistoryMessageUrl(final Context context) {
        // Ignores the debug mode. The URL ends with '&', so callers append further key=value pairs
        // directly, without adding a separator.
        final String url;
        final String proxy = MPUtils.getProxy();

        url =
            proxy + "/m/Service/MEAPRESTServlet?service=hxplatform&services/hxgateway/serviceGatewayService/"
                + "findHistoryMsgs?serviceId=pubsub&";
        return url;

    }

    /**
     * pubsubURL
     *
     * @return
     */
    public static String getPubSubUrl(final Context context) {
        // Same mode rule as the search URL: 11 selects hxplatform_uat, and everything else uses
        // hxplatform.
        String url;
        final String proxy = MPUtils.getProxy();
        switch (Commons.getDebugMode()) {
            case 11:
                url = proxy
                    + "/m/Service/MEAPRESTServlet?service=hxplatform_uat&services/customer/clientServiceNoService/"
                    + "addSubscribes";
                break;
            case 12:
                url = proxy
                    + "/m/Service/MEAPRESTServlet?service=hxplatform&services/customer/clientServiceNoService/addSubscribes";
                break;
            case 13:
            default:
                url = proxy
                    + "/m/Service/MEAPRESTServlet?service=hxplatform&services/customer/clientServiceNoService/addSubscribes";
                break;
        }
        return url;
    }

    /**
     * 取消订阅
     *
     * @param context 上下文
     *
     * @return 取消订阅的URL
     */
    public static String getPubCacelSubUrl(final Context context) {
        // Same mode rule: 11 selects hxplatform_uat, and every other mode uses hxplatform.
        String url;
        final String proxy = MPUtils.getProxy();
        switch (Commons.getDebugMode()) {
            case 11:
                url = proxy
                    + "/m/Service/MEAPRESTServlet?service=hxplatform_uat&services/customer/clientServiceNoService/"
                    + "cancelSubscribes";
                break;
            case 12:
                url = proxy
                    + "/m/Service/MEAPRESTServlet?service=hxplatform&services/customer/clientServiceNoService/"
                    + "cancelSubscribes";
                break;
            case 13:
            default:
                url = proxy
                    + "/m/Service/MEAPRESTServlet?service=hxplatform&services/customer/clientServiceNoService/"
                    + "cancelSubscribes";
                break;
        }
        return url;
    }

    /**
     * 订阅权限
     *
     * @param context 上下文
     */
    public static String getNewsPermissionUrl(final Context context) {
        // All three branches build the same string, so unlike the subscribe URLs, mode 11 still
        // targets hxplatform here.
        String url;
        final String proxy = MPUtils.getProxy();
        switch (Commons.getDebugMode()) {
            case 11:
                url = proxy
                    + "/m/Service/MEAPRESTServlet?service=hxplatform&services/customer/clientServiceNoService/"
                    + "valiAuth";
                break;
            case 12:
                url = proxy
                    + "/m/Service/MEAPRESTServlet?service=hxplatform&services/customer/clientServiceNoService/"
                    + "valiAuth";
                break;
            case 13:
            default:
                url = proxy
                    + "/m/Service/MEAPRESTServlet?service=hxplatform&services/customer/clientServiceNoService/"
                    + "valiAuth";
                break;
        }
        return url;
    }

    /**
     * 摘要url
     *
     * @param context 上下文
     * @param docId 文档id
     *
     * @return 摘要url
     */
    public static String getSummaryUrl(final Context context, final String docId) {
        // The result does not depend on the mode. docId is inserted verbatim, with no URL
        // encoding; for example, "abc" gives proxy + ".../rest/comments/abc/summary".
        String url;
        final String proxy = MPUtils.getProxy();
        switch (Commons.getDebugMode()) {
            case 11:
                url =
                    proxy + "/m/Service/MEAPRESTServlet?service=w3-uniportal-comment&rest/comments/" + docId
                        + "/summary";
                break;
            case 12:
                url =
                    proxy + "/m/Service/MEAPRESTServlet?service=w3-uniportal-comment&rest/comments/" + docId
                        + "/summary";
                break;
            case 13:
            default:
                url =
                    proxy + "/m/Service/MEAPRESTServlet?service=w3-uniportal-comment&rest/comments/" + docId
                        + "/summary";
                break;
        }
        return url;
    }

    /**
     * Same for every mode. For docId "abc", the result ends in ".../rest/likes/abc".
     */
    public static String getPraiseUrl(final Context context, final String docId) {
        String url;
        final String proxy = MPUtils.getProxy();
        switch (Commons.getDebugMode()) {
            case 11:
                url = proxy + "/m/Service/MEAPRESTServlet?service=w3-uniportal-comment&rest/likes/" + docId;
                break;
            case 12:
                url = proxy + "/m/Service/MEAPRESTServlet?service=w3-uniportal-comment&rest/likes/" + docId;
                break;
            case 13:
            default:
                url = proxy + "/m/Service/MEAPRESTServlet?service=w3-uniportal-comment&rest/likes/" + docId;
                break;
        }
        return url;
    }

    /**
     * 添加订阅评论URL
     *
     * @param context
     * @param md5DocId
     * @return
     */
    public static String getAddPubsubCommentUrl(final Context context, String md5DocId) {
        // Produces exactly the same string as getSearchPubsubCommentUrl for the same id. The
        // md5DocId is appended without encoding.
        StringBuilder url = new StringBuilder(MPUtils.getProxy());
        switch (Commons.getDebugMode()) {
            case 11:
                url.append("/m/Service/MEAPRESTServlet?service=w3-uniportal-comment&")//
                    .append("rest/comments/").append(md5DocId);
                break;
            case 12:
                url.append("/m/Service/MEAPRESTServlet?service=w3-uniportal-comment&")//
                    .append("rest/comments/").append(md5DocId);
                break;
            case 13:
            default:
                url.append("/m/Service/MEAPRESTServlet?service=w3-uniportal-comment&")//
                    .append("rest/comments/").append(md5DocId);
                break;
        }
        return url.toString();
    }

    /**
     * 查询订阅评论URL
     *
     * @param context
     * @param md5DocId
     * @return
     */
    public static String getSearchPubsubCommentUrl(final Context context, String md5DocId) {
        // Identical to the add-comment URL for the same id.
        StringBuilder url = new StringBuilder(MPUtils.getProxy());
        switch (Commons.getDebugMode()) {
            case 11:
                url.append("/m/Service/MEAPRESTServlet?service=w3-uniportal-comment&")//
                    .append("rest/comments/").append(md5DocId);
                break;
            case 12:
                url.append("/m/Service/MEAPRESTServlet?service=w3-uniportal-comment&")//
                    .append("rest/comments/").append(md5DocId);
                break;
            case 13:
            default:
                url.append("/m/Service/MEAPRESTServlet?service=w3-uniportal-comment&")//
                    .append("rest/comments/").append(md5DocId);
                break;
        }
        return url.toString();
    }

    public static void shared(final Context context, final String msgType, final String content,
        final String countData) {
        // A "text" message must carry JSON with a "Content" key, and only that inner text is
        // shared; for other types, content is passed through unchanged. Example: type "text" with
        // {"Content":"hi"} shares "hi" with the plain-text IM type.
        Intent intent = new Intent(context, TransmitActivity.class);
        String msgContent;
        if ("text".equals(msgType)) {
            msgContent = null;
            try {
                msgContent = new JSONObject(content).getString("Content");
            } catch (JSONException e) {
                msgContent = null;
            }
        } else {
            msgContent = content;
        }

        // Nothing is launched when msgType is null, the content is empty, or text JSON lacks
        // "Content", because msgContent is then null.
        if ((msgType != null) && !TextUtils.isEmpty(msgContent)) {
            intent.putExtra("category", 1);// 分享即时消息
            // The pub-sub type is mapped to the IM type name before it is handed to the forwarding
            // screen.
            intent.putExtra("msgType", getImMessageType(msgType));
            intent.putExtra("msgContent", msgContent);
            intent.putExtra("staticesData", countData);

            context.startActivity(intent);
        }
    }

    /**
     * 聊天界面长按消息分享
     *
     * @param context 上下文
     * @param msg 订阅消息实体
     */
    public static void share(final Context context, final MsgEntity msg) {
        // Unlike shared, it passes the entity's stored type and raw content without mapping or
        // unwrapping them.
        Intent intent = new Intent(context, TransmitActivity.class);
        intent.putExtra("category", 1);// 分享即时消息
        intent.putExtra("msgType", msg.msgType);
        intent.putExtra("msgContent", msg.msgContent);
        // Only image messages add their doc id as the "option" extra.
        if (MessageType.FILE_IMAGE.getValue().equals(msg.msgType)) {
            intent.putExtra("option", msg.msgDocId);
        }
        context.startActivity(intent);
    }

    /**
     * Launches the forwarding screen in email mode (category 2) only when there is content; form
     * is passed on as the sender label.
     */
    public static void sharedEmail(final Context context, final String msgContent, final String form) {
        Intent intent = new Intent(context, TransmitActivity.class);
        if (!TextUtils.isEmpty(msgContent)) {
            intent.putExtra("category", 2);// 分享Emial消息
            intent.putExtra("emailMsgType", "1");
            intent.putExtra("emailMsgData", msgContent);
            intent.putExtra("emailFrom", form);
            context.startActivity(intent);
        }
    }

    /**
     * 公众号订阅消息转发到E-mail
     *
     * @param serverData
     * @return
     */
    public static String getPubsubEmailShareFromBundle(final String serverData) {
        // Reads only the first article. If parsing fails, the fields set so far are kept and the
        // rest stay empty, so the result is always valid JSON with type "pub_news".
        String title = "";
        String des = "";
        String imagePath = "";
        String link = "";
        try {
            JSONObject items = new JSONObject(serverData).getJSONArray("Articles").getJSONObject(0).getJSONObject(
                "item");
            title = items.optString("Title");
            des = items.optString("Description");
            // optString returns "" for a missing key, and decoding "" yields "", so a missing link
            // gives an empty string rather than an error.
            link = URLDecoder.decode(items.optString("PicLink"), "utf-8");
            imagePath = URLDecoder.decode(items.optString("PicUrl"), "utf-8");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        JSONObject data = new JSONObject();
        try {
            data.put("title", title);
            data.put("des", des);
            data.put("imagePath", imagePath);
            data.put("link", link);
            data.put("type", "pub_news");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data.toString();
    }

    /**
     * 获取E-mail数据（共用）
     *
     * @param msg
     * @return
     */
    public static String getPubsubEmaiShareJson(final PubsubMessageEntity msg) {
        // Returns null only for an empty msgType. Type codes: image "4", audio "pub_audio", video
        // "pub_video", file "7", news or single_news "pub_news". Any other type, such as "text",
        // gets "1" with every field empty.
        if (TextUtils.isEmpty(msg.msgType)) {
            return null;
        } else {
            String type = msg.msgType;
            String title = "";
            String des = "";
            String imagePath = "";
            String link = "";
            String types = "1";
            JSONObject json = null;
            try {
                // When serverData is not JSON, json stays null and each branch below throws inside
                // its own catch, so the output keeps the default empty fields with the branch's
                // type code.
                json = new JSONObject(msg.serverData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if ("image".equals(type)) {
                types = "4";
                try {
                    title = json.optString("Title");
                    link = URLDecoder.decode(json.optString("PicLink"), "utf-8");
                    imagePath = URLDecoder.decode(json.optString("PicUrl"), "utf-8");
                } catch (Exception e) {
                }
            } else if ("audio".equals(type)) {
                types = "pub_audio";
                try {
                    title = json.optString("Title");
                    link = URLDecoder.decode(json.optString("MediaUrl"), "utf-8");
                    imagePath = URLDecoder.decode(json.optString("PicUrl"), "utf-8");
                } catch (Exception e) {
                }
            } else if ("video".equals(type)) {
                types = "pub_video";
                try {
                    title = json.optString("Title");
                    link = URLDecoder.decode(json.optString("MediaUrl"), "utf-8");
                    imagePath = URLDecoder.decode(json.optString("PicUrl"), "utf-8");
                } catch (Exception e) {
                }
            } else if ("file".equals(type)) {
                // File messages fill title and description from docName and docDescription, and
                // put the decoded MediaUrl in link; imagePath stays empty.
                types = "7";
                try {
                    link = URLDecoder.decode(json.optString("MediaUrl"), "utf-8"); // 附件Url地址
                    title = json.optString("docName");
                    des = json.optString("docDescription");
                } catch (Exception e) {
                }
            } else if ("news".equals(type) || "single_news".equals(type)) {
                types = "pub_news";
                try {

                    JSONObject items =
                        json.getJSONArray("Articles").getJSONObject(0).getJSONObject(
                            "item");
                    title = items.optString("Title");
                    des = items.optString("Description");
                    link = URLDecoder.decode(items.optString("PicLink"), "utf-8");
                    imagePath = URLDecoder.decode(items.optString("PicUrl"), "utf-8");
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            JSONObject data = new JSONObject();
            try {
                data.put("title", title);
                data.put("des", des);
                data.put("imagePath", imagePath);
                data.put("link", link);
                data.put("type", types);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return data.toString();
        }
    }

    /**
     * 获取E-mail数据（共用）
     *
     * @param msg
     * @return
     */
    public static String getPubsubEmaiShareJson(final PubsubMessageEntity msg, final int index) {
        // Same mapping as the single-argument version, except that for news types index picks the
        // article.
        if (TextUtils.isEmpty(msg.msgType)) {
            return null;
        } else {
            String type = msg.msgType;
            String title = "";
            String des = "";
            String imagePath = "";
            String link = "";
            String types = "1";
            JSONObject json = null;
            try {
                json = new JSONObject(msg.serverData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if ("image".equals(type)) {
                types = "4";
                try {
                    title = json.optString("Title");
                    link = URLDecoder.decode(json.optString("PicLink"), "utf-8");
                    imagePath = URLDecoder.decode(json.optString("PicUrl"), "utf-8");
                } catch (Exception e) {
                }
            } else if ("audio".equals(type)) {
                types = "pub_audio";
                try {
                    title = json.optString("Title");
                    link = URLDecoder.decode(json.optString("MediaUrl"), "utf-8");
                    imagePath = URLDecoder.decode(json.optString("PicUrl"), "utf-8");
                } catch (Exception e) {
                }
            } else if ("video".equals(type)) {
                types = "pub_video";
                try {
                    title = json.optString("Title");
                    link = URLDecoder.decode(json.optString("MediaUrl"), "utf-8");
                    imagePath = URLDecoder.decode(json.optString("PicUrl"), "utf-8");
                } catch (Exception e) {
                }
            } else if ("file".equals(type)) {
                types = "7";
                try {
                    link = URLDecoder.decode(json.optString("MediaUrl"), "utf-8"); // 附件Url地址
                    title = json.optString("docName");
                    des = json.optString("docDescription");
                } catch (Exception e) {
                }
            } else if ("news".equals(type) || "single_news".equals(type)) {
                types = "pub_news";
                try {
                    JSONArray jsonarray = json.getJSONArray("Articles");
                    JSONObject items;

                    // -1 means the first article. An index past the end makes getJSONObject throw,
                    // which leaves the text fields empty while the type stays "pub_news".
                    if (-1 == index) {
                        items = jsonarray.getJSONObject(0).getJSONObject("item");
                    } else {
                        items = jsonarray.getJSONObject(index).getJSONObject("item");
                    }

                    title = items.optString("Title");
                    des = items.optString("Description");
                    link = URLDecoder.decode(items.optString("PicLink"), "utf-8");
                    imagePath = URLDecoder.decode(items.optString("PicUrl"), "utf-8");
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            JSONObject data = new JSONObject();
            try {
                data.put("title", title);
                data.put("des", des);
                data.put("imagePath", imagePath);
                data.put("link", link);
                data.put("type", types);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return data.toString();
        }
    }

    /**
     * 将订阅号消息类型转即时消息类型
     *
     * @param pubsubType
     * @return
     */
    public static String getImMessageType(final String pubsubType) {
        // Unknown or empty types are returned unchanged. Both "news" and "single_news" map to
        // "pub/news", and the media and file types map to their IM MessageType values.
        String imType = pubsubType;
        if (!TextUtils.isEmpty(pubsubType)) {
            if ("text".equals(pubsubType)) {
                imType = MessageType.TEXT_PLAIN.getValue();
            } else if ("news".equals(pubsubType)) {
                imType = "pub/news";
            } else if ("single_news".equals(pubsubType)) {
                imType = "pub/news";
            } else if ("image".equals(pubsubType)) {
                imType = MessageType.NEWS_IMAGE.getValue();
            } else if ("video".equals(pubsubType)) {
                imType = MessageType.NEWS_VIDEO.getValue();
            } else if ("audio".equals(pubsubType)) {
                imType = MessageType.NEWS_AUDIO.getValue();
            } else if ("file".equals(pubsubType)) {
                imType = MessageType.NEWS_DOCUMENT.getValue();
            }
        }

        return imType;
    }

    /**
     * Returns null for a null message, null content, or content that is not JSON. Before parsing,
     * it injects contentType from the conversation type and id from the packet id, and both end up
     * in the entity's serverData.
     */
    public static PubsubMessageEntity MsgEntityToPubsubMessageEntity(final MsgEntity message) {
        PubsubMessageEntity PubsubMessageEntity = null;
        if (message != null) {
            String MsgEntity = message.msgContent;
            if (MsgEntity != null) {
                try {
                    JSONObject MsgEntityJsonObject = new JSONObject(MsgEntity);
                    MsgEntityJsonObject.put("contentType", message.conversationType);
                    MsgEntityJsonObject.put("id", message.packetId);
                    PubsubMessageEntity = parser(MsgEntityJsonObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return PubsubMessageEntity;
    }

    /**
     * Fields are read in an order that matters: Format before Title and docName so the suffix can
     * be appended, messagesType before the id choice, and MsgType before docName. Any exception
     * stops parsing, and the partly filled entity is still returned without serverData.
     */
    private static PubsubMessageEntity parser(final JSONObject jsonObj) {

        if (jsonObj == null) {
            return null;
        }
        String suffixName = "";
        PubsubMessageEntity entity = new PubsubMessageEntity();
        try {
            // suffixName defaults to "", which the Title and docName branches test so they don't
            // append a lone dot.
            if (jsonObj.has("Format")) {
                suffixName = jsonObj.getString("Format");
                entity.suffixName = suffixName;
            }

            if (jsonObj.has("Url")) {
                String url = jsonObj.getString("Url");
                url = URLDecoder.decode(url, "utf-8");
                entity.url = url;
            }
            if (jsonObj.has("docId")) {
                entity.docId = jsonObj.getString("docId");
            }
            if (jsonObj.has("loadState")) {
                entity.loadState = jsonObj.getString("loadState");
            }

            // Example: Title "report" with Format "pdf" gives fileName "report.pdf"; with no
            // Format, it stays "report".
            if (jsonObj.has("Title")) {
                String fileName = jsonObj.getString("Title");
                if (suffixName.trim().length() > 0) {
                    fileName += "." + suffixName;
                }
                entity.fileName = fileName;

            }

            if (jsonObj.has("PicUrl")) {
                String picUrl = jsonObj.getString("PicUrl");
                picUrl = URLDecoder.decode(picUrl, "utf-8");
                entity.picUrl = picUrl;
            }

            if (jsonObj.has("sendState")) {
                String sendState = jsonObj.getString("sendState");
                entity.sendState = sendState;
            }

            // Only the exact value "history", after trimming, marks the message as history; a
            // missing key or any other value means it is not history.
            if (jsonObj.has("messagesType")) {
                String messagesType = jsonObj.getString("messagesType");
                if ((messagesType != null) && "history".equals(messagesType.trim())) {
                    entity.isHistory = true;
                } else {
                    entity.isHistory = false;
                }
            } else {
                entity.isHistory = false;
            }

            // History messages keep the server MsgId as msgId. Live ones use the local "id" that
            // MsgEntityToPubsubMessageEntity or msgToPublicNoMsg injected from the packet id.
            if (entity.isHistory) {
                if (jsonObj.has("MsgId")) {
                    String msgEntityId = jsonObj.getString("MsgId");
                    entity.msgId = msgEntityId;
                }
            } else {
                if (jsonObj.has("id")) {
                    String msgEntityId = jsonObj.getString("id");
                    entity.msgId = msgEntityId;
                }
            }

            // "time" is expected to hold epoch milliseconds. sourceTime keeps the raw string and
            // time holds the formatted form. A non-numeric value throws NumberFormatException,
            // which ends parsing at this point.
            if (jsonObj.has("time")) {
                String time = jsonObj.getString("time");
                if ((time != null) && (time.trim().length() > 0)) {
                    entity.sourceTime = time;
                    Date date = new Date(Long.parseLong(time));
                    time = Utils.getDateFormatByLanguage().format(date);
                    entity.time = time;
                }

                // offlinetime is only read when "time" is present. It replaces the displayed time,
                // while sourceTime still keeps the raw "time" value.
                if (jsonObj.has("offlinetime")) {
                    time = jsonObj.getString("offlinetime");
                    Date date = new Date(Long.parseLong(time));
                    time = Utils.getDateFormatByLanguage().format(date);
                    entity.time = time;
                }
            }

            // Also parsed as epoch milliseconds and stored in its formatted form.
            if (jsonObj.has("CreateTime")) {
                String createTime = jsonObj.getString("CreateTime");
                Date date = new Date(Long.parseLong(createTime));
                createTime = Utils.getDateFormatByLanguage().format(date);
                entity.createTime = createTime;
            }
            if (jsonObj.has("Length")) {
                String length = jsonObj.getString("Length");
                entity.length = length;
            }

            if (jsonObj.has("MediaUrl")) {
                String mediaUrl = jsonObj.getString("MediaUrl");
                mediaUrl = URLDecoder.decode(mediaUrl, "utf-8");
                entity.mediaUrl = mediaUrl;
            }
            if (jsonObj.has("MsgType")) {
                String msgType = jsonObj.getString("MsgType");
                entity.msgType = msgType;
            }
            // docName replaces the Title-based file name only for "file" messages. If docName
            // appears without MsgType, msgType is null here, the call throws, and parsing stops.
            if (jsonObj.has("docName")) {
                if (entity.msgType.equals("file")) {
                    String fileName = jsonObj.getString("docName");
                    if (suffixName.trim().length() > 0) {
                        fileName += "." + suffixName;
                    }
                    entity.fileName = fileName;
                }
            }
            if (jsonObj.has("contentType")) {
                String contentType = jsonObj.getString("contentType");
                entity.contentType = contentType;
            }
            if (jsonObj.has("msgSender")) {
                String msgSerder = jsonObj.getString("msgSender");
                entity.msgSender = msgSerder;
            }
            // Entities are unescaped only when &lt; or &gt; occurs, and &nbsp; only in that case:
            // "a&lt;b&nbsp;c" becomes "a<b c", while "a&nbsp;b" stays as is. Blank text leaves
            // entity.text unset.
            if (jsonObj.has("Content")) {
                String text = jsonObj.getString("Content");
                // 还原转义的HTML字符
                if (text.contains("&gt;") || text.contains("&lt;")) {
                    text = text.replaceAll("&lt;", "<").trim();
                    text = text.replaceAll("&gt;", ">").trim();
                    if (text.contains("&nbsp;")) {
                        text = text.replaceAll("&nbsp;", " ").trim();
                    }
                }
                if (text.trim().length() > 0) {
                    entity.text = text.trim();
                }

            }
            if (jsonObj.has("HxBizCode")) {
                String bizCode = jsonObj.getString("HxBizCode");
                entity.hxBizCode = bizCode;
            }

            if (jsonObj.has("TemplateType")) {
                String templateType = jsonObj.getString("TemplateType");
                entity.templateType = templateType;
            }
            if (jsonObj.has("LayoutType")) {
                String layoutType = jsonObj.getString("LayoutType");
                entity.layoutType = layoutType;
            }

            if (jsonObj.has("ArticleCount")) {
                int articleCount = jsonObj.getInt("ArticleCount");
                entity.articleCount = articleCount;
            }
            // Articles is turned into a string and parsed again as an array. Every element must
            // have an "item" object, or the JSONException aborts parsing before newsList is
            // assigned.
            if (jsonObj.has("Articles")) {

                String articles = jsonObj.getString("Articles");

                if (articles != null) {
                    JSONArray jsonArray = new JSONArray(articles);
                    List<PubsubMessageEntity.News> newsList = new ArrayList<PubsubMessageEntity.News>();
                    newsList.clear();
                    for (int k = 0; k < jsonArray.length(); k++) {
                        // News is an inner class, so each item is created through, and tied to,
                        // this entity.
                        PubsubMessageEntity.News newsEntity = entity.new News();
                        JSONObject object = (JSONObject) jsonArray.get(k);
                        if (object.has("itemId")) {
                            String newsId = object.getString("itemId");
                            newsEntity.newsId = newsId;
                        }
                        JSONObject objectItem = object.getJSONObject("item");

                        if (objectItem.has("Title")) {
                            String title = objectItem.getString("Title");
                            newsEntity.newsTitle = title;

                        }
                        if (objectItem.has("isComment")) {
                            String isComment = objectItem.getString("isComment");
                            newsEntity.isComment = isComment;

                        }
                        if (objectItem.has("Description")) {
                            String description = objectItem.getString("Description");
                            newsEntity.description = description;

                        }
                        if (objectItem.has("PicUrl")) {
                            String newsPicUrl = objectItem.getString("PicUrl");
                            // Article image and link URLs are stored URL-decoded; newsId, title,
                            // isComment and description are stored as given.
                            newsPicUrl = URLDecoder.decode(newsPicUrl, "utf-8");
                            newsEntity.newsPicUrl = newsPicUrl;
                        }

                        if (objectItem.has("PicLink")) {
                            String url = objectItem.getString("PicLink");
                            url = URLDecoder.decode(url, "utf-8");
                            newsEntity.href = url;
                        }

                        newsList.add(newsEntity);
                    }
                    entity.newsList = newsList;
                }
            }
            // In org.json, put with a null value removes the key, so history messages leave the
            // injected contentType and messagesType out of serverData. The caller's JSONObject is
            // changed as well.
            if (entity.isHistory) {
                jsonObj.put("contentType", null);
                jsonObj.put("messagesType", null);
            }
            // serverData keeps the injected keys for live messages, and getServerMsgId later reads
            // MsgId back from it.
            entity.serverData = jsonObj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * Returns the PicUrl string without URL-decoding it, unlike parser. Returns null when the key
     * is missing or the input is not JSON.
     */
    public static String getPicPath(final String jsonStr) {
        try {
            JSONObject obj = new JSONObject(jsonStr);
            if (obj.has("PicUrl")) {
                return obj.getString("PicUrl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 0 for any suffix outside the word, txt, spreadsheet and presentation groups,
     * including null. The comparison uses equals, so case matters.
     */
    public static int getLightPicResourceId(final String suffix) {
        int lightPicRId = 0;
        if (PubSubConstants.SUFFIX.doc.toString().equals(suffix) || //
            PubSubConstants.SUFFIX.docx.toString().equals(suffix)) {
            lightPicRId = R.drawable.pub_sub_chat_document_word_ok;
        } else if (PubSubConstants.SUFFIX.txt.toString().equals(suffix)) {
            lightPicRId = R.drawable.pub_sub_chat_document_txt_ok;
        } else if (PubSubConstants.SUFFIX.xls.toString().equals(suffix) || //
            PubSubConstants.SUFFIX.xlsx.toString().equals(suffix)) {
            lightPicRId = R.drawable.pub_sub_chat_document_excel_ok;
        } else if (PubSubConstants.SUFFIX.ppt.toString().equals(suffix) || //
            PubSubConstants.SUFFIX.pptx.toString().equals(suffix)) {
            lightPicRId = R.drawable.pub_sub_chat_document_ppt_ok;
        }
        return lightPicRId;
    }

    /**
     * Uses the same suffix groups as getLightPicResourceId but returns the gray drawables. The
     * result is 0 when nothing matches.
     */
    public static int getGrayPicResourceId(final String suffix) {
        int grayPicRId = 0;
        if (PubSubConstants.SUFFIX.doc.toString().equals(suffix) || //
            PubSubConstants.SUFFIX.docx.toString().equals(suffix)) {
            grayPicRId = R.drawable.pub_sub_chat_document_word_no;
        } else if (PubSubConstants.SUFFIX.txt.toString().equals(suffix)) {
            grayPicRId = R.drawable.pub_sub_chat_document_txt_no;
        } else if (PubSubConstants.SUFFIX.xls.toString().equals(suffix) || //
            PubSubConstants.SUFFIX.xlsx.toString().equals(suffix)) {
            grayPicRId = R.drawable.pub_sub_chat_document_excel_no;
        } else if (PubSubConstants.SUFFIX.ppt.toString().equals(suffix) || //
            PubSubConstants.SUFFIX.pptx.toString().equals(suffix)) {
            grayPicRId = R.drawable.pub_sub_chat_document_ppt_no;
        }
        return grayPicRId;
    }

    public static void playMedia(final PubsubMessageEntity entity, final View view, final Context mContext) {
        // The read marker is saved before the URL is checked, so the message counts as read even
        // when the tag is missing and only the toast appears.
        saveReadStateToDatabase(entity, "isReaded");
        // The media URL travels in the view's tag and must be a String; any other tag type throws
        // ClassCastException.
        final String mediaServerUrl = (String) view.getTag();
        if (mediaServerUrl == null) {
            Toast.makeText(mContext, "mediaUrl is null ....", Toast.LENGTH_SHORT).show();
        } else {
            play(mContext, mediaServerUrl);
        }
    }

    public static void play(final Context mContext, final String mediaServerUrl) {

        // The spinner is shown before the request starts and is dismissed in both callbacks.
        final IW3ProgressDialog dialog = IMDialogFactory.getInstance()
            .createProgressDialog(mContext, IW3ProgressDialog.PROGRESS_STYLE_SPINNER);

        dialog.show();
        MediaPlayUrlAsyncTask roomInfoRequest = new MediaPlayUrlAsyncTask(mediaServerUrl, new HashMap<String, String>());

        MPHttpManager.asyncRequest(roomInfoRequest, new Callback() {

            @Override
            public void onResponse(MPHttpResult result) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // An empty response body only dismisses the dialog, with no toast. The body is
                // expected to be JSON with code "1" and a "url" key.
                if (!TextUtils.isEmpty(result.getResult())) {
                    try {
                        JSONObject jsonObj = new JSONObject(result.getResult());
                        if (jsonObj.getString("code").equals("1")) {
                            String url = jsonObj.getString("url");
                            // The MIME type is taken from the URL's file extension; for example,
                            // ".../a.mp4" gives "mp4" and that extension's registered type. With
                            // no extension, the type is null and the intent carries only the URI.
                            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
                            mediaIntent.setDataAndType(Uri.parse(url), mimeType);
                            mContext.startActivity(mediaIntent);
                        } else {
                            // Any code other than "1", JSON without "code" or "url", or the lack
                            // of an app that can open the URL all end in the same
                            // pub_media_look_failed toast.
                            Toast.makeText(mContext, R.string.pub_media_look_failed, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(mContext, R.string.pub_media_look_failed, Toast.LENGTH_SHORT).show();// 播放资源失败
                        LogTools.e(TAG, e);

                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(mContext, R.string.pub_media_look_failed, Toast.LENGTH_SHORT).show();// 播放资源失败
                        LogTools.e(TAG, e);
                    }

                }

            }

            @Override
            public void onFailure(Request<?> request, MPHttpException error) {
                // The shared error handler shows its own message first, and then the media failure
                // toast is shown as well.
                MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(new DefaultShowErrorPolicy(mContext));
                errorHandler.dealException(request, error);
                Toast.makeText(mContext, R.string.pub_media_look_failed, Toast.LENGTH_SHORT).show();// 播放资源失败
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

        });
    }

    /**
     * Returns null when no stored row matches entity.msgId. Otherwise it writes readMarker under
     * "loadState" in the stored JSON, which parser later reads back, and returns the row.
     */
    public static MsgEntity saveReadStateToDatabase(final PubsubMessageEntity entity, final String readMarker) {
        MsgDbHelper msgDbHelper = MsgDbHelper.getInstance();
        MsgEntity msgEntity = msgDbHelper.queryMsgByPacketId(entity.msgId);
        if (msgEntity == null) {
            return null;
        }
        String content = msgEntity.msgContent;
        // A row with null content, or content that is not JSON, is returned without any update.
        if (content != null) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                jsonObject.put("loadState", readMarker);
                msgEntity.msgContent = jsonObject.toString();
                msgDbHelper.update(msgEntity);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return msgEntity;
    }

    /**
     * Updates every stored row whose server MsgId equals the given id, so several local copies of
     * one server message all get the marker. An empty or null list returns at once.
     */
    public static void saveSameMsgEntityReadStateToDatabase(final List<PubsubMessageEntity> chatMsgEntityList,
        final String MsgEntityId, final String readMarker, MsgDbHelper msgDbHelper) {
        if ((chatMsgEntityList == null) || //
        (chatMsgEntityList.size() < 1)) {
            return;
        }
        for (PubsubMessageEntity pubsubMessageEntity : chatMsgEntityList) {
            // Entries without parsable serverData give "" and so only match when the given id is
            // itself "".
            if (getServerMsgId(pubsubMessageEntity).equals(MsgEntityId)) {
                MsgEntity msgEntity = msgDbHelper.queryMsgByPacketId(pubsubMessageEntity.msgId);
                if (msgEntity != null) {
                    String content = msgEntity.msgContent;
                    if (TextUtils.isEmpty(content)) {
                        continue;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        jsonObject.put("loadState", readMarker);
                        msgEntity.msgContent = jsonObject.toString();
                        msgDbHelper.update(msgEntity);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

    }

    /**
     * Returns "" when serverData is empty, is not JSON, or has no MsgId key.
     */
    public static String getServerMsgId(final PubsubMessageEntity msgEntity) {
        String serverData = msgEntity.serverData;
        try {
            if (!TextUtils.isEmpty(serverData)) {
                JSONObject serverDataJson = new JSONObject(serverData);
                return serverDataJson.optString("MsgId");

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Rewrites jsonObject in place so that Articles holds only the chosen item. For example, [a,
     * b, c] with index 1 becomes [b], and -1 leaves the object untouched.
     */
    public static void setNewArticlesForMoreNews(JSONObject jsonObject, int itemIndex) {
        if (-1 == itemIndex) {
            LogTools.d(TAG, "itemIndex is -1");
            return;
        }
        JSONArray sourceArticles = jsonObject.optJSONArray("Articles");
        // 没有获取到articles不处理
        if (null == sourceArticles) {
            LogTools.d(TAG, "sourceArticles is null");
            return;
        }

        try {
            // The item is fetched before Articles is removed. An out-of-range index therefore
            // throws here and leaves the original array intact.
            JSONObject sourceArticle = (JSONObject) sourceArticles.get(itemIndex);

            // 去掉元数据里的Articles
            jsonObject.remove("Articles");

            // 增加Articles并赋值为传递过来的对应item
            JSONArray newArticles = new JSONArray();
            newArticles.put(sourceArticle);

            jsonObject.put("Articles", newArticles);

        } catch (JSONException e) {
            LogTools.d(TAG, e);
        }

    }

    /**
     * Adds or replaces the "src" object on data. Its srcCateId and srcCateName come from the
     * pub-sub entity, and srcCateUrl is left empty.
     */
    public static void setPubsubSrc(JSONObject data, PubsubEntity entity) {
        try {
            final JSONObject src = new JSONObject();
            src.put(PubSubUtil.SRC_APP_NAME, PubSubUtil.HX);
            src.put(PubSubUtil.SRC_CATE_ID, entity.pubsubId);
            src.put(PubSubUtil.SRC_CATE_NAME, entity.getPubsubName());
            src.put(PubSubUtil.SRC_CATE_URL, "");
            data.put("src", src);
        } catch (JSONException e) {
            LogTools.e(TAG, e);
        }
    }

    /**
     * 更多图文——获取新闻的邮件数据
     *
     * @param jsonServerData
     * @return
     */
    public static String getNewsEmailData(final String jsonServerData, final int itemIndex) {
        // An itemIndex past the end falls back to the first article. For example, with 3 articles,
        // index 5 uses article 0. A negative index throws, and the fields then stay empty.
        String title = "";
        String des = "";
        String imagePath = "";
        String link = "";
        try {
            JSONArray ja = (new JSONObject(jsonServerData)).getJSONArray("Articles");
            JSONObject Articles;
            if (ja.length() > itemIndex) {
                Articles = ja.getJSONObject(itemIndex);
            } else {
                Articles = ja.getJSONObject(0);
            }
            JSONObject item = Articles.getJSONObject("item");

            if (item != null) {
                title = item.optString("Title");
                des = item.optString("Description");
                link = URLDecoder.decode(item.optString("PicLink"), "utf-8");
                imagePath = URLDecoder.decode(item.optString("PicUrl"), "utf-8");
            }
        } catch (Exception e1) {
        }

        JSONObject json = new JSONObject();
        try {
            json.put("title", title);
            json.put("des", des);
            json.put("imagePath", imagePath);
            json.put("link", link);
            // Always tags the result as type "2", unlike the "pub_news" that the other news email
            // builders use.
            json.put("type", "2");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Only text after the first "?" is read, and a "?" at position 0 yields an empty map. Pairs
     * without "=" are skipped and nothing is URL-decoded.
     */
    private static HashMap<String, String> parseUri(String uri) {
        HashMap<String, String> map = new HashMap<String, String>();
        int index;
        if (uri != null) {
            index = uri.indexOf("?");
            if (index > 0) {
                String[] array = uri.substring(index + 1).split("&");
                for (String str : array) {
                    if (str.contains("=")) {
                        // The limit of -1 keeps trailing empty parts, so "a=" maps a to "". For
                        // "a=b=c", a maps to "b" and the rest is dropped. A repeated key keeps its
                        // last value.
                        String[] keyValue = str.split("=", -1);
                        map.put(keyValue[0], keyValue[1]);
                    }

                }
            }
        }

        return map;

    }

    /**
     * 图片链接解码
     *
     * @param image 图片原链接
     *
     * @return 解码后的图片链接
     */
    public static String getDecodeNewsUrl(final String image) {
        // Returns null for empty input. Decoding runs first and &amp; is turned into & afterwards,
        // so "a.jpg%3Fx%3D1%26amp%3By%3D2" becomes "a.jpg?x=1&y=2".
        String imageUrl = image;
        if (TextUtils.isEmpty(image)) {
            return null;
        }

        try {
            // A malformed escape such as "%zz" makes the decode throw IllegalArgumentException,
            // which this catch does not handle.
            imageUrl = URLDecoder.decode(image, "utf-8");
            imageUrl = imageUrl.replace("&amp;", "&");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return imageUrl;

    }

    /**
     * 获取My Collection的整理数据
     */
    public static Collection getCollectionData(final PubsubEntity searchPubsubVO,
        final PubsubMessageEntity pubsubMessageEntity, final int newsIndex) {
        // The collection type is matched against IM MessageType values, not raw pub-sub names such
        // as "image". A msgType that matches none of them leaves the type null.
        Collection collection = new Collection();
        collection.setAppId(searchPubsubVO.pubsubId);
        collection.setAppName(searchPubsubVO.getPubsubName());
        collection.setAppIconUrl(searchPubsubVO.iconUrl);
        collection.setAppType(AppType.PUBLISH);
        CollectionType type = null;
        if (MessageType.NEWS_IMAGE.getValue().equals(pubsubMessageEntity.msgType)) {
            type = CollectionType.PICTURE;
        } else if (MessageType.TEXT_PLAIN.getValue().equals(pubsubMessageEntity.msgType)) {
            type = CollectionType.TEXT;
        } else if (MessageType.NEWS_RICHTEXT.getValue().equals(pubsubMessageEntity.msgType)) {
            type = CollectionType.NEWS;
        } else if (MessageType.NEWS_DOCUMENT.getValue().equals(pubsubMessageEntity.msgType)) {
            type = CollectionType.DOCUMENT;
            collection.setLink(pubsubMessageEntity.docId);
        } else if (MessageType.NEWS_VIDEO.getValue().equals(pubsubMessageEntity.msgType)) {
            type = CollectionType.VIDEO;
        } else if (MessageType.NEWS_AUDIO.getValue().equals(pubsubMessageEntity.msgType)) {
            type = CollectionType.AUDIO;
        }

        collection.setType(type);
        collection.setTitle(pubsubMessageEntity.text);
        collection.setIconUrl(pubsubMessageEntity.picUrl);

        // Documents link to the doc id and use the file name as their title. Every other type
        // links to the picture URL and uses the message text as its title.
        if (MessageType.NEWS_DOCUMENT.getValue().equals(pubsubMessageEntity.msgType)) {
            collection.setLink(pubsubMessageEntity.docId);
            collection.setTitle(pubsubMessageEntity.fileName);
        } else {
            collection.setLink(pubsubMessageEntity.picUrl);
        }
        collection.setXmppId(pubsubMessageEntity.msgId);
        collection.setFormat(pubsubMessageEntity.suffixName);

        collection.setSourceContent(pubsubMessageEntity.serverData);
        // A non-negative index replaces link, title and icon with those of that article. newsList
        // must be set and the index in range, or the lookup throws out of this method.
        if (newsIndex >= 0) {
            PubsubMessageEntity.News news = pubsubMessageEntity.newsList.get(newsIndex);
            if (news != null) {
                collection.setLink(news.href);
                collection.setTitle(news.newsTitle);
                collection.setIconUrl(news.newsPicUrl);
            }
        }

        return collection;

    }

    public static String getPubNameForEmail(final PubsubEntity pubsub) {
        // A null pub-sub gives an empty name, so the email sender label is never null.
        return pubsub == null ? "" : pubsub.getPubsubName();
    }

    /**
     * Differs from MsgEntityToPubsubMessageEntity: contentType comes from the message's own
     * contentType, and msgSender is added. For "business" messages, the send time replaces any
     * CreateTime in the content, and parser then formats it as epoch milliseconds.
     */
    public static PubsubMessageEntity msgToPublicNoMsg(final MsgEntity message) {
        PubsubMessageEntity PubsubMessageEntity = null;
        if (message != null) {
            String content = message.msgContent;
            if (content != null) {
                JSONObject msgJsonObject;
                try {
                    msgJsonObject = new JSONObject(content);
                    msgJsonObject.put("contentType", message.contentType);
                    msgJsonObject.put("id", message.packetId);
                    msgJsonObject.put("msgSender", message.msgSender);
                    if ("business".equals(message.msgType)) {
                        msgJsonObject.put("CreateTime", message.msgSendTime);
                    }
                    PubsubMessageEntity = parser(msgJsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return PubsubMessageEntity;
    }

    /**
     * Any exception, for example a non-numeric fansTotal, returns null for the whole entity
     * instead of a partial one, unlike parser.
     */
    public static PubsubRecommendEntity jsonToPubsubRecommendEntity(final JSONObject jsonObj, final String sendTime) {
        if (jsonObj == null) {
            return null;
        }

        final String key_qrcodeLogoUrl = "qrcodeLogoUrl";
        final String key_qrcodeSmallUrl = "qrcodeSmallUrl";
        final String key_qrcodeBigUrl = "qrcodeBigUrl";
        final String key_nodeID = "nodeID";
        final String key_nodeName = "nodeName";
        final String key_twoDimenstion = "twoDimenstion";
        final String key_description = "description";
        final String key_welcomeMessage = "welcomeMessage";
        final String key_nodeIcon = "nodeIcon";
        final String key_isOfficial = "isOfficial";
        final String key_isTop = "isTop";
        final String key_isSubscribe = "isSubscribe";
        final String key_items = "items";
        final String key_isRequired = "isRequired";
        final String key_employeeType = "employeeType";
        final String key_netType = "netType";
        final String key_fansTotal = "fansTotal";
        final String key_timeOutAfterGetNames = "timeOutAfterGetNames";
        final String key_timeOut1ForWaiting = "timeOut1ForWaiting";
        final String key_timeOut2ForWaiting = "timeOut2ForWaiting";
        final String key_timeOut1ForChat = "timeOut1ForChat";
        final String key_timeOut2ForChat = "timeOut2ForChat";
        final String key_language = "language";

        PubsubRecommendEntity entity = new PubsubRecommendEntity();
        try {
            if (jsonObj.has(key_qrcodeLogoUrl)) {
                String value = jsonObj.getString(key_qrcodeLogoUrl);
                entity.qrcodeLogoUrl = value;
            }

            if (jsonObj.has(key_qrcodeSmallUrl)) {
                String value = jsonObj.getString(key_qrcodeSmallUrl);
                entity.qrcodeSmallUrl = value;
            }

            if (jsonObj.has(key_qrcodeBigUrl)) {
                String value = jsonObj.getString(key_qrcodeBigUrl);
                entity.qrcodeBigUrl = value;
            }
            // pubsubId
            if (jsonObj.has(key_nodeID)) {
                String value = jsonObj.getString(key_nodeID);
                entity.pubsubId = value;
            }
            if (jsonObj.has(key_nodeName)) {
                String value = jsonObj.getString(key_nodeName);
                entity.setPubsubName(value);
            }

            if (jsonObj.has(key_twoDimenstion)) {
                String value = jsonObj.getString(key_twoDimenstion);
                entity.twoDimenstion = value;
            }

            if (jsonObj.has(key_description)) {
                String value = jsonObj.getString(key_description);
                entity.description = value;
            }
            if (jsonObj.has("descriptionEn")) {
                String value = jsonObj.getString("descriptionEn");
                entity.descriptionEn = value;
            }

            if (jsonObj.has(key_welcomeMessage)) {
                String value = jsonObj.getString(key_welcomeMessage);
                entity.welcomeMessage = value;
            }

            if (jsonObj.has(key_nodeIcon)) {
                String value = jsonObj.getString(key_nodeIcon);
                entity.iconUrl = value;
            }

            if (jsonObj.has(key_isOfficial)) {
                String value = jsonObj.getString(key_isOfficial);
                if (value != null) {
                    // Only the exact string "1" means true; "0", "true" or any other value gives
                    // false.
                    entity.isOfficial = value.equals("1") ? true : false;
                }
            }

            if (jsonObj.has(key_isTop)) {
                String value = jsonObj.getString(key_isTop);
                if (value != null) {
                    entity.isTop = value.equals("1") ? true : false;
                }
            }

            if (jsonObj.has(key_isSubscribe)) {
                String value = jsonObj.getString(key_isSubscribe);
                if (value != null) {
                    entity.isSubscribed = value.equals("1") ? true : false;
                }
            }

            if (jsonObj.has(key_items)) {
                String value = jsonObj.getString(key_items);
                entity.items = value;
            }

            if (jsonObj.has(key_isRequired)) {
                String value = jsonObj.getString(key_isRequired);
                if (value != null) {
                    entity.required = value.equals("1") ? true : false;
                }

            }

            if (jsonObj.has(key_employeeType)) {
                String value = jsonObj.getString(key_employeeType);
                entity.employeeType = value;
            }
            if (jsonObj.has(key_netType)) {
                String value = jsonObj.getString(key_netType);
                entity.netType = value;
            }

            if (jsonObj.has(key_fansTotal)) {
                String value = jsonObj.getString(key_fansTotal);
                if (value != null) {
                    // fansTotal must be a decimal long. "1.5" or "" throws here and makes the
                    // method return null.
                    entity.fansTotal = Long.parseLong(value);
                }
            }

            if (jsonObj.has(key_timeOutAfterGetNames)) {
                String value = jsonObj.getString(key_timeOutAfterGetNames);
                entity.timeOutAfterGetNames = value;
            }

            if (jsonObj.has(key_timeOut1ForWaiting)) {
                String value = jsonObj.getString(key_timeOut1ForWaiting);
                entity.timeOut1ForWaiting = value;
            }

            if (jsonObj.has(key_timeOut2ForWaiting)) {
                String value = jsonObj.getString(key_timeOut2ForWaiting);
                entity.timeOut2ForWaiting = value;
            }

            if (jsonObj.has(key_timeOut1ForChat)) {
                String value = jsonObj.getString(key_timeOut1ForChat);
                entity.timeOut1ForChat = value;
            }

            if (jsonObj.has(key_timeOut2ForChat)) {
                String value = jsonObj.getString(key_timeOut2ForChat);
                entity.timeOut2ForChat = value;
            }

            if (jsonObj.has(key_netType)) {
                String value = jsonObj.getString(key_netType);
                entity.netType = value;
            }
            if (jsonObj.has(key_language)) {
                String value = jsonObj.getString(key_language);
                // A language value of "cn" is normalised to the CHINESE language name; any other
                // value is stored as given.
                if (value.equals("cn")) {
                    value = LanguageUtil.Languages.CHINESE.name;
                }
                entity.languageType = value;
            }
            entity.recommendTime = sendTime;
        } catch (Exception e) {
            LogTools.e(e.getMessage());
            return null;
        }

        return entity;
    }

    /**
     * Returns null for a missing message, type or content, for any type other than EVENT_COMMON,
     * for a different eventType, and for an empty recommendation array.
     */
    public static List<PubsubRecommendEntity> getPubsubRecommendEntityByMsgEntity(final XmppMessage message) {
        List<PubsubRecommendEntity> result = null;

        if ((null == message) || (null == message.getType()) || //
            (null == message.getContent())) {
            return result;
        }

        if (message.getType().getValue().equals(MessageType.EVENT_COMMON.getValue())) {
            try {
                String jsonStr = message.getContent();
                // The payload is parsed with fastjson and then copied into an org.json object
                // through its Map constructor, because the rest of the method uses the org.json
                // API.
                com.alibaba.fastjson.JSONObject jsonContent = JSON.parseObject(jsonStr);
                JSONObject jsonObject = new JSONObject(jsonContent);
                String type = jsonObject.optString("eventType");
                if ((null == type) || (!type.equals("recommendServiceNO"))) {
                    return null;
                }

                String content = jsonObject.optString("content");
                // optString returns "" for a missing "content" key. That passes this check, but
                // makes the JSONArray constructor throw later, so the result stays null.
                if ((null == content) || ("[]".equals(content))) {
                    return null;
                }

                // A message with no send time is given the current time, and this changes the
                // caller's message object.
                if (message.getSendTime() == null) {
                    message.setSendTime(new Date(System.currentTimeMillis()));
                }

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault());
                String sendTime = sdf.format(message.getSendTime());

                JSONArray jsonArray = new JSONArray(content);
                if (0 == jsonArray.length()) {
                    return null;
                }

                // The list is created before the loop. An exception thrown midway therefore
                // returns the entries added so far, and an entry that fails conversion is added as
                // null.
                result = new ArrayList<PubsubRecommendEntity>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = new JSONObject(jsonArray.get(i).toString());

                    PubsubRecommendEntity pubsubRecommendEntity = jsonToPubsubRecommendEntity(json, sendTime);
                    result.add(pubsubRecommendEntity);
                }

            } catch (Exception e) {
                LogTools.e(e.getMessage());
            }

        }
        return result;
    }

    public static PubsubEntity initPubsubEntity(final String id) {
        // The local store is tried first, and the stored entity is returned without any network
        // call.
        PubsubEntity entity = PubsubDBHelper.getInstance().findById(id);
        List<PubsubEntity> entityList;
        if (entity == null) {
            GetPubSubDetailRequest request = new GetPubSubDetailRequest(GetPubSubDetailRequest
                .getSingleRequestParams(id));
            // The details are fetched with syncRequest, and the method uses the result directly. A
            // null result, a null entity, or an empty list all give null.
            MPHttpResult httpResult = MPHttpManager.syncRequest(request);
            if ((httpResult == null) || //
                (httpResult.getEntity() == null)) {
                return null;
            }
            entityList = Utils.convertObjectListByClass((List) httpResult.getEntity(), PubsubEntity.class);
            if ((entityList == null) || (entityList.size() == 0)) {
                return null;
            }
            // The first returned entry is saved, marked as not subscribed, only when it is not
            // already stored. In every case, that fetched entry is what gets returned.
            if (PubsubDBHelper.getInstance().findById(entityList.get(0).pubsubId) == null) {
                entityList.get(0).isSubscribed = false;
                PubsubDBHelper.getInstance().save(entityList.get(0));
            }
            entity = entityList.get(0);
        }
        return entity;
    }

    public static String getPubsubCardJson(final PubsubEntity entity) {
        // In org.json, a null field value omits the key, so a pub-sub without an icon or QR code
        // gives a card JSON without those keys.
        JSONObject jsonObject = new JSONObject();
        final String KEY_nodeId = "nodeId";
        final String KEY_nodeName = "nodeName";
        final String KEY_nodePicUrl = "nodePicUrl";
        final String KEY_description = "description";
        final String KEY_qrcodeBigUrl = "qrcodeBigUrl";

        try {
            jsonObject.put(KEY_nodeId, entity.pubsubId);
            jsonObject.put(KEY_nodeName, entity.getPubsubName());
            jsonObject.put(KEY_nodePicUrl, entity.iconUrl);
            jsonObject.put(KEY_description, entity.getDescription());
            jsonObject.put(KEY_qrcodeBigUrl, entity.qrcodeBigUrl);
        } catch (JSONException e) {
            LogTools.e(e);
        }

        // The card is serialised with org.json and trimmed, and only JSONException is caught while
        // it is filled.
        return jsonObject.toString().trim();
    }
}
