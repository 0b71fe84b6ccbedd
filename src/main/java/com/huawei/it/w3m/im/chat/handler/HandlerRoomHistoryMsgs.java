/*
 * Fetches one page of roamed room history over HTTP, starting from a given timestamp, and parses
 * the reply on a worker thread. The messages are stored through RoomOfflineMsgManager, and the
 * result is reported to the caller's Handler as WHAT_NOTIFY_UI_CHANGE with a success or failure
 * state in arg1. execute must run first, because it sets the room template and Handler that every
 * later step reads. When more pages remain, the last message of the page is marked as a break
 * point ("1") and later break points in the database are cleared. When no pages remain, all of the
 * room's break points are cleared.
 */
package com.huawei.it.w3m.im.chat.handler;

import android.os.Handler;
import android.text.TextUtils;

import com.huawei.it.w3m.im.chat.task.RequestRoomHistoryRequest;
import com.huawei.it.w3m.im.chat.ui.ChatMsgActivity;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.RoomMessage;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理群漫游消息
 */
public class HandlerRoomHistoryMsgs {
    /**
     * The message "what" sent to the UI Handler; arg1 holds
     * ChatMsgActivity.REQUEST_HISTORY_MSG_SUCCEED or REQUEST_HISTORY_MSG_FAILED.
     */
    public static final int WHAT_NOTIFY_UI_CHANGE = 10002;

    private final String TAG = HandlerRoomHistoryMsgs.class.getSimpleName();

    /**
     * Reused across pages and cleared before each page is parsed, so only the current page is
     * saved.
     */
    private List<RoomMessage> mRoomMessages = new ArrayList<RoomMessage>(15);

    private ChatMsgActivity mContext;

    private Handler mHandler;

    /**
     * A template that is overwritten field by field for each item and then cloned, so the list
     * entries do not share it.
     */
    private RoomMessage roomMsg;

    /**
     * Recomputed for every page: true means the server reported more messages than fit in this
     * page.
     */
    private boolean hasNextBreakPoint;

    private String messageId;

    private String sender;

    private String nickName;

    private long logTime;

    private MessageType type;

    private String body;

    public HandlerRoomHistoryMsgs(ChatMsgActivity context) {
        mContext = context;
    }

    /**
     * 发起http请求
     * 
     * @param lastRequestTime
     *            最后一条分页时间
     */
    private void executeRequestRoomHistory(String lastRequestTime) {

        // The time is prefixed with "00" unless it already starts with it; "1500" becomes
        // "001500". An empty time sends nothing and notifies nothing.
        StringBuffer mBuffer = new StringBuffer();
        // 两次非空处理
        if (!TextUtils.isEmpty(lastRequestTime)) {
            if (!lastRequestTime.startsWith("00")) {
                mBuffer.append("00");
            }
            mBuffer.append(lastRequestTime);
            String roomName = roomMsg.getRoomId();
            String requestUrl = RequestRoomHistoryRequest.getRequestUrl(roomName, mBuffer.toString());
            RequestRoomHistoryRequest roomHistoryRequest = new RequestRoomHistoryRequest(requestUrl,
                new HashMap<String, String>());
            MPHttpManager.asyncRequest(roomHistoryRequest, new Callback() {
                @Override
                public void onResponse(MPHttpResult result) {
                    // A null result produces no UI notification.
                    if (result != null) {
                        String resultData = result.getResult();
                        startParserResult(resultData);
                    }
                }

                @Override
                public void onFailure(Request<?> request, MPHttpException error) {
                    notifyUiChange(ChatMsgActivity.REQUEST_HISTORY_MSG_FAILED);
                }
            });
        }
    }

