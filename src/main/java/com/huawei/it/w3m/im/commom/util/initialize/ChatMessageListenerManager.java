/*
 * Two kinds of traffic enter here: events, which go to the three W3s listeners, and messages,
 * which the three final listener fields handle. initChatMessageListenerManager creates the event
 * listeners and registers all six with XmppListenerManager. doDestroyChatMessageListenerManager
 * removes the same six instances, so it relies on init having set the event listener fields first.
 * One-to-one packets split by type: EVENT_COMMON goes to receiveCommonEvent and every other type
 * to receiveSingleMessage. Each listener catches and logs any exception, so none propagates back
 * into the XMPP callback.
 */
package com.huawei.it.w3m.im.commom.util.initialize;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.db.MyDynamicDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.chat.handler.ConversationHandler;
import com.huawei.it.w3m.im.chat.handler.MsgHandler;
import com.huawei.it.w3m.im.chat.handler.RoomOfflineMsgManager;
import com.huawei.it.w3m.im.chat.listener.W3sRoomEventListener;
import com.huawei.it.w3m.im.chat.listener.W3sUserPresenceListener;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.subscription.common.PubSubUtil;
import com.huawei.it.w3m.im.subscription.db.PubsubRecommendDbHelper;
import com.huawei.it.w3m.im.subscription.entity.PubsubRecommendEntity;
import com.huawei.it.w3m.im.xmpp.common.XmppConfig;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.PubsubMessage;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.RoomMessage;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.XmppMessage;
import com.huawei.it.w3m.im.xmpp.listener.PubsubMessageListener;
import com.huawei.it.w3m.im.xmpp.listener.RoomMessageListener;
import com.huawei.it.w3m.im.xmpp.listener.UserMessageListener;
import com.huawei.it.w3m.im.xmpp.listener.XmppListenerManager;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Connects the app to what the XMPP layer receives: registers the room-event, presence and
 * service-number-event listeners, and the listeners of one-to-one, group and service-number
 * messages, which store each message as a MsgEntity, show it to the open chat, and update its
 * conversation and the tab red point. Everything is unregistered again on destroy.
 */
public class ChatMessageListenerManager {
    private static final String TAG = "ChatMessageListenerManager";

    /**
     * Conversation that collects the recommended service numbers pushed as common events.
     */
    private static final String RECOMMEND_CHAT_ID = ChatEntity.ChatType.PUBSUB_RECOMMEND;

    /**
     * The application object; it supplies string resources and getCurChatId, the chat on screen,
     * which is never given unread counts.
     */
    private final W3mApp mContext;

    /**
     * These are created in init rather than in the constructor and are kept so destroy removes the
     * very instances that were registered.
     */
    private W3sRoomEventListener roomEventListener;

    private W3sUserPresenceListener userPresenceListener;

    private W3sPubsubEventListener pubsubEventListener;

    private final UserMessageListener userMessageListener = new UserMessageListener() {
        @Override
        public void onMessage(XmppMessage message) {
            try {
                // Common events are routed before any isUsable check, so they need no sender or
                // known type to be handled.
                if (message.getType() == MessageType.EVENT_COMMON) {
                    receiveCommonEvent(message);
                } else {
                    receiveSingleMessage(message);
                }
            } catch (Exception e) {
                LogTools.e(TAG, e);
            }
        }
    };

    private final RoomMessageListener roomMessageListener = new RoomMessageListener() {
        @Override
        public void onMessage(RoomMessage message) {
            try {
                receiveRoomMessage(message);
            } catch (Exception e) {
                LogTools.e(TAG, e);
            }
        }
    };

    /**
     * Service-number messages get no duplicate or usability check here; they are handed unchanged
     * to ConversationHandler.addOneMsg.
     */
    private final PubsubMessageListener pubsubMessageListener = new PubsubMessageListener() {
        @Override
        public void onMessage(PubsubMessage message) {
            try {
                ConversationHandler.getInstance().addOneMsg(message);
            } catch (Exception e) {
                LogTools.e(TAG, e);
            }
        }
    };

    public ChatMessageListenerManager(W3mApp context) {
        mContext = context;
    }

    public void initChatMessageListenerManager() {
        XmppListenerManager manager = XmppListenerManager.getInstance();
        roomEventListener = new W3sRoomEventListener(mContext);
        userPresenceListener = new W3sUserPresenceListener(mContext);
        pubsubEventListener = new W3sPubsubEventListener(mContext);
        manager.addRoomEventListener(roomEventListener);
        manager.addUserPresenceListener(userPresenceListener);
        manager.addPubsubEventListener(pubsubEventListener);
        manager.addUserMessageListener(userMessageListener);
        manager.addRoomMessageListener(roomMessageListener);
        manager.addPubsubMessageListener(pubsubMessageListener);
    }

