/*
 * Builds call-center (CC) traffic for XMPP pub-sub and sends it off the main thread. The static
 * builders put together XmppCommand and PubsubMessage objects, attaching JSON app info (language,
 * version, accessCode, vdnId and, for commands, callId). sendIQCommand and sendCCMessage pass
 * these to AsyncTasks that call XmppPubSubAction and report the outcome through callbacks. Other
 * static helpers rewrite a stored message's JSON sendState and notify observers, turn incoming
 * pub-sub JSON into messages dated by CreateTime, and add client-side notices to the conversation.
 * Sending needs a CCHandler instance because the tasks are inner classes; the builders are static.
 */
package com.huawei.it.w3m.im.subscription.cc;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.handler.ConversationHandler;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.State;
import com.huawei.it.w3m.im.contact.observe.MsgObservable;
import com.huawei.it.w3m.im.contact.observe.MsgObserveControll;
import com.huawei.it.w3m.im.xmpp.action.XmppPubSubAction;
import com.huawei.it.w3m.im.xmpp.entity.XmppCommand;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.PubsubMessage;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.NetworkUtils;
import com.huawei.w3.osgi.HostAppUtils;

import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CC工具类，处理CC相关事务
 * 
 */
public class CCHandler {


    /**
     * A null command is dropped and the callback is never called; otherwise the callback later
     * receives whatever command XmppPubSubAction.sendCommand returned.
     */
    public void sendIQCommand(final XmppCommand command, final IQMessageCallback callback) {
    	
        if (command == null)
            return;
        new SendIQMessageTask(command, callback).execute();
    }
    
    /**
     * 发送CC消息到Server
     * 
     * @param ccMessage
     * @param callback
     */
    public void sendCCMessage(final PubsubMessage ccMessage, final CCMessageCallback callback) {
    	
        if (ccMessage == null)
            return;
        // As with commands, a null message means the callback is never called.
        new SendCCMessageTask(ccMessage, callback).execute();
    }
    
