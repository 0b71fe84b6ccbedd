/*
 * Handles removal of members from a room in stages: room info, then person info for the first
 * altered account, then doAfterMemberRemove. If the current user is among the removed accounts,
 * the room is marked kicked and dropped from the top chats. Otherwise the first removed account is
 * deleted from the members. Unlike the exit handler, execute runs the chain even when the current
 * user is affected.
 */
package com.huawei.it.w3m.im.chat.handler;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.xmpp.entity.room.RoomEvent;
import com.huawei.w3.mobile.core.utility.Commons;

import java.util.List;

public class MemberRemoveEventHandler extends BaseRoomEventHandler {

    private final int ROOMINFO_READY = 20769;

    private final int PERSONINFO_READY = 20770;

    public MemberRemoveEventHandler(W3mApp context, RoomEvent event) {
        super(context, event);
    }

    private PubsubEventCallBack mCallBack = new PubsubEventCallBack() {
        public void doCallBack(int source) {
            switch (source) {

            case ROOMINFO_READY:
                checkPersonInfo(PERSONINFO_READY, mCallBack, event.getAlteredUserAccounts().get(0));
                break;

            case PERSONINFO_READY:
                doAfterMemberRemove();
                break;

            default:
                break;
            }
        }

    };

    @Override
    public void execute() {
        checkRoomInfo(ROOMINFO_READY, mCallBack);
    }
    
    private void doAfterMemberRemove() {
        insertNoticeMsg();
        if(isTickMe()){
            // Offline events skip marking the room kicked, but the notice and top-chat removal
            // still happen.
            if(!event.isOffline()){
                doTickMe();
            }
            RoomEntity entity = RoomDbHelper.getInstance().queryRoomInfoByRoomId(event.getRoomId());
            removeTopChat(entity);
        }else{
            deleteRoomMember(event.getAlteredUserAccounts().get(0));
        }
    }
    
    @Override
    protected boolean isNeedUpdateRoomMemberCount(){
        return !isTickMe();
    }
    
    private void doTickMe(){
        // The lookup and the kicked-flag write run on a new thread, so the UI refresh follows that
        // write and may come after doAfterMemberRemove has returned.
        new Thread(new Runnable() {
            public void run() {
                RoomDbHelper dbHelper = RoomDbHelper.getInstance();
                RoomEntity roomEntity = dbHelper.queryRoomInfoByRoomId(event.getRoomId());
                roomEntity.isKiched = true;
                dbHelper.updateKiched(roomEntity);
                notifyChatUIChange();
            }
        }).start();
    }

    private boolean isTickMe() {
        String currentAccount = Commons.getUserName();
        List<String> alteredUserAccounts = event.getAlteredUserAccounts();
        boolean found = false;
        for(String account : alteredUserAccounts){
            if(account.equalsIgnoreCase(currentAccount)){
                found = true;
                break;
            }
        }
        return found;
    }

}
