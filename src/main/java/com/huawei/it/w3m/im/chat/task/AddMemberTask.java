/*
 * Invites accounts into a chat room on the server, then mirrors the change in the local room
 * record. The member list is stored as JSON. It is parsed, extended with one contact per new
 * account, written back, and the head count is recomputed from members plus owners.
 */
package com.huawei.it.w3m.im.chat.task;

import android.content.Context;

import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.commom.IW3SRequestCallBack;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.xmpp.action.XmppRoomChatAction;
import com.huawei.it.w3m.im.xmpp.core.exception.XmppException;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.List;

/**
 * 拉人进群
 */
public class AddMemberTask extends ChatAsyncTask {

    private String roomId;

    private List<String> accounts;

    public AddMemberTask(Context context, String roomId, List<String> accounts,
            IW3SRequestCallBack requestCallBack) {
        super(context, requestCallBack);
        setBindDialog(true);
        this.roomId = roomId;
        this.accounts = accounts;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        RoomDbHelper dbHelper;
        try {
            // The invitation runs first; if it throws, the method returns false before any local
            // change.
            XmppRoomChatAction.getInstance().inviteUsers(roomId, accounts);
            dbHelper = RoomDbHelper.getInstance();
            RoomEntity roomEntity = dbHelper.queryRoomInfoByRoomId(roomId);
            List<ContactEntity> menbers = JsonUtils.parseJson2List(
                    roomEntity.roomMenbers, ContactEntity.class);
            List<ContactEntity> owerList = JsonUtils.parseJson2List(
                    roomEntity.roomOwners, ContactEntity.class);
            for (String account : accounts) {
                // Known contacts keep their stored details; unknown accounts become empty entities
                // carrying only the account id.
                ContactEntity mContactVO = ContactDBHelper.getInstance().findByAccount(account);
                if (mContactVO == null) {
                    mContactVO = new ContactEntity();
                }
                mContactVO.contactsId = account;
                // Duplicate detection relies on ContactEntity equality, so re-inviting an existing
                // member does not add a second entry.
                if (!menbers.contains(mContactVO)) {
                    menbers.add(mContactVO);
                }
            }
            roomEntity.roomMenbers = JsonUtils.parseObject2Json(menbers);
            // Example: 3 members and 1 owner, inviting 2 new accounts, gives 5 members and a count
            // of 6.
            roomEntity.roomCount = menbers.size() + owerList.size();
            dbHelper.updateOwnersAndMenbers(roomEntity);
            return true;
        } catch (XmppException e) {
            LogTools.e("AddMemberTask XmppException ==> " + e.getFriendlyErrorCode());
            return false;
        }
    }
}
