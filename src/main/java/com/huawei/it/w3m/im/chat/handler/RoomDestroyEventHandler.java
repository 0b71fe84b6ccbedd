/*
 * Handles a room dissolved by someone other than the current user, and only when the room is
 * stored locally. A background thread marks the room dismissed and updates the conversation name
 * from the room record. It then refreshes the chat UI, inserts the notice and removes the room
 * from the top chats.
 */
package com.huawei.it.w3m.im.chat.handler;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.xmpp.entity.room.RoomEvent;
import com.huawei.w3.mobile.core.utility.Commons;

public class RoomDestroyEventHandler extends BaseRoomEventHandler {

    public RoomDestroyEventHandler(W3mApp context, RoomEvent event) {
        super(context,event);
    }

    @Override
    public void execute() {
        if(!event.getTriggerAccount().equalsIgnoreCase(Commons.getUserName())){
            // This check runs on the calling thread; the room is read again inside the new thread,
            // which checks for null a second time.
            if(RoomDbHelper.getInstance().queryRoomInfoByRoomId(event.getRoomId()) != null){
                doRoomDissmiss();
            }
        }
        
    }
    
    private void doRoomDissmiss() {
        new Thread(new Runnable() {

            public void run() {
                // Background priority keeps this database work from competing with the UI thread.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                RoomDbHelper roomDbHelper = RoomDbHelper.getInstance();
                RoomEntity roomEntity = roomDbHelper.queryRoomInfoByRoomId(event.getRoomId());
                if(roomEntity != null){
                    roomEntity.isDismiss = true;
                    roomDbHelper.updateDismiss(roomEntity);
                    ConversationDbHelper.getInstance().updateConversationName(roomEntity.roomName,roomEntity.roomId);
                }
                notifyChatUIChange();
                insertNoticeMsg();
                removeTopChat(roomEntity);
            }
        }).start();
    }

}
