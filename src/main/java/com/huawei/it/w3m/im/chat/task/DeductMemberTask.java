/*
 * Removes one account from a chat room on the server and then from the local room record. The
 * account is looked for first among the members and, only if absent there, among the owners. The
 * first matching entry is removed, the changed JSON list is written back, and the head count is
 * recomputed before saving.
 */
package com.huawei.it.w3m.im.chat.task;

import android.content.Context;

import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.commom.IW3SRequestCallBack;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.xmpp.action.XmppRoomChatAction;
import com.huawei.it.w3m.im.xmpp.core.exception.XmppException;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.List;

public class DeductMemberTask extends ChatAsyncTask {

    private String account;

    private String roomId;

    public DeductMemberTask(Context context, String roomId, String account,
            IW3SRequestCallBack requestCallBack) {
        super(context, requestCallBack);
        setBindDialog(true);
        this.roomId = roomId;
        this.account = account;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Server removal comes first; an XmppException returns false with the local record
            // unchanged.
            XmppRoomChatAction.getInstance().deleteRoomMenber(roomId,account);
            
            RoomEntity groupVO = RoomDbHelper.getInstance().queryRoomInfoByRoomId(roomId);
            List<ContactEntity> menbers = JsonUtils.parseJson2List(
                    groupVO.roomMenbers, ContactEntity.class);
            int location = getRemoveLocation(menbers);
            List<ContactEntity> owners = JsonUtils.parseJson2List(
                    groupVO.roomOwners, ContactEntity.class);
            // Members take priority, so an account listed as both loses only its member entry.
            if (location != -1) {
                menbers.remove(location);
                groupVO.roomMenbers = JsonUtils.parseObject2Json(menbers);
            } else {
                location = getRemoveLocation(owners);
                if (location != -1) {
                    owners.remove(location);
                    groupVO.roomOwners = JsonUtils.parseObject2Json(owners);
                }
            }
            // Owners are counted too, as in AddMemberTask; a room stored without owners has none.
            groupVO.roomCount = menbers.size() + (owners == null ? 0 : owners.size());
            RoomDbHelper.getInstance().updateOwnersAndMenbers(groupVO);
            return true;
        } catch (XmppException e) {
            LogTools.e("DeductMemberTask XmppException ==> " + e.getFriendlyErrorCode());
            return false;
        }

    }

    /**
     * Linear scan comparing the account with each contactsId; it returns the first matching index
     * or -1. Example: members a, b, c and account b give 1, leaving a, c after removal.
     */
    private int getRemoveLocation( List<ContactEntity> source) {
        int location = -1;
        int size = source.size();
        for (int i = 0; i < size; i++) {
            if (account.equals(source.get(i).contactsId)) {
                location = i;
                break;
            }
        }
        return location;
    }
}
