/*
 * Builds the URL that fetches recent group-chat logs after a given time and turns the response
 * into RoomMessage objects. Parsing walks each room in "items" and checks every message id against
 * the local message and conversation tables. Messages that pass those checks and do not have an
 * UNKNOWN type are kept. The URL asks for 15 messages, and the last message of a full 15-entry
 * list is flagged as a break point.
 */
package com.huawei.it.w3m.im.commom.task;

import android.text.TextUtils;

import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.SharedPreferencesUtils;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.RoomMessage;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.http.tool.JsonObjectRequest;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MPUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestLatelyChatMsgRequest extends JsonObjectRequest<ArrayList<RoomMessage>> {

    private final String TAG = RequestLatelyChatMsgRequest.class.getSimpleName();

    public RequestLatelyChatMsgRequest(String requestUrl, Object tag) {
        // The request is sent with method code 1, and the full URL comes from getRequestUrl.
        super(1, requestUrl, tag);
    }

    public static String getRequestUrl(String exitTime) {

        StringBuffer mBuffer = new StringBuffer(MPUtils.getProxy());
        mBuffer.append("/m/Service/MEAPRESTServlet?service=mchat_service&rest/mucchat/latelychatlogs");
        mBuffer.append("?serviceNames=conference");
        // exitTime is appended as given, without URL encoding.
        mBuffer.append("&logTime=" + exitTime);
        mBuffer.append("&isAfter=true");
        mBuffer.append("&needCount=15");
        return mBuffer.toString();
    }

    @Override
    public ArrayList<RoomMessage> parseJsonObjectRequestResult(JSONObject jsonObjcet) throws JSONException {
        // A null or empty response gives null rather than an empty list.
        ArrayList<RoomMessage> messages = null;
        LogTools.p(TAG, "拉取群聊消息："+jsonObjcet);
        if (jsonObjcet != null && jsonObjcet.length() > 0) {
            messages = parserLatelyMsgs(jsonObjcet);

        }
        return messages;
    }

    private ArrayList<RoomMessage> parserLatelyMsgs(JSONObject jsonObject) {

        // Read once per parse. While this preference is empty, messages already stored with an
        // existing conversation are skipped.
        String minMsgSendTime = SharedPreferencesUtils.getInstance().getString("min_msg_send_time");
        JSONArray items = jsonObject.optJSONArray("items");
        ArrayList<RoomMessage> list = null;
        // A missing or empty "items" array returns null.
        if (items != null && items.length() > 0) {
            list = new ArrayList<RoomMessage>(items.length());
            for (int i = 0; i < items.length(); i++) {
                try {
                    JSONObject jObject = items.getJSONObject(i);

                    // The room's name becomes the room id of each of its messages, and
                    // chatLogCount is copied onto each message as a string.
                    String name = jObject.optString("name");
                    JSONArray chatLogs = jObject.optJSONArray("chatLogs");
                    long chatLogCount = jObject.optLong("chatLogCount");
                    if (chatLogs != null && chatLogs.length() > 0) {
                        for (int j = 0; j < chatLogs.length(); j++) {
                            JSONObject chatMsg = chatLogs.getJSONObject(j);
                            String messageId = chatMsg.optString("messageId");
                             // Both database lookups run once per message on the parsing thread.
                             MsgEntity msgEntity = MsgDbHelper.getInstance().queryMsgByPacketId(messageId);
                            ConversationEntity entity = null;
                            if (msgEntity != null) {
                                entity = ConversationDbHelper.getInstance().queryConversationInfoByConversationId(msgEntity.conversationId);
                            }

                            // A message is skipped only when it is stored, its conversation exists
                            // and min_msg_send_time is empty; once the preference has a value,
                            // stored messages are parsed again.
                            if (entity != null && TextUtils.isEmpty(minMsgSendTime)) {
                                continue; //若数据库中有此条消息,则跳过
                            } else {
                                long sendTime = chatMsg.optLong("sendTime");
                                String content = chatMsg.optString("content");
                                String senderName = chatMsg.optString("senderName");
                                String senderId = chatMsg.optString("senderId");
                                String contentType = chatMsg.optString("contentType");
                                MessageType type = null;
                                // An empty contentType leaves type null, which passes the UNKNOWN
                                // check below, so the message is added with a null type.
                                if (!TextUtils.isEmpty(contentType)) {
                                    type = MessageType.getByValue(contentType);
                                }

                                if (!MessageType.UNKNOWN.equals(type)) {
                                    RoomMessage mRoomMessage = new RoomMessage();
                                    mRoomMessage.setChatLogCount(String.valueOf(chatLogCount));
                                    mRoomMessage.setSender(senderId);
                                    mRoomMessage.setSenderNameEn(senderName);
                                    mRoomMessage.setRoomId(name);
                                    mRoomMessage.setId(messageId);
                                    mRoomMessage.setSendTime(new Date(sendTime));
                                    mRoomMessage.setType(type);
                                    // Set only when the room returned exactly 15 logs and this is
                                    // index 14. For example, 15 logs flag the last one and 10 logs
                                    // flag none.
                                    if (chatLogs.length() == 15 && j == 14) {  //打断点
                                        mRoomMessage.setBreakPoint("1");
                                    } else {
                                        mRoomMessage.setBreakPoint("0");
                                    }
                                    //消息内容解码
                                    mRoomMessage.setContent(XmppUtil.decodeMessage(content, mRoomMessage.getType()));
                                    list.add(mRoomMessage);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error in one room is logged and parsing moves to the next room;
                    // messages already added from that room stay in the list.
                    LogTools.e(TAG, e);
                }
            }
        }
        return list;
    }
}
