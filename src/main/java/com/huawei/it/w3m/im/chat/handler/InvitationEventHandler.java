/*
 * Handles a room invitation event as a chain of stages keyed by integer codes sent to one shared
 * callback. execute hands ROOMINFO_READY to checkRoomInfo. That stage finds which accounts still
 * lack a local contact record. The PERSONINFO_READY stage inserts the notice message and refreshes
 * the chat UI. When no lookup is needed, the callback is called directly with PERSONINFO_READY.
 * Whether the current user is among the invited accounts decides both which accounts are checked
 * and whether the member count is updated.
 */
package com.huawei.it.w3m.im.chat.handler;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.task.BatchUserInfoRequest;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.xmpp.entity.room.RoomEvent;
import com.huawei.w3.mobile.core.utility.Commons;

import java.util.ArrayList;
import java.util.List;

public class InvitationEventHandler extends BaseRoomEventHandler {

    /**
     * Stage codes passed along with mCallBack; the callback's switch routes on them, so the two
     * values must differ.
     */
    private final int ROOMINFO_READY = 8737;

    private final int PERSONINFO_READY = 8738;

    public InvitationEventHandler(W3mApp context, RoomEvent event) {
        super(context,event);
    }
    
    private PubsubEventCallBack mCallBack = new PubsubEventCallBack() {
        public void doCallBack(int source) {
            switch (source) {
            case ROOMINFO_READY:
                requestNeedPersonInfo();
                break;

            case PERSONINFO_READY:
                insertNoticeMsg();
                notifyChatUIChange();
                break;

            default:
                break;
            }
        }
    };
    
    private void requestNeedPersonInfo() {
        ArrayList<String> accountData = prepareData();
        // An empty list means every account is already stored locally, so the final stage runs at
        // once on this thread; otherwise a batch request is built and is sent only when mContext
        // is set.
        if(accountData.isEmpty()) {
            mCallBack.doCallBack(PERSONINFO_READY);
        }else if(mContext != null){
            requestPersonInfo(PERSONINFO_READY, mCallBack, BatchUserInfoRequest.getRequestMsgParams(accountData));
        }
    }

    /**
     * Collects the accounts involved in the event that are not yet in the local contact database.
     */
    private ArrayList<String> prepareData() {
        ArrayList<String> needAccounts = new ArrayList<String>();
        ContactDBHelper dbHelper = ContactDBHelper.getInstance();
        // When the user was invited, only the inviter is checked; otherwise the invited accounts
        // and the inviter are. Example: [a, b] invited by c, with only b stored, yields [a, c].
        if(isInvitateMe()){
            ContactEntity entity = dbHelper.findByAccount(event.getTriggerAccount());
            if(null == entity){
                needAccounts.add(event.getTriggerAccount());
            }
        }else{
            ArrayList<String> all = new ArrayList<String>();
            List<String> alteredUserAccounts = event.getAlteredUserAccounts();
            all.addAll(alteredUserAccounts);
            all.add(event.getTriggerAccount());
            for(String account : all){
                ContactEntity entity = ContactDBHelper.getInstance().findByAccount(account);
                if(null == entity){
                    needAccounts.add(account);
                }
            }
        }
        
        return needAccounts;
    }

    @Override
    public void execute() {

        // Events without invited accounts do nothing; isInvitateMe also iterates that list.
        if(null != event.getAlteredUserAccounts()){
            checkRoomInfo(ROOMINFO_READY, mCallBack);
        }

    }
    
    @Override
    protected boolean isNeedUpdateRoomMemberCount(){
        // The member count is adjusted only when other people were invited.
        return !isInvitateMe();
    }
    
    @Override
    protected boolean isInvitateMe() {
        List<String> alteredUserAccounts = event.getAlteredUserAccounts();
        String currentAccount = Commons.getUserName();
        boolean found = false;
        for(String account : alteredUserAccounts){
            // Case is ignored, so the user's name in a different case still counts as a match.
            if(account.equalsIgnoreCase(currentAccount)){
                found = true;
                break;
            }
        }
        return found;
    }

}
