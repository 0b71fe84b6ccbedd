/*
 * Destroys a chat room on the server and then clears its local data. It deletes the room row by
 * jid and updates the conversation's messages by chatId through the message handler. When the
 * conversation is stored, it also removes the conversation's top entry.
 */
package com.huawei.it.w3m.im.chat.task;

import android.content.Context;

import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.handler.ConversationHandler;
import com.huawei.it.w3m.im.chat.handler.MsgHandler;
import com.huawei.it.w3m.im.commom.IW3SRequestCallBack;
import com.huawei.it.w3m.im.xmpp.action.XmppRoomChatAction;
import com.huawei.it.w3m.im.xmpp.core.exception.XmppException;
import com.huawei.w3.mobile.core.utility.LogTools;

/**
 * jid是房间，chatid是聊天单元
 */
public class DisbandTask extends ChatAsyncTask {

    private String jid;

    private String chatId;

    public DisbandTask(Context context, String jid, String chatId,
            IW3SRequestCallBack requestCallBack) {
        super(context, requestCallBack);
        setBindDialog(true);
        this.jid = jid;
        this.chatId = chatId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // If destruction throws, the task returns false and none of the local cleanup runs.
            XmppRoomChatAction.getInstance().destroyRoom(jid);
            ConversationHandler conversationHandler = ConversationHandler.getInstance();
            RoomDbHelper.getInstance().deleteByRoomId(jid);
            // Looked up before the messages are updated; a missing conversation only skips the
            // top-entry removal.
            ConversationEntity tempChatVO = ConversationDbHelper.getInstance().queryConversationInfoByConversationId(chatId);
            MsgHandler.getInstance().updateDeleteAllMsg(chatId);
            if (tempChatVO != null) {
                conversationHandler.removeMulitChatTop(tempChatVO);
            }
            return true;
        } catch (XmppException e) {
            LogTools.e("DisbandTask XmppException ==> " + e.getFriendlyErrorCode());
            return false;
        }
    }
}
