/*
 * Manages the chat message lifecycle. It builds outgoing MsgEntity objects and normalizes incoming
 * ones, saves them through MsgDbHelper, keeps each conversation row's preview in step with its
 * newest message, and pushes changes to observers through MsgObserveControll. Sending an image
 * takes two steps: upload() records a file path to message mapping in a map the caller owns, and
 * the later success or failure callback finds the message by that path, updates its state, and on
 * success hands it to XmppImHandler. It also turns pubsub JSON payloads into one-line previews,
 * stores dynamic-feed events, filters CC and pubsub message types, and starts screens through
 * intents. Shared state lives in the W3mApp counters and the DB helper singletons, not in this
 * handler.
 */
package com.huawei.it.w3m.im.chat.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.adapter.MsgAdapter;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.db.MyDynamicDbHelper;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.entity.MyDynamicEntity;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.chat.task.RequestRoomInfoRequest;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.handler.XmppImHandler;
import com.huawei.it.w3m.im.commom.util.ContentType;
import com.huawei.it.w3m.im.commom.util.FaceConversionUtil;
import com.huawei.it.w3m.im.commom.util.Notifier;
import com.huawei.it.w3m.im.commom.util.State;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.widget.xlistview.XListView;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.observe.MsgObservable;
import com.huawei.it.w3m.im.contact.observe.MsgObserveControll;
import com.huawei.it.w3m.im.contact.task.UpdateUserMsgAndJidRequest;
import com.huawei.it.w3m.im.contact.ui.ShareActivity;
import com.huawei.it.w3m.im.subscription.cc.CCEngine;
import com.huawei.it.w3m.im.subscription.common.PubSubUtil;
import com.huawei.it.w3m.im.subscription.entity.PubsubMessageEntity;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.XmppMessage;
import com.huawei.it.w3m.im.xmpp.util.XmppMessageUtil;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.edm.upload.MPEDMUploadParams;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.system.Environment;
import com.huawei.w3.mobile.core.upload.MPUploadManager;
import com.huawei.w3.mobile.core.upload.Uploader;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.FileUtils;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MPUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MsgHandler {
    /**
     * Created lazily on the first getInstance() call and reused after that.
     */
    private static MsgHandler instance = null;
    /**
     * Log tag taken from the runtime class name and used by every error log in this handler.
     */
    private final String TAG = this.getClass().getSimpleName();


    /**
     * Synchronized on the class so that two threads calling at the same time cannot each create an
     * instance through this method.
     */
    public static synchronized MsgHandler getInstance() {
        if (instance == null) {
            instance = new MsgHandler();
        }
        return instance;
    }

    public MsgHandler() {

    }


    /**
     * 请求群信息报请求，判断群人数是否变化
     *
     * @param ConversationId
     */
    public void requestRoomIofo(String ConversationId) {
        // Sends an asynchronous room-info request for the conversation and returns at once. On a
        // response that carries a RoomEntity, only the stored member count is rewritten. On
        // failure the error code and message are logged and the stored count is left unchanged.
        String requestUrl = RequestRoomInfoRequest.getRoomInfoUrl(ConversationId);
        Map<String, Object> requestMap = new HashMap<String, Object>();
        RequestRoomInfoRequest roomInfoRequest = new RequestRoomInfoRequest(requestUrl,
                requestMap);
        MPHttpManager.asyncRequest(roomInfoRequest, new Callback() {
            @Override
            public void onResponse(MPHttpResult result) {
                RoomEntity roomEntity = (RoomEntity) result.getEntity();
                if (roomEntity != null) {
                    RoomDbHelper.getInstance().updateRoomCount(roomEntity);
                }

            }

            @Override
            public void onFailure(Request<?> request, MPHttpException error) {
                LogTools
                        .e(TAG, "MPHttpException:" + error.getError_code() + "  errorMessage" + error
                                .getMessage());
            }
        });
    }

    /**
     * 查询名册是否已保存名字
     */
    public void checkLoclInfo(final String id) {
        // The contact fetch runs only when no local contact exists for the account. It runs on a
        // new thread, so the contact is not yet stored when this method returns. An existing
        // contact is never refreshed here.
        ContactEntity contactEntity = ContactDBHelper.getInstance().findByAccount(id);
        if (contactEntity == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    UpdateUserMsgAndJidRequest msgAndJidManager = new UpdateUserMsgAndJidRequest(
                            W3mApp
                                    .getInstance());
                    msgAndJidManager.execute(id);
                }
            }).start();

        }
    }

    /**
     * 在UI列表中删除信息
     *
     * @param msg
     */
    public int doDeleteMessage(Message msg, List<MsgEntity> msgArray) {
        // Finds msg.obj in the list with indexOf, which relies on MsgEntity equality, and removes
        // only the first match. It returns the removed index so the caller can refresh that row.
        // It returns -1 when the list or the message is null or no element matches.
        MsgEntity mMsg = (MsgEntity) msg.obj;
        if (msgArray != null && mMsg != null) {
            int indexOf = msgArray.indexOf(mMsg);
            if (indexOf >= 0) {
                msgArray.remove(indexOf);
                return indexOf;
            }
        }
        return -1;
    }

    /**
     * 在UI列表中更新信息
     *
     * @param msg
     * @param listMsg
     * @param mAdapter
     * @param msgArray
     */
    public int doUpdateMessage(Message msg, List<MsgEntity> msgArray, XListView listMsg,
                               MsgAdapter mAdapter) {

        // Replaces the matching element with the new object in place and returns its index, for
        // example 4 when the updated message sits fifth in the list. It returns -1 if any of the
        // four arguments is null or no element matches, and then the list is not changed.
        MsgEntity updateMsg = (MsgEntity) msg.obj;
        if (listMsg != null && mAdapter != null && msgArray != null && updateMsg != null) {
            int indexOf = msgArray.indexOf(updateMsg);
            if (indexOf >= 0) {
                msgArray.set(indexOf, updateMsg);
                return indexOf;
            }
        }
        return -1;
    }

    //上传
    public int upload(String filePath, String docType, MsgEntity imgMsg,
                      HashMap<String, MsgEntity> uploadPhotos, MPUploadManager uploadManager) {

        // The token endpoint is built on the current proxy address, so it follows whatever
        // MPUtils.getProxy() returns at call time.
        String tokenUri = MPUtils.getProxy() + "/m/Service/MEAPRESTServlet?service=mchatToken&soainfo";
        // The path is registered before the upload starts, so imageUploadSucceed/Failed can find
        // this message by the uploader's file path. A second upload of the same path replaces the
        // earlier mapping.
        uploadPhotos.put(filePath, imgMsg);
        MPEDMUploadParams mpEDMUploadParams = new MPEDMUploadParams();
        mpEDMUploadParams.setDocType(docType);
        mpEDMUploadParams.setFilePath(filePath);
        mpEDMUploadParams.setRequetsTokenUrl(tokenUri);
        mpEDMUploadParams.setDocName(FileUtils.getFileName(filePath));
        // Returns whatever the upload manager returns for the started upload.
        return uploadManager.start(mpEDMUploadParams);
    }

    /**
     * 清除消息栏通知
     */
    public void clearNotification(String chatId, Context context) {
        // Drops this chat's unread count and its group @-mention counts from the app-wide maps. A
        // chat that has no entry in either map leaves both unchanged.
        Map<String, Integer> msgCount = W3mApp.getInstance().getMsgCount();
        if (msgCount.containsKey(chatId)) {
            msgCount.remove(chatId);
        }

        // 群列表取消@消息标记
        Map<String, Map<String, Integer>> groupMsgCount = W3mApp.getInstance()
                .getGroupMsgCount();
        if (groupMsgCount.containsKey(chatId)) {
            groupMsgCount.remove(chatId);
        }

        // 清除消息栏通知
        Notifier.getInstance(context).cancleAllNotification();
    }

    /**
     * 图片上传失败
     *
     * @param msg
     * @param uploadPhotos
     */
    public void imageUploadFailed(Message msg, HashMap<String, MsgEntity> uploadPhotos) {
        // msg.obj must be the Uploader that failed. Every map entry whose key equals its file path
        // is marked FAIL and saved by packetId. Observers get an UPDATE_MSG change only if that
        // database update succeeded, so the screen never shows a state the database does not hold.
        Uploader failUploader = (Uploader) msg.obj;
        String failFilePath = failUploader.getFilePath();
        Iterator<Map.Entry<String, MsgEntity>> it = uploadPhotos.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, MsgEntity> entry = it.next();
            String key = entry.getKey();
            if (key.equals(failFilePath)) {
                MsgEntity message = entry.getValue();
                message.msgSendState = State.SendState.FAIL.name();
                boolean isUpdate = MsgDbHelper.getInstance().updateMsgByPacketId(message);
                if (isUpdate) {
                    message.handlerMsgType = MsgObservable.HandlerMsgType.UPDATE_MSG;
                    MsgObserveControll.getInstance().notifyChange(message);
                } else {
                    LogTools.e(TAG, "handleMessage [UPLOAD_FAILED], upload image failed!");
                }
            }
        }
    }

    /**
     * 上传图片成功，同时改变消息存储状态
     *
     * @param msg
     * @param uploadPhotos
     */
    public void imageUploadSucceed(Message msg, HashMap<String, MsgEntity> uploadPhotos) {
        // msg.obj must be the Uploader that finished. Its document id is stored on the matching
        // message and added to the message content. The message then goes back to SENDING and is
        // saved before it is sent.
        Uploader successUploader = (Uploader) msg.obj;
        String docId = successUploader.getDocId();
        String filePath = successUploader.getFilePath();

        Iterator<Map.Entry<String, MsgEntity>> it = uploadPhotos.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, MsgEntity> entry = it.next();
            String key = entry.getKey();
            if (key.equals(filePath)) {
                MsgEntity message = entry.getValue();
                message.msgDocId = docId;

                // The content must carry the docId before it is saved and sent, because the sent
                // JSON is built from msgContent.
                String imgContent = XmppMessageUtil
                        .addDocId2ImageMessageContent(message.msgContent, docId);
                message.msgContent = imgContent;
                message.msgSendState = State.SendState.SENDING.name();

                // The message is sent, with a callback, only after the database row is updated. If
                // the update fails, the image message is not sent and only an error is logged.
                boolean isUpdata = MsgDbHelper.getInstance().updateMsgByPacketId(message);
                if (isUpdata) {
                    message.handlerMsgType = MsgObservable.HandlerMsgType.UPDATE_MSG;
                    realSendMessage(message, true);
                } else {
                    LogTools
                            .e(TAG, "handleMessage [UPLOAD_SUCCEED], update Msg state to succeed " +
                                    "failed!");
                }
            }
        }
    }


    /**
     * Uses the stored conversation, or one built by ConversationHandler.getChat when none is
     * stored. It writes this message as the conversation's last message, then passes both entities
     * to XmppImHandler as JSON.
     */
    private void realSendMessage(MsgEntity msg, boolean needCallback) {
        ConversationEntity entity = ConversationDbHelper.getInstance()
                .queryConversationInfoByConversationId(msg.conversationId);
        if (entity == null) {
            entity = ConversationHandler.getInstance().getChat(msg.conversationId,
                    msg.conversationType);
        }
        //发送新消息，更新ConversationEntity数据
        ConversationDbHelper.getInstance().updateSendLastmsg(entity, msg);
        XmppImHandler.getInstance().realSendMessage(entity.toJson(), msg.toJson(), needCallback);
    }

    /**
     * 接收消息通用处理方法
     * @param msg
     * @param receivedNickName
     * @param chatId
     */
    public  void buildMsg(MsgEntity msg, String receivedNickName, String chatId){
        // Normalizes a received message in place. In a group chat the sender is the member
        // nickname; otherwise it is the chat id. The send state is set to SUCCEED. Audio from
        // others is marked UNREAD, and a news document from others gets its stored loadState
        // merged into its content. Type checks here are case-sensitive.
        String msgType = msg.msgType;
        if (ChatEntity.ChatType.MULTI.equals(msg.conversationType)) {
            msg.msgSender = receivedNickName;
        } else {
            msg.msgSender = chatId;
        }
        msg.msgSendState = State.SendState.SUCCEED.name();

        if (msgType.equals(MessageType.AUDIO_OGG.getValue())) {
            if (!Utils.isMeSend(msg.msgSender)) {
                msg.msgReadState = State.ReadState.UNREAD.name();
            }
        }
        if (MessageType.NEWS_DOCUMENT.getValue().equals(msgType)) {
            if (!Utils.isMeSend(msg.msgSender)) {
                msg.msgContent = MsgHandler.getInstance()
                        .resetPubsubFileMsgContent(msg.msgContent);
            }
        }
    }

    /**
     * Builds an outgoing message that is not yet saved. It has a random UUID packetId, the current
     * user as sender, the SENDING state, the server clock as send time and a breakPoint of 0. The
     * caller still has to save and send it.
     */
    public MsgEntity buildMsg(String mContent, String mMsgType,String mChatId,String mChatType,String receiverJid){
        MsgEntity msg = new MsgEntity();
        msg.conversationId = mChatId;
        msg.packetId = UUID.randomUUID().toString();
        msg.conversationType = mChatType;
        msg.msgReceiver = receiverJid;
        msg.msgSender = Commons.getUserName();
        msg.msgContent = mContent;
        msg.msgSendState = State.SendState.SENDING.name();
        msg.msgSendTime = String.valueOf(XmppUtil.getServerTime());
        msg.breakPoint = 0;
        msg.msgType = mMsgType;
        return msg;
    }

    /**
     * 发送名片
     */
    public  void startSendVCard( Context context,String mChatId,String mNickName,String mChatType) {
        // Opens ShareActivity with the chat id, nickname, chat type and the fixed type extra 3.
        // The context must be able to start an activity.
        Intent intentForVCard = new Intent(context, ShareActivity.class);
        intentForVCard.putExtra("chatId", mChatId);
        intentForVCard.putExtra("nickName", mNickName);
        intentForVCard.putExtra("chatType", mChatType);
        intentForVCard.putExtra("type", 3);
        context.startActivity(intentForVCard);
    }

    public void goToMsgTab(Context context){
        Intent intent = new Intent();
        // Targets the main activity by explicit class name inside the package that Environment
        // reports, and asks it to open the chat list tab.
        intent.setClassName(Environment.getW3mobilePackageName(), "huawei.w3.MainActivity");
        intent.putExtra("TAB_INDEX", "ChatListFragment");
        context.startActivity(intent);
    }

    /**
     * Soft-deletes every message in the conversation, then removes the conversation row itself. A
     * null or empty chatId does nothing.
     */
    public void updateDeleteAllMsg(String chatId){
        if (!TextUtils.isEmpty(chatId)) {
            MsgDbHelper.getInstance().softDeleteMsgsByConversationId(
                    chatId);
            ConversationDbHelper.getInstance().deleteByConversationId(chatId);
        }
    }

    /**
     * Same as updateDeleteAllMsg, except that message rows are deleted outright instead of
     * soft-deleted.
     */
    public void DeleteAllMsg(String chatId){
        if (!TextUtils.isEmpty(chatId)) {
            MsgDbHelper.getInstance().deleteMsgsByConversationId(
                    chatId);
            ConversationDbHelper.getInstance().deleteByConversationId(chatId);

        }
    }





    /**
     * Passes false, so the message row is physically deleted by packetId. updateDeleteRoomMsg is
     * the soft-delete variant.
     */
    public void updateDeleteMsg(MsgEntity msg){
        commonUpdateDeleteMsg( msg,false);
    }



    /**
     * After removing or soft-deleting the message, it asks the database for the conversation's
     * newest remaining message. If none is left, the conversation row is deleted; otherwise
     * updateMsg rebuilds the preview from that message. Nothing else changes when the conversation
     * row does not exist.
     */
    private void commonUpdateDeleteMsg(MsgEntity msg,boolean isSofteDelete){
        MsgDbHelper msgDbHelper = MsgDbHelper.getInstance();
        ConversationDbHelper conversationDbHelper = ConversationDbHelper
                .getInstance();
        if(isSofteDelete){
            msg.softDelete = 1;
            msgDbHelper.updateMsgSoftDelete(msg);
        }else{
            msgDbHelper.deleteMsgsByPacketId(msg.packetId);
        }

        ConversationEntity conversationEntity = conversationDbHelper
                .queryConversationInfoByConversationId(msg.conversationId);
        if (conversationEntity != null) {
            MsgEntity newLast = msgDbHelper
                    .queryLastMsg(conversationEntity.conversationId);
            if (newLast == null) {
                conversationDbHelper.delete(conversationEntity);
            } else {
                updateMsg(msg.conversationId, newLast);
            }
        }
    }

    /**
     * Prefers the stored contact's display name and falls back to the raw sender account when the
     * contact is missing or its name is empty.
     */
    private String getSenderName(MsgEntity newLast){
        String sender = newLast.msgSender;
        ContactEntity entity = ContactDBHelper.getInstance().findByAccount(newLast.msgSender);
        if (entity != null && !TextUtils.isEmpty(entity.name)) {
            sender = entity.name;
        }
        return sender;
    }

    /**
     * 用最后一条消息更新会话
     *
     * @param chatId chatId
     */
    public void updateMsg(String chatId, MsgEntity newLast) {

        // A null newLast means the conversation has no messages left, so its row is deleted.
        if (newLast == null) {
            ConversationDbHelper.getInstance().deleteByConversationId(chatId);
        } else {
            ConversationEntity conversationEntity = ConversationDbHelper.getInstance()
                    .queryConversationInfoByConversationId(chatId);
            // A conversation with no stored row is not created here; the call simply does nothing.
            if (conversationEntity != null) {
                // 更新Message到Conversation里
                if (Utils.isMeSend(String.valueOf(newLast.msgSender))) { // 自己消息来源
                    if (ChatEntity.ChatType.PUBSUB.equals(newLast.conversationType)) {
                        conversationEntity.conversationContent = MsgHandler.getInstance()
                                .resolvePubsubMsg(newLast);
                    } else {
                        conversationEntity.conversationContent = ConversationHandler.getInstance()
                                .getContent(newLast.msgContent, newLast.msgType, "", "");
                    }
                } else {
                    if (ChatEntity.ChatType.MULTI.equals(newLast.conversationType)) {
                        String sender = getSenderName(newLast);
                        conversationEntity.conversationContent = ConversationHandler.getInstance()
                                .getContent(newLast.msgContent, newLast.msgType, sender, newLast
                                        .msgSender);
                    } else if (ChatEntity.ChatType.PUBSUB.equals(newLast.conversationType)) {
                        conversationEntity.conversationContent = MsgHandler.getInstance()
                                .resolvePubsubMsg(newLast);
                    } else {
                        conversationEntity.conversationContent = ConversationHandler.getInstance()
                                .getContent(newLast.msgContent, newLast.msgType, "", "");
                    }
                }
                // Time and packetId come from newLast, so the conversation sorts and links by its
                // newest message.
                conversationEntity.conversationTime = newLast.msgSendTime;
                conversationEntity.packetId = newLast.packetId;
                // For plain text, a non-empty result from isAnimatedFace replaces the preview; an
                // empty result keeps the text already built.
                if (newLast.msgType.equals(MessageType.TEXT_PLAIN.getValue())) {
                    String trim = FaceConversionUtil.getInstace()
                            .isAnimatedFace(conversationEntity.conversationContent);
                    if (!TextUtils.isEmpty(trim)) {
                        conversationEntity.conversationContent = trim;
                    }
                }

                ConversationDbHelper.getInstance().update(conversationEntity);
            }
        }
    }

    /**
     * Returns an empty string when msgContent is not valid JSON or any field access fails. The
     * exception is logged, not thrown.
     */
    public String resolvePubsubMsg(MsgEntity msg) {
        String msgContent = "";
        try {
            JSONObject json = JSON.parseObject(msg.msgContent);
            msgContent = resolvePubsubLastMsg(json);

        } catch (Exception e) {
            LogTools.e(e);
        }
        return msgContent;
    }

    /**
     * String overload with the same empty-string-on-error behaviour as resolvePubsubMsg.
     */
    public String resolvePubsubLastMsg(String jsMsg) {
        String msgContent = "";
        try {
            msgContent = resolvePubsubLastMsg(JSON.parseObject(jsMsg));

        } catch (Exception e) {
            LogTools.e(e);
        }
        return msgContent;
    }

    /**
     * Maps the MsgType field to a one-line preview. This overload catches nothing, so a missing
     * MsgType or malformed news data throws to the caller. Unknown types give an empty string.
     */
    public String resolvePubsubLastMsg(JSONObject json) {
        String msgContent = "";
        String msgType = json.getString("MsgType");
        if (msgType.equals("news")) {
            // Articles is an array of JSON strings. The first element holds an "item" field that
            // is itself a JSON string with a Title. For example, an item string containing Title
            // "Weekly" gives the preview "Weekly". An empty array throws.
            String Articles = json.getString("Articles");
            List<String> array = JSON.parseArray(Articles, String.class);
            String item = array.get(0);
            item = JSON.parseObject(item).getString("item");
            msgContent = JSON.parseObject(item).getString("Title");
        } else if (msgType.equals("text")) {
            msgContent = json.getString("Content");
        } else if (msgType.equals("image")) {
            // Media types show a localized placeholder instead of their payload.
            msgContent = W3mApp.getInstance().getApplicationContext().getString(R.string.chat_list_message_image);
        } else if (msgType.equals("file")) {
            msgContent = W3mApp.getInstance().getApplicationContext().getString(R.string.chat_list_message_document);
        } else if (msgType.equals("video")) {
            msgContent = W3mApp.getInstance().getApplicationContext().getString(R.string.chat_list_message_video);
        } else if (msgType.equals("audio")) {
            msgContent = W3mApp.getInstance().getApplicationContext().getString(R.string.chat_list_message_audio);
        } else if (msgType.equalsIgnoreCase(MessageType.EVENT_PUBSUB.getValue())) {
            String content = json.getString("Content");
            msgContent = content;
        } else if ("business".equals(msgType)) {
            msgContent = analysisBusinessJson(json, msgContent);
        } else if ("recall".equals(msgType)) {
            msgContent = W3mApp.getInstance().getApplicationContext().getString(R.string.pub_sub_server_recall);
        }
        return msgContent;
    }

    /**
     * Reads the lowercase "content" key as a JSON string and uses its "title". For example,
     * content {"title":"Leave"} gives "Leave". Malformed content, content without a title, or an
     * empty title all end in the localized business error text.
     */
    private String analysisBusinessJson(JSONObject json, String msgContent) {
        if (json.containsKey("content")) {
            String content = json.getString("content");
            if (!TextUtils.isEmpty(content)) {
                try {
                    JSONObject jsonObject = JSON.parseObject(content);
                    if (jsonObject.containsKey("title")) {
                        msgContent = jsonObject.getString("title");
                    }
                } catch (JSONException e) {
                    msgContent = W3mApp.getInstance().getApplicationContext().getString(R.string.business_error_content);
                }
            }
        }
        if (TextUtils.isEmpty(msgContent)) {
            msgContent = W3mApp.getInstance().getApplicationContext().getString(R.string.business_error_content);
        }
        return msgContent;
    }

    //软删除消息
    public void updateDeleteRoomMsg(MsgEntity msg) {
        commonUpdateDeleteMsg( msg,true);
    }

    //解析表情
    public String parseAnimated(String old){
        // Returns the replacement text when the input is an animated-face code; otherwise returns
        // the input unchanged.
        String trim = FaceConversionUtil.getInstace()
                .isAnimatedFace(old);
        if (TextUtils.isEmpty(trim)) {
            trim = old;
        }
        return trim;
    }

    //解析待办企图
    public String parseTodoUrgeContent(String old){
        // Always returns the same localized to-do text whatever old contains.
        return W3mApp.getInstance().getApplicationContext().getResources()
                .getString(R.string.todo_apply_chat_list_msg);
    }


    /**
     * Looks up stored pubsub file messages by the document id in the content. The first one whose
     * converted PubsubMessageEntity has a non-null loadState has that loadState written into the
     * incoming JSON, and the result is returned. A received document therefore shows the download
     * state already on record.
     */
    public String resetPubsubFileMsgContent(String messageContent) {
        List<MsgEntity> entity = MsgDbHelper.getInstance()
                .queryPubsubFileMsgByContent(
                        XmppMessageUtil.getDocIdFromImageMessageContent(messageContent));
        if (entity != null) {
            for (MsgEntity msgEntity : entity) {
                PubsubMessageEntity pubMsg = PubSubUtil
                        .msgToPublicNoMsg(msgEntity);
                if (pubMsg != null) {
                    if (pubMsg.loadState != null) {
                        try {
                            org.json.JSONObject jsonObject = new org.json.JSONObject(
                                    messageContent);
                            jsonObject.put("loadState",
                                    pubMsg.loadState);
                            return jsonObject.toString();
                        } catch (org.json.JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Returned unchanged when no stored message supplies a loadState.
        return messageContent;
    }

    /**
     * 接收新消息
     * </p>
     * 数据库中不存在该packetId的消息时保存消息，
     * 并通过观察者回调刷新ui
     *
     * @param newMsg 新消息的实例
     */
    public synchronized void receiveNewMsg(MsgEntity newMsg) {
        // Synchronized so that the check-then-save of two concurrent calls through this method
        // cannot interleave. A packetId that is already stored is ignored silently, and observers
        // are not notified.
        MsgEntity entity = MsgDbHelper.getInstance().queryMsgByPacketId(newMsg.packetId);
        if (entity == null) {
            MsgDbHelper.getInstance().save(newMsg);
            MsgObserveControll.getInstance().notifyChange(newMsg);
        }

    }


    //保存消息
    public void insertMsg(MsgEntity entity,String chatId,String chatType,String receivedNickName, String userName){
        String msgType = entity.msgType;
        // The chat id and SUCCEED state are forced on the entity whatever it carried before.
        entity.conversationId = chatId;
        entity.msgSendState = State.SendState.SUCCEED.name();
        // The decision uses the chatType argument, not entity.conversationType. Group messages
        // take the nickname as sender and userName as SenderName.
        if (!ChatEntity.ChatType.MULTI.equals(chatType)) {
            entity.msgSender = chatId;
        } else {
            entity.msgSender = receivedNickName;
            entity.SenderName = userName;
        }

        if (msgType.equalsIgnoreCase(MessageType.AUDIO_OGG.getValue())) {
            if (!Utils.isMeSend(entity.msgSender)) {
                entity.msgReadState = State.ReadState.UNREAD.name();
            }
        }
        if (MessageType.NEWS_DOCUMENT.getValue().equalsIgnoreCase(msgType)) {
            if (!Utils.isMeSend(entity.msgSender)) {
                entity.msgContent = MsgHandler.getInstance()
                        .resetPubsubFileMsgContent(entity.msgContent);
            }
        }
        // A missing packetId gets the top 64 bits of a random UUID written as a signed decimal
        // string, so it may start with a minus sign.
        if (TextUtils.isEmpty(entity.packetId)) {
            entity.packetId = UUID.randomUUID().getMostSignificantBits() + "";
        }
        // Observers get a RECEIVE_MSG change only when the save reports success.
        boolean isSave = MsgDbHelper.getInstance().save(entity);
        if (isSave) {
            entity.handlerMsgType = MsgObservable.HandlerMsgType.RECEIVE_MSG;
            MsgObserveControll.getInstance().notifyChange(entity);
        }
    }

    /**
     * Top-level keys fill the app info, packetId (from commonEventId) and sender; every other
     * field comes from the nested "content" object.
     */
    public  MyDynamicEntity getMyDynamicEntity(JSONObject jsonObject) {
        MyDynamicEntity dynamicEntity = new MyDynamicEntity();
        dynamicEntity.appInfo = jsonObject.getString("appInfo");
        dynamicEntity.packetId = jsonObject.getString("commonEventId");
        dynamicEntity.sender = jsonObject.getString("w3from");
        JSONObject content = jsonObject.getJSONObject("content");
        dynamicEntity.comment = content.getString("comment");
        dynamicEntity.userNameCn = content.getString("userNameCn");
        dynamicEntity.userNameEn = content.getString("userNameEn");
        dynamicEntity.userW3Account = content.getString("userW3Account");
        dynamicEntity.pictureUrl = content.getString("pictureUrl");
        dynamicEntity.title = content.getString("title");
        dynamicEntity.appNameEn = content.getString("appNameEn");
        dynamicEntity.resourceUrlAndroid = content.getString("resourceUrlAndroid");
        dynamicEntity.appId = content.getString("appId");
        dynamicEntity.userEmployeeId = content.getString("userEmployeeId");
        dynamicEntity.commentType = content.getString("commentType");
        return dynamicEntity;
    }

    public  void handleDynamic(XmppMessage message, JSONObject jsonObject,
                                         MyDynamicDbHelper myDynamicDbHelper) {
        MyDynamicEntity dynamicEntity = MsgHandler.getInstance().getMyDynamicEntity(
                jsonObject);
        // A missing send time is set to now and written back into the XmppMessage, so later
        // readers of the message see the same time.
        if (message.getSendTime() == null) {
            message.setSendTime(new Date(System.currentTimeMillis()));
        }
        Long sendTime = message.getSendTime().getTime();
        dynamicEntity.time = "" + sendTime;
        // 点赞另算
        if (W3mApp.getInstance().getString(R.string.my_dynamic_support).equals(
                dynamicEntity.comment)) {
            MyDynamicEntity stored = myDynamicDbHelper
                    .findByUrlAndContent(dynamicEntity);
            boolean isUpdate;
            if (stored == null) {
                isUpdate = myDynamicDbHelper.save(dynamicEntity);
            } else {
                stored.time = dynamicEntity.time;
                isUpdate = myDynamicDbHelper.updateTime(stored);
            }
            if (isUpdate) {
                // 通知Fragment刷新
                MsgHandler.getInstance().notifyDiscoveryFragment();
            }
        } else {

            // Any other comment is deduplicated by packetId and saved only the first time it is
            // seen.
            MyDynamicEntity Entity = myDynamicDbHelper.findByPacketIdy(dynamicEntity);
            if (Entity == null) {
                boolean isSave = myDynamicDbHelper.save(dynamicEntity);
                if (isSave) {
                    // 通知Fragment刷新
                    MsgHandler.getInstance().notifyDiscoveryFragment();
                }
            }
        }
    }


    private void notifyDiscoveryFragment(){

    }

    /**
     * 通知消息tab刷新小红点及更新message列表
     */
    public void notifyChatListFragment() {
        // Broadcasts the unread badge count for the chat list tab. For example, a count of 0 sends
        // visiable=false and hides the badge, while 3 shows it with 3.
        int num = ConversationHandler.getInstance().getRedPoint();
        Intent intent = new Intent("com.huawei.w3.mobile.core.autotab.hit");
        intent.putExtra("className",
                "ChatListFragment");
        intent.putExtra("count", num);
        intent.putExtra("visiable", num != 0);
        W3mApp.getInstance().sendBroadcast(intent);
    }

    /**
     * 判断是否为cc消息
     * @param receiveMsg
     * @return
     */
    public boolean isCCStatusMsg(XmppMessage receiveMsg){
        // Returns true only when the content is JSON whose MsgType is exactly SRV_CC. Non-JSON
        // content or a missing MsgType throws a JSONException, which is caught, and false is
        // returned.
        try {
            org.json.JSONObject jsonObject = new org.json.JSONObject(receiveMsg.getContent());
            String msgType = jsonObject.getString("MsgType");
            if ("SRV_CC".equals(msgType)) {
                return true;
            }
        } catch (org.json.JSONException e) {
        }
        return false;
    }

    /**
     * 判断消息类型是否属于IM支持的消息类型
     * @param msg
     * @return
     */
    public boolean isCurrentVersionSurportPubsubType(XmppMessage msg) {
        // Null or blank content is rejected before any parsing.
        String messageContent = msg.getContent();
        if (messageContent == null || messageContent.trim().equals("")) {
            return false;
        }
        try {
            org.json.JSONObject msgContentJson = new org.json.JSONObject(
                    messageContent);
            if (msgContentJson.has("MsgType")) {
                String msgType = msgContentJson.optString("MsgType");
                // Whitelisted types are accepted as they are. Any other value, including a missing
                // MsgType, returns false.
                if (msgType.equals("text") || msgType.equals("image")
                        || msgType.equals("news") || msgType.equals("file")
                        || msgType.equals("video") || msgType.equals("audio")
                        || msgType.equals("SRV_CC") || msgType.equals("recall")
                        || msgType.equals("business") || msgType.equals("NOTICE")) {
                    return true;
                } else if (msgType.equals("cc_text") || msgType.equals("cc_image")) {
                    CCEngine engine = CCEngine.getInstance();
                    if (engine.first) {
                        msgContentJson.put("MsgType", msgType.substring(3));
                        msg.setContent(msgContentJson.toString());
                        return true;
                    }
                }
            }
        } catch (org.json.JSONException e) {
            LogTools.e(e);
        }

        return false;
    }

    /**
     * cc状态消息通知观察者
     * @param receiveMsg
     * @param ccNoId
     * @param chatType
     */
    public void sendCCStatusMsg(XmppMessage receiveMsg,String ccNoId,String chatType){
        // Builds a message that is never saved and is only pushed to observers as received plain
        // text. Its conversationId is null when ccNoId is empty, and its send time falls back to
        // the current clock.
        MsgEntity ccStatusMsg = new MsgEntity();
        ccStatusMsg.packetId = receiveMsg.getId();
        ccStatusMsg.conversationId = TextUtils
                .isEmpty(ccNoId) ? null
                : ConversationHandler.getInstance()
                .getChatId(ccNoId,
                        chatType);
        ccStatusMsg.msgSendTime = String
                .valueOf(receiveMsg
                        .getSendTime() == null ? System
                        .currentTimeMillis()
                        : receiveMsg
                        .getSendTime()
                        .getTime());
        ccStatusMsg.conversationType = chatType;
        ccStatusMsg.contentType = ContentType.TEXT_FROM;
        ccStatusMsg.msgType = MessageType.TEXT_PLAIN
                .getValue();
        ccStatusMsg.msgContent = receiveMsg
                .getContent();
        ccStatusMsg.handlerMsgType = MsgObservable.HandlerMsgType.RECEIVE_MSG;
        MsgObserveControll.getInstance().notifyChange(
                ccStatusMsg);
    }

    public  void resolveRecallMsg(MsgEntity entity,
                                                                         String receivedNickName,
                                                                         String chatId) {
        // The recall is applied to the stored message first. Only when that succeeds is the entity
        // normalized by buildMsg and sent to observers as RECEIVE_MSG; it is not saved here.
        boolean isRecallSucc = PubSubUtil
                .doMsgUpdate(entity.msgContent);
        if (isRecallSucc) {
            MsgHandler.getInstance().buildMsg(entity, receivedNickName, chatId);
            entity.handlerMsgType = MsgObservable.HandlerMsgType.RECEIVE_MSG;

            MsgObserveControll.getInstance().notifyChange(
                    entity);
        }
    }

}
