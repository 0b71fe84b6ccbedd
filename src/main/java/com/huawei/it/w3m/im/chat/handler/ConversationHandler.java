package com.huawei.it.w3m.im.chat.handler;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.PubsubMessage;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversations as the screens see them: chat ids, the stored conversation of a chat, unread
 * counts and the tab red point, pinning, the one-line preview of a message, and the storing of
 * service-number messages. The storage itself is ConversationDbHelper's.
 */
public class ConversationHandler {
    private static final String TAG = "ConversationHandler";

    private static ConversationHandler instance;

    public static synchronized ConversationHandler getInstance() {
        if (instance == null) {
            instance = new ConversationHandler();
        }
        return instance;
    }

    public static synchronized void clearInstance() {
        instance = null;
    }

    /**
     * The conversation id of a chat with this id and type; the conversation is created when absent.
     */
    public String getChatId(String id, String chatType) {
        return ConversationDbHelper.getInstance().getChatId(id, chatType);
    }

    /**
     * The stored conversation of a chat, created and saved when absent; null only if saving fails.
     */
    public ConversationEntity getChat(String chatId, String chatType) {
        return ConversationDbHelper.getInstance().initialConversation(chatId, chatType);
    }

    public void resetUnreadNum(String chatId) {
        ConversationDbHelper.getInstance().clearUnreadMsgNumber(chatId);
    }

    /**
     * The unread count shown on the chat tab: the sum over all conversations.
     */
    public int getRedPoint() {
        return ConversationDbHelper.getInstance().getAllUnreadNum();
    }

    /**
     * Pins (with the current time as pin time) or unpins a conversation. False when there is no
     * such conversation or the store refuses.
     */
    public synchronized boolean setConversationTop(ConversationEntity conversationEntity, boolean isTop) {
        if (conversationEntity == null) {
            return false;
        }
        ConversationDbHelper conversationDbHelper = ConversationDbHelper.getInstance();
        ConversationEntity entity = conversationDbHelper
                .queryConversationInfoByConversationId(conversationEntity.conversationId);
        if (entity == null) {
            return false;
        }
        entity.isTop = isTop;
        entity.topTime = isTop ? String.valueOf(System.currentTimeMillis()) : String.valueOf(0);
        return conversationDbHelper.setTop(entity);
    }

    public void removeMulitChatTop(ConversationEntity conversationEntity) {
        setConversationTop(conversationEntity, false);
    }

    /**
     * Preview line of a message for the conversation list, with the application's resources.
     */
    public String getContent(String msgContent, String msgType, String senderName, String sender) {
        return setContent(W3mApp.getInstance(), msgContent, msgType, senderName, sender);
    }

    /**
     * Preview line of a message: "name: " for someone else's message when a sender name is given,
     * then the text itself, or a bracketed word for pictures, voice, cards, news and the like.
     */
    public String setContent(Context context, String content, String msgType, String senderName, String sender) {
        String user = Commons.getUserName();
        String prefix = "";
        if (!TextUtils.isEmpty(senderName) && !(user != null && user.equalsIgnoreCase(sender))
                && !"NOTICE".equalsIgnoreCase(msgType)) {
            prefix = senderName + ": ";
        }
        return prefix + describe(context, content, msgType);
    }

    private String describe(Context context, String content, String msgType) {
        if (TextUtils.isEmpty(msgType) || MessageType.TEXT_PLAIN.getValue().equals(msgType)) {
            return content;
        }
        int resId = 0;
        if (MessageType.FILE_IMAGE.getValue().equals(msgType) || MessageType.NEWS_IMAGE.getValue().equals(msgType)) {
            resId = R.string.chat_list_message_image;
        } else if (MessageType.AUDIO_OGG.getValue().equals(msgType)
                || MessageType.NEWS_AUDIO.getValue().equals(msgType)) {
            resId = R.string.chat_list_message_audio;
        } else if (MessageType.NEWS_VIDEO.getValue().equals(msgType)) {
            resId = R.string.chat_list_message_video;
        } else if (MessageType.NEWS_DOCUMENT.getValue().equals(msgType)) {
            resId = R.string.chat_list_message_document;
        } else if (MessageType.VCARD_USER.getValue().equals(msgType)
                || MessageType.VCARD_PUBSUBNODE.getValue().equals(msgType)
                || MessageType.VCARD_HOTLINE.getValue().equals(msgType)) {
            resId = R.string.chat_list_message_card;
        } else if (MessageType.TODO.getValue().equals(msgType)) {
            resId = R.string.todo_apply_chat_list_msg;
        } else if (MessageType.NEWS_RICHTEXT.getValue().equals(msgType) || "pub/news".equals(msgType)
                || "rich/news".equals(msgType) || "instantshare".equals(msgType)) {
            return getContentTypeOfRichText(context, content);
        } else if ("NOTICE".equalsIgnoreCase(msgType)) {
            return readJson(content, "message", content);
        } else if (MessageType.BUSINESS_COMMON.getValue().equals(msgType)) {
            return readJson(content, "title", context.getString(R.string.business_error_content));
        }
        return resId == 0 ? content : context.getString(resId);
    }

