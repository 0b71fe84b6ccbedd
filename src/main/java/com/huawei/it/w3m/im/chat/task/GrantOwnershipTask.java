/*
 * Asks the server to make a user owner of a chat room and reports the outcome to the callback with
 * the room jid as argument. No local room data is changed here.
 */
package com.huawei.it.w3m.im.chat.task;

import android.content.Context;

import com.huawei.it.w3m.im.commom.IW3SRequestCallBack;
import com.huawei.it.w3m.im.xmpp.action.XmppRoomChatAction;
import com.huawei.it.w3m.im.xmpp.core.exception.XmppException;
import com.huawei.w3.mobile.core.utility.LogTools;

public class GrantOwnershipTask extends ChatAsyncTask {

    private String roomJid; 
    private String userJid;
    
    public GrantOwnershipTask(Context context, IW3SRequestCallBack requestCallBack, String roomJid, String userJid) {
        super(context, requestCallBack);
        setBindDialog(true);
        this.roomJid = roomJid;
        this.userJid = userJid;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Any XmppException is logged and turned into a false result.
            XmppRoomChatAction.getInstance().grantOwnership(roomJid, userJid);
            return true;
        } catch (XmppException e) {
            LogTools.e("GrantOwnershipTask", e.getFriendlyErrorCode());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Passes roomJid to the callback from getRequestCallBack so the caller knows which room
        // the result concerns.
        IW3SRequestCallBack callback = getRequestCallBack();
        if (callback != null) {
            if (result) {
                callback.onSuccess(roomJid);
            } else {
                callback.onFailed(roomJid);
            }
        }
    }
}
