/*
 * Leaves a chat room on the server, then deletes the local room row, its messages and its
 * conversation. The same jid serves as room id and conversation id here, unlike in DisbandTask.
 */
package com.huawei.it.w3m.im.chat.task;

import android.content.Context;

import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.commom.IW3SRequestCallBack;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.xmpp.action.XmppRoomChatAction;
import com.huawei.it.w3m.im.xmpp.core.exception.XmppException;
import com.huawei.w3.mobile.core.utility.LogTools;

public class ExitTask extends ChatAsyncTask {

    private String jid;

    public ExitTask(Context context, String jid, IW3SRequestCallBack requestCallBack) {
        super(context, requestCallBack);
        setBindDialog(true);
        this.jid = jid;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // On XmppException the task returns false before touching local data.
            XmppRoomChatAction.getInstance().exitRoom(jid);
            RoomDbHelper dbHelper = RoomDbHelper.getInstance();
            RoomEntity entity = dbHelper.queryRoomInfoByRoomId(jid);
            if (entity != null) {
                RoomDbHelper.getInstance().deleteByRoomId(jid);// 如果是自己退群，删除群
            }
            // Messages and conversation are deleted whether or not a room row was found.
            MsgDbHelper.getInstance().deleteMsgsByConversationId(jid);
            ConversationDbHelper.getInstance().deleteByConversationId(jid);
            return true;
        } catch (XmppException e) {
            LogTools.e("ExitTask XmppException ==> " + e.getFriendlyErrorCode());
            return false;
        }
    }

}
