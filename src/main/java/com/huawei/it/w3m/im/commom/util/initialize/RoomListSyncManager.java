/*
 * Syncs the user's group rooms from the server into the local database on a background thread,
 * then starts the recent-message fetch. execute stores the last-message time and starts
 * requestMsgFromNet, which retries once when the first list is null or empty. The list is then
 * saved: existing rooms are updated and new ones inserted together. Group conversations whose room
 * is no longer listed are marked kicked, with a notice and a local broadcast. The recent-message
 * fetch runs in a finally block after saving, so it starts whenever a response entity arrived,
 * even if saving threw.
 */
package com.huawei.it.w3m.im.commom.util.initialize;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.chat.listener.W3sRoomEventListener;
import com.huawei.it.w3m.im.chat.task.RequestRoomListRequest;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.xmpp.entity.room.RoomEvent;
import com.huawei.it.w3m.im.xmpp.entity.room.RoomEventType;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 房间列表同步<br>
 * 获取群聊信息
 */
public class RoomListSyncManager {
    private final String TAG = "RoomListSyncManager";

    /**
     * 群聊数据库操作帮助类
     */
    private RoomDbHelper mRoomDbHelper;

    /**
     * 群聊请求
     */
    private RequestRoomListRequest roomListRequest;

    /**
     * 最后一条消息的时间
     */
    private String lastMsgSendTime;

    /**
     * 构造函数
     */
    public RoomListSyncManager() {
        mRoomDbHelper = RoomDbHelper.getInstance();
    }

    /**
     * 解析房间数据并存入数据库
     * 
     * @param result 结果
     */
    private void paresRoomListAndSaveInDB(List<RoomEntity> result) {
        try {
            //保存数据
            saveInDB(result);
            //处理本地库中失效的群组
            invalidUselessRoom(result);
        }catch(Exception e){
            LogTools.e(TAG, e);
        } finally {
            // Uses the time set by execute; this runs after save errors too, but not when the
            // request produced no entity, since this method is not reached then.
            RequestLatelyMsgUtils.getInstance(W3mApp.getInstance()).startRequestLatelyMsgHistory(lastMsgSendTime);
        }
    }

    /**
     * 清除本地库中不合法的群组信息
     * 在拉取和数据库同步数据的时候，还需要查询数据库中现有群组ID
     * 如果不在拉到的群组列表中,则判断该群组的状态
     * 如果群组状态为未被踢出，则插入被踢出的动态信息，并且做已踢出标识
     * 
     * @param result 群信息
     */
    private void invalidUselessRoom(List<RoomEntity> result) {
        // Only multi-user conversations are checked against the fetched ids.
        String where = "conversation_type = ?";
        List<ConversationEntity> lists = ConversationDbHelper.getInstance().findAll(where, new String[] { ChatEntity.ChatType.MULTI });
        if (!lists.isEmpty()) {
            ArrayList<String> myRoomIdList = getRoomIds(result);
            for (ConversationEntity conversationEntity : lists) {
                String roomId = conversationEntity.conversationId;
                if (!myRoomIdList.contains(roomId)) {
                    // Rooms already marked are skipped, so each room gets the exit notice once
                    // across syncs. Example: an empty fetched list first deletes every room row,
                    // so every group conversation finds no row and none gets a notice.
                    if (!isRoomInvalid(roomId)) {
                        RoomEvent roomEvent = getRoomEvent(roomId);
                        setRoomInvalid(roomId);
                        W3sRoomEventListener.insertNoticeMsg(JsonUtils.parseObject2Json(roomEvent), roomId);
                        Intent intent = new Intent("com.huawei.roomInfo.change");
                        intent.putExtra("RoomId", roomId);
                        // 把广播发出去
                        LocalBroadcastManager.getInstance(W3mApp.getInstance()).sendBroadcast(intent);
                    }
                }
            }
        }
    }

    /**
     * 从群信息中获取ID
     * 
     * @param result 群信息
     * @return id结果
     */
    private ArrayList<String> getRoomIds(List<RoomEntity> result) {
        ArrayList<String> myRoomJidList = new ArrayList<>();
        for (RoomEntity roomVo : result) {
            myRoomJidList.add(roomVo.roomId);
        }
        return myRoomJidList;
    }

