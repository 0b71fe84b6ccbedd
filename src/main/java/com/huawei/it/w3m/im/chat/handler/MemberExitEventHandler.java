/*
 * Handles a member leaving a room. When the leaver is not the current user, checkRoomInfo starts
 * with ROOMINFO_READY. That stage checks the leaver's person info, and the PERSONINFO_READY stage
 * inserts the notice and deletes the leaver from the room members. Only the first altered account
 * is treated as the leaver.
 */
package com.huawei.it.w3m.im.chat.handler;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.xmpp.entity.room.RoomEvent;
import com.huawei.w3.mobile.core.utility.Commons;

public class MemberExitEventHandler extends BaseRoomEventHandler {

    private final int ROOMINFO_READY = 12833;

    private final int PERSONINFO_READY = 12834;

    public MemberExitEventHandler(W3mApp context, RoomEvent event) {
        super(context,event);
    }
    
    private PubsubEventCallBack mCallBack = new PubsubEventCallBack() {
        public void doCallBack(int source) {
            switch (source) {
            case ROOMINFO_READY:
                checkPersonInfo(PERSONINFO_READY, mCallBack, event.getAlteredUserAccounts().get(0));
                break;

            case PERSONINFO_READY:
                insertNoticeMsg();
                deleteRoomMember(event.getAlteredUserAccounts().get(0));
                break;

            default:
                break;
            }
        }
    };

    @Override
    public void execute() {

        if(!event.getAlteredUserAccounts().get(0).equalsIgnoreCase(Commons.getUserName())){
            checkRoomInfo(ROOMINFO_READY, mCallBack);
        }

    }

}