    public void doDestroyChatMessageListenerManager() {
        XmppListenerManager manager = XmppListenerManager.getInstance();
        manager.removeRoomEventListener(roomEventListener);
        manager.removeUserPresenceListener(userPresenceListener);
        manager.removePubsubEventListener(pubsubEventListener);
        manager.removeUserMessageListener(userMessageListener);
        manager.removeRoomMessageListener(roomMessageListener);
        manager.removePubsubMessageListener(pubsubMessageListener);
    }

    /**
     * For example, a packet of type UNKNOWN, with a null type, or with an empty sender is dropped
     * by both message paths.
     */
    private static boolean isUsable(XmppMessage message) {
        return message != null && message.getType() != null && message.getType() != MessageType.UNKNOWN
                && !TextUtils.isEmpty(message.getSender());
    }

    /**
     * A one-to-one message: stored in the chat with the sender (created when new), whose profile
     * is fetched if unknown.
     */
    private void receiveSingleMessage(XmppMessage message) throws org.json.JSONException {
        if (!isUsable(message)) {
            return;
        }
        // A packet id that is already stored means a redelivered message, which is dropped. A
        // message without an id skips this check and is always stored.
        if (!TextUtils.isEmpty(message.getId()) && MsgDbHelper.getInstance().queryMsgByPacketId(message.getId()) != null) {
            return;
        }
        // The sender's JID is reduced to an account, which keys the chat id and the profile check.
        String account = XmppUtil.format2Account(message.getSender());
        MsgEntity msg = new MsgEntity();
        msg.packetId = message.getId();
        msg.conversationType = ChatEntity.ChatType.SINGLE;
        msg.msgReceiver = message.getReceiver();
        // The time is stored as a millisecond string; the server time stands in when the packet
        // carries none.
        msg.msgSendTime = String.valueOf(message.getSendTime() != null ? message.getSendTime().getTime()
                : XmppUtil.getServerTime());
        // The source is blank when it is null or equals the app's own default resource name; any
        // other resource is kept as sent.
        msg.source = XmppConfig.DEFAULT.getResourceName().equals(message.getSource()) || message.getSource() == null
                ? "" : message.getSource();
        // This fills the content type and content of msg from the packet, the same mapping the
        // offline room messages use.
        RoomOfflineMsgManager.getInstance().analysisContentTypeAndContent(message, msg);

        String chatId = ConversationHandler.getInstance().getChatId(account, ChatEntity.ChatType.SINGLE);
        MsgHandler msgHandler = MsgHandler.getInstance();
        msgHandler.checkLoclInfo(account);
        // The conversation is updated and counted unread only after the message row exists, and
        // the list is refreshed last.
        msgHandler.insertMsg(msg, chatId, ChatEntity.ChatType.SINGLE, account, "");
        // Preview, time and packet id of the conversation, then its unread count.
        msgHandler.updateMsg(chatId, msg);
        addUnread(chatId);
        msgHandler.notifyChatListFragment();
    }

    /**
     * A group message: mapped as the offline room messages are, stored and shown, then the room's
     * conversation takes it as last message and counts it as one more unread.
     */
    private void receiveRoomMessage(RoomMessage message) {
        // A group message also needs a room id; without one there is no conversation to store it
        // in.
        if (!isUsable(message) || TextUtils.isEmpty(message.getRoomId())) {
            return;
        }
        if (TextUtils.isEmpty(message.getId())) {
            // A missing id gets a random UUID so later steps have a non-empty id; a generated id
            // is new each time.
            message.setId(UUID.randomUUID().toString());
        }
        if (message.getSendTime() == null) {
            // Defaults for send time and break point are filled in before formatting, so the
            // formatter sees the same fields an offline message would carry.
            message.setSendTime(new Date(XmppUtil.getServerTime()));
        }
        if (TextUtils.isEmpty(message.getBreakPoint())) {
            message.setBreakPoint("0");
        }
        // One live message is one more unread message of the room.
        message.setChatLogCount("1");
        RoomOfflineMsgManager offlineMsgManager = RoomOfflineMsgManager.getInstance();
        // The room is checked before the message is formatted; the returned RoomEntity is then
        // handed to updateSendLastmsg.
        RoomEntity room = offlineMsgManager.checkInfo(message.getRoomId());
        MsgEntity msg = offlineMsgManager.formatRoomMessageToMsg(message);
        // A message that cannot be formatted, or whose packet id is already stored, is dropped
        // before anything is written.
        if (msg == null || MsgDbHelper.getInstance().queryMsgByPacketId(msg.packetId) != null) {
            return;
        }
        MsgHandler.getInstance().receiveNewMsg(msg);
        // The empty list is the argument that updateSendLastmsg takes alongside the single live
        // message.
        offlineMsgManager.updateSendLastmsg(msg.conversationId, message, room, new ArrayList<String>());
        MsgHandler.getInstance().notifyChatListFragment();
    }

