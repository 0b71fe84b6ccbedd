/*
 * Handles an owner change in a room. When someone other than the current user triggered it, room
 * info is checked first, then person info for the first altered account, and finally a notice
 * message is inserted.
 */
package com.huawei.it.w3m.im.chat.handler;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.xmpp.entity.room.RoomEvent;
import com.huawei.w3.mobile.core.utility.Commons;

public class OnwerAlterationEventHandler extends BaseRoomEventHandler {
    private final int ROOMINFO_READY = 16929;

    private final int PERSONINFO_READY = 16930;

    public OnwerAlterationEventHandler(W3mApp context, RoomEvent event) {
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
                break;

            default:
                break;
            }
        }
    };

    @Override
    public void execute() {
        // Changes triggered by the current user, compared without case, produce no notice here.
        if(!event.getTriggerAccount().equalsIgnoreCase(Commons.getUserName())){
            checkRoomInfo(ROOMINFO_READY, mCallBack);
        }
    }

}
