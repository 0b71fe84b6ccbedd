package com.huawei.it.w3m.im.chat.handler;

import android.content.Intent;
import android.text.TextUtils;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.chat.task.RequestRoomInfoRequest;
import com.huawei.it.w3m.im.chat.util.RoomNotice;
import com.huawei.it.w3m.im.chat.util.RoomOfflineNoticeUtils;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.Common;
import com.huawei.it.w3m.im.commom.util.FaceConversionUtil;
import com.huawei.it.w3m.im.commom.util.IMNotice;
import com.huawei.it.w3m.im.commom.util.SharedPreferencesUtils;
import com.huawei.it.w3m.im.commom.util.Sort;
import com.huawei.it.w3m.im.commom.util.State;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.observe.MsgObservable;
import com.huawei.it.w3m.im.contact.task.UpdateUserMsgAndJidRequest;
import com.huawei.it.w3m.im.xmpp.common.XmppConfig;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.RoomMessage;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.XmppMessage;
import com.huawei.it.w3m.im.xmpp.entity.room.RoomEvent;
import com.huawei.it.w3m.im.xmpp.listener.RoomEventListener;
import com.huawei.it.w3m.im.xmpp.listener.XmppListenerManager;
import com.huawei.it.w3m.im.xmpp.util.XmppMessageUtil;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.core.encode.MPEncode;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MPUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomOfflineMsgManager {
    private static RoomOfflineMsgManager INSTANCE = new RoomOfflineMsgManager();

    private final String TAG = "RoomOfflineMsgManager";

    private ExecutorService requestContactPool;

    public static RoomOfflineMsgManager getInstance() {
        return INSTANCE;
    }

    private RoomOfflineMsgManager() {
    }

    private ArrayList<String> roomIdList = new ArrayList<String>();

    public static RoomEntity parseRoomEntity(JSONObject jsonObject) {
        RoomEntity roomEntity = new RoomEntity();
        roomEntity.roomCreateTime = String.valueOf(jsonObject.optLong("creationDate"));
        roomEntity.roomDescription = jsonObject.optString("description");
        roomEntity.roomCount = jsonObject.optInt("num");
        roomEntity.isPublicRoom = jsonObject.optInt("publicRoom") == 1;
        roomEntity.roomId = jsonObject.optString("name");
        roomEntity.roomIconUrl = MPUtils.getProxy()
                + "/m/Service/MEAPRESTServlet?service=w3mbm&rest/group/image/conference/" + roomEntity.roomId
                + "/120";
        String naturalName = jsonObject.optString("naturalName");
        roomEntity.roomName = Sort.getInstance().getRoomName(roomEntity.roomId, naturalName);
        roomEntity.rootAllSpelling = Sort.getInstance().getAllSpelling(roomEntity.roomName);
        return roomEntity;
    }

    public RoomEntity checkInfo(String roomId) {
        RoomEntity entity = null;
        RoomEntity roomInfo = RoomDbHelper.getInstance().queryRoomInfoByRoomId(roomId);
        if (roomInfo == null) {
            String roomAccount = XmppUtil.format2Account(roomId);
            RequestRoomInfoRequest request = new RequestRoomInfoRequest(
                    RequestRoomInfoRequest.getRoomInfoUrl(roomAccount), null);
            MPHttpResult result = MPHttpManager.syncRequest(request);
            if (result == null) return entity;
            if (result.getError() != null) {
                LogTools.e(TAG, result.getError());
            } else {
                roomInfo = (RoomEntity) result.getEntity();
                if (roomInfo != null) {
                    roomInfo.roomId = roomId;
                    RoomDbHelper.getInstance().save(roomInfo);
                }
            }
        }
        entity = roomInfo;
        return entity;
    }

    public void analysisContentTypeAndContent(XmppMessage msgMessage, MsgEntity msg) throws JSONException {
        MessageType type = msgMessage.getType();
        String serverContent = msgMessage.getContent();
        XmppUtil.format2Account(msgMessage.getSender());
        String content = serverContent;
        String summary = "";
        String docId = "";
        if (MessageType.FILE_IMAGE == type) {
            docId = XmppMessageUtil.getDocIdFromImageMessageContent(content);
        } else if (MessageType.AUDIO_OGG == type) {
            content = getAudioFile(serverContent);
            msg.msgReadState = State.ReadState.UNREAD.name();
        } else if (MessageType.TEXT_PLAIN == type) {
            summary = parseAnimated(content);
        }
        msg.msgDocId = docId;
        msg.msgContent = content;
        msg.msgSummary = summary;
        if (MessageType.NEWS_RICHTEXT == type) {
            JSONObject json = new JSONObject(content);
            String srcAppName = "";
            String msgType = "";
            if (json.has("src")) {
                srcAppName = json.optJSONObject("src").optString("srcAppName");
                msgType = json.optString("MsgType");
            }
            if ("instantshare".equals(msgType)) {
                msgType = "instantshare";
            } else if (json.has("pubsubInfo") || "news".equals(msgType) || "HX".equals(srcAppName)) {
                msgType = "pub/news";
            } else {
                msgType = "rich/news";
            }
            msg.msgType = msgType;
        } else {
            msg.msgType = type.getValue();
        }
    }

    public MsgEntity formatRoomMessageToMsg(RoomMessage msgMessage) {
        checkSenderInfo(msgMessage);
        MsgEntity msg = new MsgEntity();
        msg.packetId = msgMessage.getId();
        msg.conversationId = ConversationDbHelper.getInstance().getChatId(msgMessage.getRoomId(),
                ChatEntity.ChatType.MULTI);
        msg.msgSender = XmppUtil.format2Account(msgMessage.getSender());
        msg.msgSendTime = String.valueOf(msgMessage.getSendTime().getTime());
        msg.conversationType = ChatEntity.ChatType.MULTI;
        msg.msgSendState = State.SendState.SUCCEED.name();
        msg.source = parseResource(msgMessage.getSource());
        msg.SenderName = Locale.ENGLISH.getLanguage().equals(Commons.getLanguage())
                ? msgMessage.getSenderNameEn() : msgMessage.getSenderNameCn();
        msg.msgReceiver = msgMessage.getRoomId();
        msg.breakPoint = Integer.valueOf(msgMessage.getBreakPoint());
        try {
            analysisContentTypeAndContent(msgMessage, msg);
        } catch (JSONException e) {
            return null;
        }
        msg.handlerMsgType = isMeSend(XmppUtil.format2Account(msgMessage.getSender()))
                ? MsgObservable.HandlerMsgType.SEND_MSG : MsgObservable.HandlerMsgType.RECEIVE_MSG;
        return msg;
    }

    public synchronized void bulkInsertOfflineLastMsg(List<RoomMessage> msgs) {
        if (roomIdList == null) {
            roomIdList = new ArrayList<String>();
        }

        if (msgs != null && !msgs.isEmpty()) {
            Object[] roomMessages = msgs.toArray();
            for (Object object : roomMessages) {
                if (object != null) {
                    RoomMessage msgMessage = (RoomMessage) object;
                    RoomEntity entity = checkInfo(msgMessage.getRoomId());
                    if (msgMessage.getType() == MessageType.EVENT_MUC) {
                        handleOfflineRoomEvent(msgMessage, roomIdList);
                    } else {
                        if (TextUtils.isEmpty(msgMessage.getSender())) {
                            continue;
                        }
                        MsgEntity msg = formatRoomMessageToMsg(msgMessage);
                        if (msg == null) {
                            return;
                        }
                        String sendTime = SharedPreferencesUtils.getInstance().getString("min_msg_send_time");
                        MsgEntity msgEntity = MsgDbHelper.getInstance().queryMsgByPacketId(msg.packetId);
                        if (msgEntity == null) {
                            MsgDbHelper.getInstance().save(msg);
                        } else if (!TextUtils.isEmpty(sendTime) && msgEntity != null) {
                            MsgDbHelper.getInstance().updateMsgByPacketId(msgEntity);
                        }
                        updateSendLastmsg(msg.conversationId, msgMessage, entity, roomIdList);
                    }
                }

            }
        }
        SharedPreferencesUtils.getInstance().putString("min_msg_send_time", "");
        roomIdList = null;
        int num = ConversationHandler.getInstance().getRedPoint();
        Intent intent = new Intent("com.huawei.w3.mobile.core.autotab.hit");
        intent.putExtra("className", "ChatListFragment");
        intent.putExtra("count", num);
        intent.putExtra("visiable", num != 0);
        W3mApp.getInstance().sendBroadcast(intent);
    }

    public synchronized void bulkInsertOfflineMsg(List<RoomMessage> msgs) {
        ArrayList<MsgEntity> arrayList = new ArrayList<MsgEntity>();
        if (msgs == null || msgs.isEmpty()) {
            return;
        }
        Object[] roomMessages = msgs.toArray();
        for (Object object : roomMessages) {
            if (object == null) {
                continue;
            }
            RoomMessage msgMessage = (RoomMessage) object;
            MsgEntity entity = MsgDbHelper.getInstance().queryMsgByPacketId(msgMessage.getId());
            if (entity == null) {
                if (msgMessage.getType() == MessageType.EVENT_MUC) {
                    MsgEntity roomEvent = formatRoomEvent(msgMessage);
                    if (roomEvent != null && !TextUtils.isEmpty(msgMessage.getSender())) {
                        arrayList.add(roomEvent);
                    }
                } else {
                    MsgEntity msg = formatRoomMessageToMsg(msgMessage);
                    if (msg != null && !TextUtils.isEmpty(msgMessage.getSender())) {
                        arrayList.add(msg);
                    }
                }
            }
        }
        if (!arrayList.isEmpty()) {
            MsgDbHelper.getInstance().saveAll(arrayList);
        }
    }

    private MsgEntity formatRoomEvent(RoomMessage msgMessage) {
        MsgEntity entity = null;
        try {
            RoomEvent roomEvent = XmppMessageUtil.parseRoomEvent(msgMessage.getId(), msgMessage.getContent(),
                    msgMessage.getSendTime());
            if (roomEvent == null) {
                return null;
            }
            roomEvent.setOffline(true);
            roomEvent.setMessage(new RoomNotice().getNoticeMessage(roomEvent));
            if (TextUtils.isEmpty(roomEvent.getMessage())) {
                return null;
            }
            JSONObject jsonObject = new JSONObject(JsonUtils.parseObject2Json(roomEvent));
            entity = IMNotice.buildNoticeMsg(jsonObject.toString(), roomEvent.getRoomId(), roomEvent.getRoomId(),
                    ChatEntity.ChatType.MULTI);
            entity.breakPoint = Integer.valueOf(msgMessage.getBreakPoint());
        } catch (Exception e) {
            LogTools.e("handleOfflineRoomEvent", e);
            entity = null;
        }
        return entity;
    }

    private void handleOfflineRoomEvent(RoomMessage msgMessage, ArrayList<String> roomIdList) {
        try {
            RoomEvent roomEvent = XmppMessageUtil.parseRoomEvent(msgMessage.getId(), msgMessage.getContent(),
                    msgMessage.getSendTime());
            if (roomEvent != null) {
                roomEvent.setOffline(true);
                RoomOfflineNoticeUtils.insertOfflineNotice(roomEvent, msgMessage.getBreakPoint(), roomIdList,
                        msgMessage.getChatLogCount());
                XmppListenerManager xmppListenerManager = XmppListenerManager.getInstance();
                for (RoomEventListener roomListener : xmppListenerManager.getRoomEventListeners()) {
                    roomListener.onEvent(roomEvent);
                }
            }
        } catch (Exception e) {
            LogTools.e("handleOfflineRoomEvent", e);
        }
    }

    public static boolean isMeSend(String jid) {
        String userName = Commons.getUserName();
        return userName.equalsIgnoreCase(XmppUtil.format2Account(jid));
    }

    private static String parseResource(String source) {
        if (TextUtils.isEmpty(source)) {
            source = "";
        } else if (XmppConfig.DEFAULT.getResourceName().equals(source)) {
            source = "";
        }
        return source;
    }

    private void checkSenderInfo(RoomMessage msgMessage) {
        final String jid = msgMessage.getSender();
        final String account = XmppUtil.format2Account(jid);
        if (ContactDBHelper.getInstance().findByAccount(account) == null) {
            if (requestContactPool == null || requestContactPool.isShutdown()) {
                requestContactPool = createExecutors();
            }
            requestContactPool.execute(new Runnable() {
                @Override
                public void run() {
                    UpdateUserMsgAndJidRequest msgAndJidManager = new UpdateUserMsgAndJidRequest(W3mApp.getInstance());
                    msgAndJidManager.execute(account);
                }
            });
        }
    }

    private ExecutorService createExecutors() {
        return new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
    }

    public void updateSendLastmsg(String conversationId, RoomMessage msgMessage, RoomEntity roomEntity,
                                  ArrayList<String> roomIdList) {

        MsgEntity msg = MsgDbHelper.getInstance().queryLastMsg(conversationId);
        if (msg != null) {
            ConversationEntity conversationEntity = ConversationDbHelper.getInstance()
                    .queryConversationInfoByConversationId(msg.conversationId);
            if (conversationEntity == null) {
                conversationEntity = new ConversationEntity();
            }
            conversationEntity.conversationId = msg.conversationId;
            if (TextUtils.isEmpty(msg.SenderName) && ChatEntity.ChatType.MULTI.equals(msg.conversationType)) {
                ContactEntity vo = ContactDBHelper.getInstance().findByAccount(msg.msgSender);
                if (vo == null) {
                    UpdateUserMsgAndJidRequest msgAndJidManager = new UpdateUserMsgAndJidRequest(W3mApp.getInstance());
                    vo = msgAndJidManager.execute(msg.msgSender);
                }
                if (vo != null)
                    msg.SenderName = vo.name;
            }
            conversationEntity.conversationContent = ConversationHandler.getInstance().getContent(msg.msgContent,
                    msg.msgType, msg.SenderName, msg.msgSender);
            conversationEntity.conversationTime = msg.msgSendTime;
            conversationEntity.packetId = msg.packetId;
            conversationEntity.conversationType = msg.conversationType;
            if (null != roomEntity) {
                conversationEntity.conversationIconUrl = roomEntity.roomIconUrl;
                conversationEntity.conversationName = roomEntity.roomName;
            }
            String sendTime = SharedPreferencesUtils.getInstance().getString("min_msg_send_time");
            if (roomIdList != null && !roomIdList.contains(msgMessage.getRoomId())) {
                roomIdList.add(msgMessage.getRoomId());
                if (W3mApp.getInstance().getCurChatId().equals(msg.conversationId)) {
                    conversationEntity.addUnreadNum(false);
                } else {
                    if (!TextUtils.isEmpty(msgMessage.getChatLogCount())) {
                        if (!TextUtils.isEmpty(sendTime)) {
                            if (conversationEntity.unreadCount != 0) {
                                conversationEntity.unreadCount = Integer.parseInt(msgMessage.getChatLogCount());
                            }
                        } else {
                            conversationEntity.updateUnreadNum(Integer.parseInt(msgMessage.getChatLogCount()));
                        }
                    }
                }
            }
            receiveNewMsg(conversationEntity, sendTime);
            if (requestContactPool != null && !requestContactPool.isShutdown()) {
                requestContactPool.shutdown();
            }

        }
    }

    public synchronized void receiveNewMsg(ConversationEntity conversationEntity, String minSendTime) {
        ConversationDbHelper dbHelper = ConversationDbHelper.getInstance();
        ConversationEntity entity = dbHelper
                .queryConversationInfoByConversationId(conversationEntity.conversationId);
        if (entity != null) {
            conversationEntity.Id = entity.Id;
            dbHelper.update(conversationEntity);
        } else {
            dbHelper.save(conversationEntity);
        }
    }


    private String getAudioFile(String content) {
        String filename = Common.getVoiceDir() + System.currentTimeMillis() + "." + Common.getFileExt();
        OutputStream out = null;
        try {
            byte[] result = MPEncode.string2Bytes(content);
            out = new FileOutputStream(filename);
            out.write(result);
        } catch (IOException e) {
            LogTools.e(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogTools.e(e);
                }
            }
        }
        return filename;
    }

    private String parseAnimated(String old) {
        String trim = FaceConversionUtil.getInstace().isAnimatedFace(old);
        if (TextUtils.isEmpty(trim)) {
            return old;
        } else {
            return trim;
        }
    }
}
