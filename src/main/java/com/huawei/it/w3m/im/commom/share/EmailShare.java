/*
 * Shares content by email through an HTTP service. doShare turns the destination list into a
 * receiver JSON object, and buildEmailPackage wraps it with the message type, data and sender
 * taken from the ShareEntity. sendEmail then posts the package asynchronously and reports the
 * outcome with a toast. The receiver is encoded by chat type: receiveType "1" with a w3account
 * array for single chats, or "2" with a roomId and serviceName "conference" for group chats.
 * validate requires emailMsgType and emailMsgData, and needShowDialog returns false.
 */
package com.huawei.it.w3m.im.commom.share;

import android.text.TextUtils;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.commom.entity.ShareEntity;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.w3.mobile.core.exception.MPBusinessException;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MPUtils;
import com.huawei.w3.osgi.framework.LogUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailShare extends BasicShareProcesser
{
    public static final String EMAIL_MSGTYPE_DEFAULT = "1";
    
    public static final String EMAIL_MSGTYPE_ENTERPRISE_NEWS = "2";
    
    public static final String EMAIL_MSGTYPE_INSTANT_SHARE = "3";
    
    @Override
    protected void doShare(ShareEntity data, List<String> accounts, String chatType, String additionWord)
    {
        // 组装分享数据
        String receiveType = null;
        JSONObject jsonReceiver = new JSONObject();
        if (ChatEntity.ChatType.SINGLE.equals(chatType))
        {
            receiveType = "1";
            JSONArray accountArray = new JSONArray();
            // Null or empty IDs are dropped, so ["a", "", "b"] becomes ["a","b"]; if every ID is
            // empty, an empty array is still sent.
            for (String id : accounts)
            {
                if (!TextUtils.isEmpty(id))
                {
                    accountArray.put(id);
                }
            }
            
            try
            {
                // A JSONException is only printed, and the package is then sent without the
                // w3account field.
                jsonReceiver.put("w3account", accountArray);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else if (ChatEntity.ChatType.MULTI.equals(chatType))
        {
            receiveType = "2";
            try
            {
                // Only the first ID is used for a group; further entries are ignored. The
                // base-class entry points always pass at least one element here.
                String id = accounts.get(0);
                if (id != null)
                {
                    jsonReceiver.put("roomId", id);
                }
                // serviceName is added even when the room ID is null, in which case the receiver
                // holds only this field.
                jsonReceiver.put("serviceName", "conference");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // For any other chat type nothing is sent and no toast is shown.
            return;
        }
        
        String json = buildEmailPackage(data.emailMsgType, data.emailMsgData, receiveType, jsonReceiver, data.emailFrom);
        
        sendEmail(json);
    }
    
    /**
     * 真正发送邮件方法
     * 
     * @param json
     */
    private void sendEmail(String json)
    {
        final SendEmailRequest req = new SendEmailRequest(json);
        // The request is asynchronous. The "sending" toast below is shown at once, and the success
        // or failure toast appears later from these callbacks.
        MPHttpManager.asyncRequest(req, new Callback()
        {
            public void onResponse(MPHttpResult result)
            {
                // Success requires a non-empty body that parses as JSON and has "result" equal to
                // "1". For example, {"result":"1"} shows share_complete, while {"result":"0"}, a
                // parse error or an empty body all fall through to the failure toast.
                if (result != null && !TextUtils.isEmpty(result.getResult()))
                {
                    JSONObject jsonResult = null;
                    try
                    {
                        jsonResult = new JSONObject(result.getResult());
                    }
                    catch (JSONException e)
                    {
                        LogTools.e("[sendEmail]", e);
                    }
                    
                    if (jsonResult != null)
                    {
                        String json = jsonResult.optString("result");
                        if ("1".equals(json))
                        {
                            Utils.toast(R.string.share_complete);
                            return;
                        }
                    }
                }
                Utils.toast(R.string.pubsub_comment_fail);
            }
            
            public void onFailure(Request<?> request, MPHttpException error)
            {
                // Transport errors show the same failure message as a rejection by the server.
                Utils.toast(R.string.pubsub_comment_fail);
            }
        });
        
        // 发送中
        Utils.toast(R.string.pubsub_comment_sending);
        
    }
    
    /**
     * 构造邮件包基本json
     * 
     * @param msgType
     * @param emailMsgData
     * @param receiveType
     * @param jsonReceiver
     * @param from
     * @return
     */
    private String buildEmailPackage(String msgType, String emailMsgData, String receiveType, JSONObject jsonReceiver,
            String from)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("msgType", msgType);
            json.put("msgData", emailMsgData);
            json.put("receiveType", receiveType);
            // The receiver is embedded as a string, not a nested object, so the server gets for
            // example "receiver":"{\"roomId\":\"r1\",\"serviceName\":\"conference\"}".
            json.put("receiver", jsonReceiver.toString());
            json.put("from", from);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // If a put fails, the fields stored before the failure are still returned.
        return json.toString();
    }
    
    @Override
    public boolean needShowDialog()
    {
        return false;
    }
    
    @Override
    public boolean validate(ShareEntity data)
    {
        boolean result = true;
        // emailFrom is not checked, so a package may go out without a usable sender.
        if (data == null || TextUtils.isEmpty(data.emailMsgType) || TextUtils.isEmpty(data.emailMsgData))
        {
            LogUtils.w(TAG, "邮件分类的 emailMsgType 或 emailMsgData 不能为空");
            result = false;
        }
        
        return result;
    }
    
    private class SendEmailRequest extends Request<String>
    {
        public SendEmailRequest(Object params)
        {
            // No URL is given to the superclass; it is set on the next line instead.
            super(0, null, params);
            // The URL is rebuilt for each request from the current MPUtils.getProxy() value plus a
            // fixed servlet path.
            setRequestUrl(getRequestUrl());
            setRequestContentTypeJson();
            
        }
        
        @Override
        public String parseRequestResult(MPHttpResult httpResult) throws MPBusinessException
        {
            // Returns the raw body text; onResponse parses it itself from result.getResult().
            return httpResult.getResult();
        }
        
        public String getRequestUrl()
        {
            return MPUtils.getProxy()
                    + "/m/Service/MEAPRESTServlet?service=mcontact&servlet/MsgShareServlet";
        }
    }
}