    private void startParserResult(final String result) {
        // The reply is parsed on a new thread rather than in the HTTP callback. An empty reply is
        // reported as a failure.
        if (!TextUtils.isEmpty(result)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // An empty JSON object ends silently, without any UI notification.
                        if (jsonObject != null && jsonObject.length() != 0) {
                            parserResultData(jsonObject);
                        }
                    } catch (JSONException e) {
                        notifyUiChange(ChatMsgActivity.REQUEST_HISTORY_MSG_FAILED);
                        LogTools.e(TAG, e);
                    }
                }
            }).start();
        } else {
            notifyUiChange(ChatMsgActivity.REQUEST_HISTORY_MSG_FAILED);
        }
    }

    /**
     * 解析http请求返回的数据
     * 
     * @param jsonObject
     *            http请求返回的原始数据
     */
    private void parserResultData(JSONObject jsonObject) {

        int pageSize = jsonObject.optInt("pageSize");
        int totalCount = jsonObject.optInt("totalCount");
        // 判断消息队列数
        int pageNum = jsonObject.optInt("pageNum");
        // Paging stops when the total is 0 or equals pageNum, and that case is reported to the UI
        // as a failure.
        if (totalCount == 0 || totalCount == pageNum) {
            hasNextBreakPoint = false;
            notifyUiChange(ChatMsgActivity.REQUEST_HISTORY_MSG_FAILED);
            return;
        }

        // 判断是否需要请求下一条分页
        if (pageSize < totalCount) {
            hasNextBreakPoint = true;
        } else {
            hasNextBreakPoint = false;
        }

        JSONArray historyItems = jsonObject.optJSONArray("items");

        parserResultHistoryItems(historyItems);

    }

    /**
     * 解析请求返回数据中的聊天消息队列
     * 
     * @param historyItems
     *            消息队列原始数据
     */
    private void parserResultHistoryItems(JSONArray historyItems) {
        if (historyItems != null && historyItems.length() != 0) {
            JSONObject jsonObject = null;
            int length = historyItems.length();
            // Cleared before filling, so only the current page is saved.
            mRoomMessages.clear();
            for (int i = 0; i < length; i++) {
                try {
                    jsonObject = historyItems.getJSONObject(i);

                    messageId = jsonObject.optString("messageId");
                    sender = jsonObject.optString("sender");
                    nickName = jsonObject.optString("nickName");
                    logTime = jsonObject.optLong("logTime");

                    String contentType = jsonObject.optString("contentType");
                    if (!TextUtils.isEmpty(contentType)) {
                        type = MessageType.getByValue(contentType);
                    }

                    // 过滤未知类型的消息
                    if (!MessageType.UNKNOWN.equals(type)) {
                        body = jsonObject.optString("body");
                        if (!TextUtils.isEmpty(body)) {
                            // The body is decoded according to its message type before storage.
                            body = XmppUtil.decodeMessage(body, type);
                        }
                        LogTools.i(TAG, "网络数据 messageId = " + messageId + " body = " + body + " logTime = " + logTime);

                        roomMsg.setId(messageId);
                        roomMsg.setSender(sender);
                        roomMsg.setSenderNameEn(nickName);
                        roomMsg.setContent(body);
                        roomMsg.setType(type);
                        roomMsg.setSendTime(new Date(logTime));
                        // Every item starts as "0". The clone keeps each list entry independent of
                        // the shared template.
                        roomMsg.setBreakPoint("0");
                        RoomMessage newRoomMsg = roomMsg.clone();
                        // Only the last item of a page that has more pages becomes a break point,
                        // and its send time in milliseconds is the bound for clearing newer break
                        // points of this room.
                        if (i == (length - 1) && hasNextBreakPoint) {
                            newRoomMsg.setBreakPoint("1");
                            deleteBreakPoint(String.valueOf(newRoomMsg.getSendTime().getTime()),
                                String.valueOf(newRoomMsg.getRoomId()));
                        }
                        mRoomMessages.add(newRoomMsg);
                    }
                } catch (JSONException e) {
                    // A failure on one item reports failure but the loop continues, so the
                    // remaining items are still saved and a success notice follows as well.
                    notifyUiChange(ChatMsgActivity.REQUEST_HISTORY_MSG_FAILED);
                    LogTools.e(TAG, e);
                } catch (CloneNotSupportedException e) {
                    notifyUiChange(ChatMsgActivity.REQUEST_HISTORY_MSG_FAILED);
                    LogTools.e(TAG, e);
                }
            }
            saveMsg2DB();
            if (!hasNextBreakPoint) {
                // With no further page the whole history is local, so every break point in the
                // room is cleared.
                deleteAllBreakPointByChatId(String.valueOf(roomMsg.getRoomId()));
            }
            notifyUiChange(ChatMsgActivity.REQUEST_HISTORY_MSG_SUCCEED);
        } else {
            // A missing or empty items array counts as the end of history.
            hasNextBreakPoint = false;
            notifyUiChange(ChatMsgActivity.REQUEST_HISTORY_MSG_FAILED);
        }
    }

    /**
     * 从数据库中删除断点 以防出现多个断点
     * 
     * @param sendTime
     *            消息发送时间 即断点出现消息的时间
     * @param conversationId
     *            消息所在群 标识
     */
    private void deleteBreakPoint(String sendTime, String conversationId) {
        MsgDbHelper dbHelper = MsgDbHelper.getInstance();
        StringBuilder sb = new StringBuilder();
        sb.append("t_conversation_id").append(" = ? and ");
        sb.append("break_point").append(" = ? and ");
        sb.append("msg_send_time").append(" > ?");
        // Only break points newer than the given send time are reset to 0, which leaves at most
        // the new one as the room's marker.
        List<MsgEntity> msgEntities = dbHelper.findAll(sb.toString(), new String[] { conversationId, "1", sendTime });
        if (msgEntities != null && msgEntities.size() > 0) {
            for (MsgEntity msgEntity : msgEntities) {
                msgEntity.breakPoint = 0;
                dbHelper.updateMsgByPacketId(msgEntity);
            }
        }
    }

    private void deleteAllBreakPointByChatId(String conversationId) {
        MsgDbHelper dbHelper = MsgDbHelper.getInstance();
        StringBuilder sb = new StringBuilder();
        sb.append("t_conversation_id").append(" = ? and ");
        sb.append("break_point").append(" = ?");
        // Resets every break point of the conversation, whatever its time.
        List<MsgEntity> msgEntities = dbHelper.findAll(sb.toString(), new String[] { conversationId, "1" });
        if (msgEntities != null && !msgEntities.isEmpty()) {
            for (MsgEntity msgEntity : msgEntities) {
                msgEntity.breakPoint = 0;
                dbHelper.updateMsgByPacketId(msgEntity);
            }
        }

    }

    /**
     * 批量保存http请求返回数据中聊天消息队列
     */
    private void saveMsg2DB() {
        if (mRoomMessages != null && mRoomMessages.size() > 0) {
            // The whole page is inserted in a single bulk call.
            RoomOfflineMsgManager.getInstance().bulkInsertOfflineMsg(mRoomMessages);
        }
    }

    /**
     * 通知UI刷新界面
     * 
     * @param requestState
     *            是否http请求成功 是否包含消息队列
     */
    private void notifyUiChange(int requestState) {
        if (mHandler != null) {
            // A missing Handler drops the state silently; arg2 is unused and set to -1.
            mHandler.obtainMessage(WHAT_NOTIFY_UI_CHANGE, requestState, -1).sendToTarget();
        }

    }

    /**
     * 处理群漫游消息入口方法 包括http请求 解析数据 保存数据库 通知UI处理
     * 
     * @param roomMsg
     *            当前群聊天对象
     * @param mHandler
     *            和ui交互Handler
     * @param lastRequestTime
     *            最后一条消息时间 以此为起点调取下一页面数据
     */
    public void execute(RoomMessage roomMsg, Handler mHandler, String lastRequestTime) {
        // Nothing is requested or reported unless the room message, the Handler and a non-empty
        // time are all present.
        if (roomMsg != null && mHandler != null && !TextUtils.isEmpty(lastRequestTime)) {
            MsgDbHelper.getInstance();
            this.roomMsg = roomMsg;
            this.mHandler = mHandler;
            executeRequestRoomHistory(lastRequestTime);
        }

    }
}