    /**
     * A common event: recommended service numbers (kept for the recommendation list and announced
     * in its conversation), or a "dynamic" of the user's apps.
     */
    private void receiveCommonEvent(XmppMessage message) {
        List<PubsubRecommendEntity> recommends = PubSubUtil.getPubsubRecommendEntityByMsgEntity(message);
        // A non-null list marks a recommendation event; the method returns there, so the dynamic
        // check below never sees it.
        if (recommends != null) {
            saveRecommends(recommends, message);
            return;
        }
        com.alibaba.fastjson.JSONObject json = JSON.parseObject(message.getContent());
        // Only a JSON object with both commonEventId and content keys counts as a dynamic; any
        // other common event is ignored.
        if (json != null && json.containsKey("commonEventId") && json.containsKey("content")) {
            MsgHandler.getInstance().handleDynamic(message, json, MyDynamicDbHelper.getInstance());
        }
    }

    private void saveRecommends(List<PubsubRecommendEntity> recommends, XmppMessage message) {
        // This holds the name of the last valid entry. For example, entries [A, null, B] leave
        // lastName as B's name, which becomes the conversation preview.
        String lastName = null;
        for (PubsubRecommendEntity recommend : recommends) {
            if (recommend != null && !TextUtils.isEmpty(recommend.pubsubId)) {
                // a number recommended again replaces its row
                PubsubRecommendEntity stored = PubsubRecommendDbHelper.getInstance().findById(recommend.pubsubId);
                // Reusing the stored row's Id makes saveOrUpdate overwrite that row. For example,
                // pubsubId X stored with Id 7 gives recommend.Id = 7, while an unseen number gets
                // 0.
                recommend.Id = stored == null ? 0 : stored.Id;
                PubsubRecommendDbHelper.getInstance().saveOrUpdate(recommend);
                lastName = recommend.getPubsubName();
            }
        }
        // If no entry had a pubsubId, nothing was saved and the recommendation conversation is
        // left untouched.
        if (lastName == null) {
            return;
        }
        ConversationEntity conversation = ConversationHandler.getInstance().getChat(RECOMMEND_CHAT_ID,
                ChatEntity.ChatType.PUBSUB_RECOMMEND);
        // If getChat returns no conversation, the recommendations stay saved but nothing is
        // announced.
        if (conversation == null) {
            return;
        }
        conversation.conversationName = mContext.getString(R.string.pubsub_new);
        conversation.conversationContent = lastName;
        conversation.conversationTime = String.valueOf(message.getSendTime() != null
                ? message.getSendTime().getTime() : XmppUtil.getServerTime());
        // The unread count grows only when the recommendation conversation is not the one on
        // screen.
        if (!RECOMMEND_CHAT_ID.equals(mContext.getCurChatId())) {
            conversation.addUnreadNum(true);
        }
        // The conversation is written before the chat list is notified, so the refresh reads the
        // new preview, time and count.
        ConversationDbHelper.getInstance().update(conversation);
        MsgHandler.getInstance().notifyChatListFragment();
    }

    /**
     * One more unread message, unless the chat is the one on screen.
     */
    private void addUnread(String chatId) {
        // An empty chat id, or the chat now on screen, gets no unread increment.
        if (TextUtils.isEmpty(chatId) || chatId.equals(mContext.getCurChatId())) {
            return;
        }
        ConversationDbHelper dbHelper = ConversationDbHelper.getInstance();
        // If the conversation row is missing, no unread count is recorded.
        ConversationEntity conversation = dbHelper.queryConversationInfoByConversationId(chatId);
        if (conversation != null) {
            conversation.addUnreadNum(true);
            dbHelper.update(conversation);
        }
    }
}