    /**
     * 查询群组是否已解散或被踢出
     * 
     * @param roomId 群id
     * @return 群组是否失效
     */
    private boolean isRoomInvalid(String roomId) {
        // A group conversation without a room row has no row to mark, so it counts as handled.
        RoomEntity entity = mRoomDbHelper.queryRoomInfoByRoomId(roomId);
        // A room that is neither dismissed nor kicked is still valid; only such rooms go on to get
        // marked.
        return entity == null || entity.isDismiss || entity.isKiched;
    }

    /**
     * 设置群组失效
     * 
     * @param roomId 群id
     */
    private void setRoomInvalid(String roomId) {
        // Reached only for a room whose row exists, as checked by isRoomInvalid just before.
        RoomEntity entity = mRoomDbHelper.queryRoomInfoByRoomId(roomId);
        entity.isKiched = true;
        mRoomDbHelper.updateKiched(entity);
    }

    /**
     * 构建退出群组的事件
     * 
     * @param roomId 群id
     * @return 群事件
     */
    private RoomEvent getRoomEvent(String roomId) {
        RoomEvent roomEvent = new RoomEvent();
        roomEvent.setRoomId(roomId);
        roomEvent.setSendTime(new Date());
        roomEvent.setType(RoomEventType.MEMBER_EXIT);
        roomEvent.setMessage(W3mApp.getInstance().getResources().getString(R.string.me_exit_room_notice));
        return roomEvent;
    }

    /**
     * 存入数据库
     * 
     * @param result 群信息
     */
    private void saveInDB(List<RoomEntity> result) {
        if (result.isEmpty()) {
        	// An empty list deletes every stored room row.
        	mRoomDbHelper.deleteAll();
        } 
        else {
            bulkInsert(result);
        }
    }

    public void bulkInsert(List<RoomEntity> list) {
        ArrayList<RoomEntity> roomEntities = new ArrayList<>();
        for (RoomEntity roomEntity : list) {
            // An existing row keeps its stored members and owners, which replace the fetched
            // entity's before the update; rooms without a row are collected and saved in one
            // saveAll call.
            RoomEntity querySimple = mRoomDbHelper.queryRoomInfoByLanguage(roomEntity.roomId);
            //更新会话
		    ConversationEntity conversationEntity = ConversationDbHelper.getInstance().queryConversationInfoByConversationId(roomEntity.roomId);
			// Conversation names follow the fetched room name whether or not a room row exists.
			if (conversationEntity != null) {
				conversationEntity.conversationName = roomEntity.roomName;
				ConversationDbHelper.getInstance().updateConversationName(conversationEntity);
			}
            if (querySimple != null) {
                roomEntity.roomMenbers = querySimple.roomMenbers;
                roomEntity.roomOwners = querySimple.roomOwners;
                mRoomDbHelper.updateByLanguage(roomEntity);

            } else {
                roomEntities.add(roomEntity);
            }
        }
        if (!roomEntities.isEmpty()) {
            mRoomDbHelper.saveAll(roomEntities);
        }
    }

    /**
     * 请求群信息的接口
     * 
     * @param lastMsgSendTime 消息时间
     */
    public void execute(String lastMsgSendTime) {
        // Stored before the thread starts; the save step's finally block reads it.
        this.lastMsgSendTime = lastMsgSendTime;
        LogTools.p(TAG, "[execute] 开始同步群信息 ");
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestMsgFromNet(1);
            }
        }).start();
    }

    /**
     * 从网络请求
     * 
     * @param retryCount 第几次请求
     */
    private void requestMsgFromNet(final int retryCount) {
        // Cancels a previous use of the shared request before reusing it; on the first call the
        // field is still null.
        MPHttpManager.cancel(roomListRequest);
        if (roomListRequest == null) {
            roomListRequest = new RequestRoomListRequest();
        }
        MPHttpResult mPHttpResult = MPHttpManager.syncRequest(roomListRequest);
        if (null != mPHttpResult && null != mPHttpResult.getEntity()) {
                List<RoomEntity> roomEntities = Utils.convertObjectListByClass((List<?>)mPHttpResult.getEntity(),
                        RoomEntity.class);
                // Only the first attempt retries, once; the second attempt's list, even empty or
                // null, goes to the save step, where a null list throws inside its try and is
                // logged.
                if ((roomEntities == null || roomEntities.isEmpty()) && retryCount == 1) {
                    requestMsgFromNet(2);
                } else {
                    paresRoomListAndSaveInDB(roomEntities);
                }
        }
    }
}
