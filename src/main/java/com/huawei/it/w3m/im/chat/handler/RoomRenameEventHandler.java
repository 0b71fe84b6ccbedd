/*
 * Handles a room-rename event in two asynchronous stages: execute asks the base handler to check
 * the room info, the shared callback then checks the person info of the account that triggered the
 * event, and only after both report ready does doAfterRename run. Renames to a default room name
 * are ignored; otherwise the local room and conversation names are updated off the main thread,
 * then a notice is inserted and the chat UI refreshed.
 */
package com.huawei.it.w3m.im.chat.handler;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.xmpp.entity.room.RoomEvent;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;

public class RoomRenameEventHandler extends BaseRoomEventHandler {

    private final int ROOMINFO_READY = 4385;
    private final int PERSONINFO_READY = 4386;
    /**
     * Drives the two-step chain by its code: room info ready leads to the person check, person
     * info ready leads to the rename work.
     */
    private PubsubEventCallBack mCallBack = new PubsubEventCallBack() {

        @Override
        public void doCallBack(int what) {
            switch (what) {
                case ROOMINFO_READY:
                    checkPersonInfo(PERSONINFO_READY, mCallBack, event.getTriggerAccount());
                    break;
                case PERSONINFO_READY:
                    doAfterRename();
                    break;
            }
        }
    };


    public RoomRenameEventHandler(W3mApp mContext, RoomEvent event) {
        super(mContext, event);
    }

    private void doAfterRename() {
        // A default name ends the work here, so no notice message or UI refresh happens either.
        if (!XmppUtil.isDefaultRoomName(event.getRoomId(), event.getRoomName())) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Offline events skip the database update but still get a notice message and a
                    // UI refresh.
                    if (!event.isOffline()) {

                        // 更新会话中roomName
                        RoomDbHelper dbHelper = RoomDbHelper.getInstance();
                        RoomEntity entity = dbHelper.queryRoomInfoByRoomId(event.getRoomId());
                        // A room not stored locally leaves both the room and the conversation
                        // names unchanged.
                        if (entity != null) {
                            entity.roomName = event.getRoomName();
                            dbHelper.updateRoomName(entity);
                            ConversationDbHelper.getInstance().updateConversationName(entity.roomName, entity.roomId);
                        }

                    }
                    insertNoticeMsg();

                    notifyChatUIChange();
                }
            }).start();

        }
    }

    @Override
    public void execute() {
        checkRoomInfo(ROOMINFO_READY, mCallBack);
    }

}
