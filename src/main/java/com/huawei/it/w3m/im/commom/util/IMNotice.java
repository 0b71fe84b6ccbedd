package com.huawei.it.w3m.im.commom.util;

import android.text.TextUtils;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.handler.MsgHandler;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.contact.observe.MsgObservable;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Notices (room and service-number events) stored as messages of type NOTICE in their
 * conversation. The content is the event's JSON: MsgItemFactory reads a room notice back with
 * RoomEvent.fromJson, and the same JSON is the duplicate key (isMsgExitInLocal).
 */
public class IMNotice {

    /**
     * Builds the notice message. Its packet id is the event's "id" when the JSON has one (so the
     * event is recognised later by packet id), and its time the event's "sendTime", "CreateTime" or
     * "time" (epoch ms), else the server time.
     */
    public static MsgEntity buildNoticeMsg(String content, String conversationId, String sender, String chatType) {
        MsgEntity msg = new MsgEntity();
        msg.conversationId = conversationId;
        msg.conversationType = chatType;
        msg.msgType = ContentType.NOTICE.name();
        msg.msgContent = content;
        msg.msgSender = sender;
        msg.msgSendState = State.SendState.SUCCEED.name();
        msg.msgReadState = State.ReadState.READED.name();
        msg.handlerMsgType = MsgObservable.HandlerMsgType.RECEIVE_MSG;

        String id = null;
        long time = 0;
        try {
            JSONObject json = new JSONObject(content);
            id = json.optString("id", null);
            time = json.optLong("sendTime", 0);
            if (time <= 0) {
                time = json.optLong("CreateTime", 0);
            }
            if (time <= 0) {
                time = json.optLong("time", 0);
            }
        } catch (JSONException e) {
            // not JSON: the notice keeps a generated id and the current time
        }
        msg.packetId = TextUtils.isEmpty(id) ? UUID.randomUUID().getMostSignificantBits() + "" : id;
        msg.msgSendTime = String.valueOf(time > 0 ? time : XmppUtil.getServerTime());
        return msg;
    }

    /**
     * Stores the notice, tells the message observers, and makes it the conversation's last message.
     */
    public static void insertCommonNoticeMsg(String content, String conversationId, String chatType) {
        MsgEntity msg = buildNoticeMsg(content, conversationId, conversationId, chatType);
        MsgHandler.getInstance().insertMsg(msg, conversationId, chatType, conversationId, "");
        MsgHandler.getInstance().updateMsg(conversationId, msg);
    }

    /**
     * A notice found while fetching what happened offline. It is stored once (by packet id), the
     * conversation is created when missing, and the unread count (unreadCount, the room's offline
     * message count) is applied once per room of the batch: otherIds holds the rooms already
     * counted.
     */
    public static void insertOfflineCommonNoticeMsg(String content, String roomId, String chatType,
                                                    ArrayList<String> otherIds, String unreadCount) {
        MsgEntity msg = buildNoticeMsg(content, roomId, roomId, chatType);
        try {
            msg.breakPoint = new JSONObject(content).optInt("breakPoint", 0);
        } catch (JSONException e) {
            msg.breakPoint = 0;
        }
        MsgDbHelper msgDbHelper = MsgDbHelper.getInstance();
        if (msgDbHelper.queryMsgByPacketId(msg.packetId) != null) {
            return;
        }
        if (!msgDbHelper.save(msg)) {
            return;
        }
        ConversationDbHelper conversationDbHelper = ConversationDbHelper.getInstance();
        conversationDbHelper.getChatId(roomId, chatType);
        if (otherIds != null && !otherIds.contains(roomId)) {
            otherIds.add(roomId);
            ConversationEntity conversation = conversationDbHelper.queryConversationInfoByConversationId(roomId);
            if (conversation != null) {
                if (roomId.equals(W3mApp.getInstance().getCurChatId())) {
                    conversation.addUnreadNum(false);
                } else if (!TextUtils.isEmpty(unreadCount) && TextUtils.isDigitsOnly(unreadCount)) {
                    conversation.updateUnreadNum(Integer.parseInt(unreadCount));
                }
                conversationDbHelper.update(conversation);
            }
        }
        MsgHandler.getInstance().updateMsg(roomId, msg);
    }

    /**
     * True when the conversation already holds a message with exactly this content.
     */
    public static boolean isMsgExitInLocal(String content, String chatType, String chatId) {
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(chatId)) {
            return false;
        }
        return MsgDbHelper.getInstance().getMsgByContentAndChatId(content, chatId) != null;
    }
}
