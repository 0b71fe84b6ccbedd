/*
 * An async task that relays a menu click to a public-account node as an XMPP command and reports
 * the outcome. doInBackground reads the "param" string from configContent and sends it as an
 * #hx_clickMenu command for mNodeId through XmppPubSubAction. It keeps the command that comes back
 * in the shared xmppCommand field. onPostExecute then gives that command to the callback on
 * success, or a localized server-unavailable string on failure.
 */
package com.huawei.it.w3m.im.subscription.task;

import android.content.Context;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.IW3SRequestCallBack;
import com.huawei.it.w3m.im.commom.task.W3SBaseAsyncTask;
import com.huawei.it.w3m.im.xmpp.action.XmppPubSubAction;
import com.huawei.it.w3m.im.xmpp.entity.XmppCommand;
import com.huawei.w3.mobile.core.utility.LogTools;

import org.json.JSONObject;

/**
 * 点击公众号菜单，获取推送消息
 */
public class ClickMenuGetPushMessageTask extends W3SBaseAsyncTask<Void, Void, Boolean> {

    private final String TAG = ClickMenuGetPushMessageTask.class.getSimpleName();

    private JSONObject configContent;
    private Context mContext;
    private IW3SRequestCallBack requestCallBack;
    private XmppCommand xmppCommand;
    private String mNodeId;

    public ClickMenuGetPushMessageTask(Context context, JSONObject configContent, IW3SRequestCallBack requestCallBack, String nodeId) {
        super(context);
        this.mContext = context;
        this.configContent = configContent;
        this.requestCallBack = requestCallBack;
        this.mNodeId = nodeId;
        // Built up front so doInBackground can fill it; sendCommand's return value later replaces
        // it.
        xmppCommand = new XmppCommand();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean isSend = false;
        try {
            // A missing "param" key throws JSONException, which the catch below logs, so nothing
            // is sent and the task reports failure.
            String paramsStr = configContent.getString("param");
            xmppCommand.setCode("#hx_clickMenu");
            xmppCommand.setNodeId(mNodeId);
            xmppCommand.setText(paramsStr);
            // The returned command overwrites the field, so onPostExecute passes on the returned
            // object, not the one built here. A null return leaves isSend false.
            xmppCommand = XmppPubSubAction.getInstance().sendCommand(xmppCommand);
            if (xmppCommand != null) {
                isSend = true;
            }
        } catch (Exception e) {
            LogTools.e(TAG, e.getMessage(), e);
        }
        return isSend;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Without a callback the result is dropped, and nothing else observes it.
        if (requestCallBack != null) {
            if (result) {
                requestCallBack.onSuccess(xmppCommand);
            } else {
                requestCallBack.onFailed(mContext.getResources().getString(R.string.pub_menu_server_unavisilable));
            }
        }
    }
}