    private String getContentTypeOfRichText(Context context, String content) {
        try {
            JSONObject object = new JSONObject(content);
            if (object.has("pubsubInfo")) {
                return context.getString(R.string.chat_list_message_news);
            } else if ("instantshare".equals(object.optString("MsgType"))) {
                return context.getString(R.string.chat_list_message_name_photo);
            }
            return context.getString(R.string.chat_list_message_richnews);
        } catch (JSONException e) {
            return context.getString(R.string.chat_list_message_news);
        }
    }

    private String readJson(String json, String key, String fallback) {
        try {
            String value = new JSONObject(json).optString(key);
            return TextUtils.isEmpty(value) ? fallback : value;
        } catch (JSONException e) {
            return fallback;
        }
    }

    /**
     * Stores one service-number message (an incoming push, an offline item, a command reply or a
     * client notice) in the node's conversation. A CC status push only goes to the screens, a
     * recall rewrites the recalled message, unsupported types are dropped, and an id already stored
     * is not stored twice. The conversation then shows the message and, unless it is open, counts
     * it as unread.
     */
    public void addOneMsg(PubsubMessage message) {
        if (message == null || TextUtils.isEmpty(message.getNodeId()) || TextUtils.isEmpty(message.getContent())) {
            return;
        }
        String nodeId = message.getNodeId();
        String chatType = ChatEntity.ChatType.PUBSUB;
        MsgHandler msgHandler = MsgHandler.getInstance();
        if (msgHandler.isCCStatusMsg(message)) {
            msgHandler.sendCCStatusMsg(message, nodeId, chatType);
            return;
        }
        // This also turns cc_text/cc_image into text/image while a CC session runs.
        if (!msgHandler.isCurrentVersionSurportPubsubType(message)) {
            LogTools.d(TAG, "unsupported service-number message dropped: " + message.getContent());
            return;
        }
        MsgEntity entity = new MsgEntity();
        entity.packetId = message.getId();
        entity.msgContent = message.getContent();
        entity.msgType = readJson(entity.msgContent, "MsgType", "text");
        entity.conversationType = chatType;
        entity.msgReceiver = Commons.getUserName();
        entity.msgSendTime = String.valueOf(message.getSendTime() != null ? message.getSendTime().getTime()
                : XmppUtil.getServerTime());
        if ("recall".equals(entity.msgType)) {
            msgHandler.resolveRecallMsg(entity, nodeId, nodeId);
            return;
        }
        if (!TextUtils.isEmpty(entity.packetId)
                && MsgDbHelper.getInstance().queryMsgByPacketId(entity.packetId) != null) {
            return;
        }
        String chatId = getChatId(nodeId, chatType);
        if (TextUtils.isEmpty(chatId)) {
            return;
        }
        msgHandler.insertMsg(entity, chatId, chatType, nodeId, nodeId);
        updatePubsubConversation(chatId, entity);
        msgHandler.notifyChatListFragment();
    }

    private synchronized void updatePubsubConversation(String chatId, MsgEntity entity) {
        ConversationDbHelper dbHelper = ConversationDbHelper.getInstance();
        ConversationEntity conversation = dbHelper.queryConversationInfoByConversationId(chatId);
        if (conversation == null) {
            return;
        }
        // An older message (offline items may come late) counts as unread but keeps the newer
        // preview.
        if (parseTime(entity.msgSendTime) >= parseTime(conversation.conversationTime)) {
            conversation.conversationContent = MsgHandler.getInstance().resolvePubsubMsg(entity);
            conversation.conversationTime = entity.msgSendTime;
            conversation.packetId = entity.packetId;
        }
        PubsubEntity pubsub = PubsubDBHelper.getInstance().findById(chatId);
        if (pubsub != null) {
            conversation.conversationName = pubsub.getPubsubName();
            conversation.conversationIconUrl = pubsub.iconUrl;
        }
        if (!chatId.equals(W3mApp.getInstance().getCurChatId())) {
            conversation.addUnreadNum(true);
        }
        dbHelper.update(conversation);
    }

    private static long parseTime(String time) {
        try {
            return Long.parseLong(time);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