    /**
     * 设置消息状态，用于显示重发等
     * */
    public static void setMsgSendState(MsgEntity msg, State.SendState msgState) {
        // msgContent must parse as a JSON object; if it does not, the exception is swallowed and
        // neither msgSendState nor the database changes. Observers get an UPDATE_MSG notification
        // only when the update by packet id reports success.
        if (msg != null) {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(msg.msgContent);

                msg.msgSendState = msgState.toString();
                jsonObj.put("sendState", msg.msgSendState);
                msg.msgContent = jsonObj.toString();
                boolean flag = MsgDbHelper.getInstance().updateMsgByPacketId(msg);
                if (flag) {
                    msg.handlerMsgType = MsgObservable.HandlerMsgType.UPDATE_MSG;
                    MsgObserveControll.getInstance().notifyChange(msg);
                }
            } catch (JSONException e) {
            }

        }
    }

    /**
     * Tries a JSON object first, then a JSON array, so "[1,2]" fails the first parse and returns
     * true from the second, while "abc" fails both and returns false. A NullPointerException
     * during parsing also yields false.
     */
    public static boolean isJsonContent(String string) {
        boolean ret = false;
        try {
            new JSONObject(string);
            ret = true;
        } catch (JSONException e1) {
            try {
                new JSONArray(string);
                ret = true;
            } catch (JSONException e2) {
                return false;
            }
        } catch (NullPointerException e) {
            return false;
        }
        return ret;
    }

    /**
     * CC命令封装
     * 
     * @param code: 指令编号
     * @param nodeId
     * @param content
     * @param accessCode
     * @param vdnId
     * @param callId
     * @param isManual
     * @return
     */
    public static XmppCommand buildXmppCommand(String code, String nodeId, String content,
            String accessCode, String vdnId, String callId, boolean isManual) {
        // The same string is stored as both text and content, and the content type is fixed to
        // "text".
        XmppCommand command = new XmppCommand();
        command.setCode(code);
        command.setContentType("text");
        command.setIsManual(isManual);
        command.setNodeId(nodeId);
        command.setText(content);
        command.setContent(content);
        

        // A JSON failure here only logs, and the command is still returned without codeParam. In
        // org.json, putting a null value removes the key, so a null accessCode or vdnId is simply
        // absent.
        try {
            // 增加指令参数（包含服务和参数选项）
            JSONObject codeParamItem = new JSONObject();

            codeParamItem.put("accessCode", accessCode);
            codeParamItem.put("vdnId", vdnId);
            
            if(!TextUtils.isEmpty(callId)) {
                codeParamItem.put("callId", callId);
            }
            command.setCodeParam(codeParamItem.toString());
        } catch (JSONException e) {
            LogTools.d("cc", "buildXmppCommand : a exception occured when add cctype to command ");
        }

        // appInfo repeats the access fields from codeParam and adds the client language and
        // version name.
        try {
            // 增加应用扩展信息（客户端语种、版本号）
            JSONObject appInfoItem = new JSONObject();
            appInfoItem.put("appLanguage", Commons.getLanguage());
            appInfoItem.put("appVersion", Commons.getVersionName());
            appInfoItem.put("accessCode", accessCode);
            appInfoItem.put("vdnId", vdnId);
            if(!TextUtils.isEmpty(callId)) {
                appInfoItem.put("callId", callId);
            }
            command.setAppInfo(appInfoItem.toString());
        } catch (JSONException e) {
            LogTools.d("cc", "buildXmppCommand : a exception occured when add appInfo to command ");
        }
        return command;
    }

    /**
     * CC消息封装
     * 
     * @param nodeId
     * @param content
     * @return
     */
    public static PubsubMessage buildPubsubCCMessage(String nodeId, String content,
            String accessCode, String vdnId, String callId, boolean isCCMode) {
        // The sender is the current user name, and the type is always plain text.
        PubsubMessage ccMessage = new PubsubMessage();
        ccMessage.setSender(Commons.getUserName());
        ccMessage.setType(MessageType.TEXT_PLAIN);
        ccMessage.setCallCenterMode(isCCMode);

        ccMessage.setNodeId(nodeId);
        ccMessage.setContent(content);
        // 设置ID为随机UUID的高位
        ccMessage.setId("" + UUID.randomUUID().getMostSignificantBits());

        try {
            // 增加应用扩展信息（客户端语种、版本号）
            JSONObject appInfoItem = new JSONObject();
            appInfoItem.put("appLanguage", Commons.getLanguage());
            appInfoItem.put("appVersion", Commons.getVersionName());
            appInfoItem.put("accessCode", accessCode);
            appInfoItem.put("vdnId", vdnId);
            ccMessage.setAppInfo(appInfoItem.toString());
        } catch (JSONException e) {
            LogTools.d("cc", "buildPubsubCCMessage : a exception occured when add appInfo to message ");
        }
        return ccMessage;
    }

    /**
     * Xmpp message 封装
     * @param xmppContent
     * @param nodeId
     * @return 封装失败时返回 null
     */
    public static PubsubMessage buildXmppMessage(String xmppContent, String nodeId) {
        // Returns null for empty input, or for a JSON object whose Content is missing or empty.
        // Input that is not JSON at all is still wrapped with its raw content, and its send time
        // falls back to now.
        PubsubMessage message = null;
        if (!TextUtils.isEmpty(xmppContent)) {
            try {
                JSONObject obj = new JSONObject(xmppContent);
                String content = obj.optString("Content");
                if (TextUtils.isEmpty(content)) {
                    return message;
                }
            } catch (JSONException e) {
            }

            message = new PubsubMessage();
            message.setChatType(ChatEntity.ChatType.PUBSUB);
            message.setNodeId(nodeId);
            message.setContent(xmppContent);
            // For {"Content":"hi","CreateTime":"1000"} the send time becomes new Date(1000), i.e.
            // 1000 ms after the epoch.
            long createTime = getCreateTime(xmppContent);
            message.setSendTime(new Date(createTime));
        }

        return message;
    }

    /**
     * 从消息内容中读取CreateTime，读取不到时返回当前时间
     * @return
     */
    private static long getCreateTime(String jsonContent) {
        try {
            JSONObject obj = new JSONObject(jsonContent);
            // optString turns a numeric CreateTime into a string, so both "1000" and 1000 are read
            // as milliseconds. A non-numeric value is not caught here and leaves as a
            // NumberFormatException.
            String temp = obj.optString("CreateTime");
            if (!TextUtils.isEmpty(temp)) {
                return Long.valueOf(temp);
            }
        } catch (JSONException e) {
        }
        return System.currentTimeMillis();
    }

    public static Toast createToast(int textRes) {
        String text = W3mApp.getInstance().getString(textRes);
        // The text is resolved from W3mApp's resources, but the toast is made with the host
        // application's context.
        return Toast.makeText(HostAppUtils.getHostApplicationContext(W3mApp.getInstance()), text, Toast.LENGTH_SHORT);
    }

    /**
     * 客户端生成的提示
     * */
    public static void createNotice(String nodeId, int id) {
        // Builds the same JSON shape that buildXmppMessage and getCreateTime read: CreateTime as
        // millisecond string, Content and MsgType. The message is marked non-manual and added to
        // the local conversation only; nothing is sent to the server.
        String notice;
        // Only the language code "zh" gets the Chinese prefix; every other language gets
        // "Notice:".
        if ("zh".equalsIgnoreCase(Commons.getLanguage())) {
            notice = "提示:";
        } else {
            notice = "Notice:";
        }
        String content = W3mApp.getInstance().getResources().getString(id);
        Date date = new Date();

        JSONObject json = new JSONObject();
        try {
            json.put("CreateTime", "" + date.getTime());
            json.put("Content", notice + content);
            json.put("MsgType", "text");
        } catch (JSONException e) {
            // If building the JSON fails, no notice is added.
            return;
        }

        PubsubMessage msg = new PubsubMessage();
        msg.setNodeId(nodeId);
        msg.setIsManual(false);
        msg.setSendTime(date);
        msg.setChatType(ChatEntity.ChatType.PUBSUB);
        msg.setContent(json.toString());

        ConversationHandler.getInstance().addOneMsg(msg);
    } 
	
    /**
     * 异步发送CC消息
     * 
     */
    private class SendCCMessageTask extends AsyncTask<Void, Void, Boolean> {

        private final PubsubMessage ccMessage;

        private final CCMessageCallback callback;

        SendCCMessageTask(PubsubMessage ccMessage, CCMessageCallback callback) {
            this.ccMessage = ccMessage;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The result is true only when connectivity is available, the message is non-null and
            // sendMessage returns without throwing. Any exception is logged and reported as
            // failure.
            boolean sended = false;

            try {
                if (NetworkUtils.isConnectivityAvailable()) {
                    if (ccMessage != null) {
                        LogTools.d("cc", "SendCCMessageTask   content = "
                                + ccMessage.getContent() + "  nodeId = " + ccMessage.getNodeId());
                        XmppPubSubAction.getInstance().sendMessage(ccMessage);
                        sended = true;
                    }
                }
            } catch (Exception e) {
                LogTools.d("cc", e.toString());
            }

            return sended;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the UI thread, so callbacks may touch views.
            if (callback != null) {
                if (result) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        }
    }

    /**
     * 异步发送CC Iq消息
     * 
     */
    private class SendIQMessageTask extends AsyncTask<Void, Void, Boolean> {

        private final XmppCommand command;

        /**
         * Written in doInBackground and read in onPostExecute. It stays null when offline or when
         * sendCommand throws, so onFailure can receive null.
         */
        private XmppCommand feedback;

        private final IQMessageCallback callback;

        SendIQMessageTask(XmppCommand command, IQMessageCallback callback) {
            this.command = command;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean sended = false;

            try {
                if (NetworkUtils.isConnectivityAvailable()) {
                    if (command != null) {
                        LogTools.d("cc", "SendCCMessageTask   code=" + command.getCode()
                                + " nodeId=" + command.getNodeId() + " content="
                                + command.getContent() + " codeParam=" + command.getCodeParam()
                                + " manual=" + command.getIsManual() + " appInfo="
                                + command.getAppInfo());
                        // sended is set only after sendCommand returns, so a thrown exception
                        // leaves it false.
                        feedback = XmppPubSubAction.getInstance().sendCommand(command);
                        sended = true;
                    }
                }
            } catch (Exception e) {
                LogTools.d("cc", e.toString());
            }

            return sended;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (callback != null) {
                if (result) {
                    callback.onSuccess(feedback);
                } else {
                    callback.onFailure(feedback);
                }
            }
        }
    }

    /**
     * Callback for sendCCMessage; exactly one of the two methods runs per executed task.
     */
    public interface CCMessageCallback {

        void onFailure();

        void onSuccess();
    }
    
    /**
     * Callback for sendIQCommand; both methods receive the server's reply command, which may be
     * null.
     */
    public interface IQMessageCallback {

        void onFailure(XmppCommand feedback);

        void onSuccess(XmppCommand feedback);
    }
}
