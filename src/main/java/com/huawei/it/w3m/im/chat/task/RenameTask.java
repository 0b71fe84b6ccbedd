/*
 * Renames a chat room on the server, then updates the local copy. It updates the room's name and
 * its full spelling from Sort, and the name of the conversation whose id is the room id. The
 * server call comes first, so a failure leaves local data unchanged.
 */
package com.huawei.it.w3m.im.chat.task;

import android.content.Context;

import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.commom.IW3SRequestCallBack;
import com.huawei.it.w3m.im.commom.util.Sort;
import com.huawei.it.w3m.im.xmpp.action.XmppRoomChatAction;
import com.huawei.it.w3m.im.xmpp.core.exception.XmppException;
import com.huawei.w3.mobile.core.utility.LogTools;

public class RenameTask extends ChatAsyncTask {

    private String jid;

    private String newName;

    public RenameTask(Context context, String jid, String newName,
            IW3SRequestCallBack requestCallBack) {
        super(context, requestCallBack);
        setBindDialog(true);
        this.jid = jid;
        this.newName = newName;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            RoomDbHelper dbHelper = RoomDbHelper.getInstance();
            ConversationDbHelper chatDbHelper = ConversationDbHelper.getInstance();
            XmppRoomChatAction.getInstance().renameRoom(jid, newName);
            // If the room is not stored locally there is no local name to update.
            RoomEntity chatGroupVO = dbHelper.queryRoomInfoByRoomId(jid);
            if (chatGroupVO == null) {
                return true;
            }
            chatGroupVO.roomName = newName;
            // The spelling is recomputed from the new name rather than kept from the old one;
            // updateSpelling receives the entity holding both.
            chatGroupVO.rootAllSpelling = Sort.getInstance().getAllSpelling(chatGroupVO.roomName);
            dbHelper.updateSpelling(chatGroupVO);

            // The conversation is keyed by the room's roomId; a missing conversation is skipped
            // and the result is still true.
            ConversationEntity tempChatVO = chatDbHelper.queryConversationInfoByConversationId(chatGroupVO.roomId);
            if (tempChatVO != null) {
                tempChatVO.conversationName = newName;
                chatDbHelper.updateConversationName(tempChatVO);
            }
            return true;
        } catch (XmppException e) {
            LogTools.e("RenameTask XmppException ==> " + e.getFriendlyErrorCode());
            return false;
        }
    }
}
