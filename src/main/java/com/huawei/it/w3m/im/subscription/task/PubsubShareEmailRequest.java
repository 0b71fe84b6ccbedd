/*
 * Builds and sends a request that shares a public account's card by email to single-chat accounts
 * or to a group room. buildParams assembles the JSON body from the account entity, the receivers
 * and the sender's contact record, and that string is handed to the constructor. The constructor
 * targets the proxy URL from getUrl with a JSON content type. parseRequestResult reduces the
 * server reply to a Boolean.
 */
package com.huawei.it.w3m.im.subscription.task;

import android.text.TextUtils;

import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.w3.mobile.core.exception.MPBusinessException;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.request.RequestHeader;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MPUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送邮件请求
 */
public class PubsubShareEmailRequest extends Request<Boolean> {

    /**
     * 日志TAG
     */
    private static final String TAG = PubsubShareEmailRequest.class.getSimpleName();

    /**
     * 构造方法
     *
     * @param params
     */
    public PubsubShareEmailRequest(String params) {
        // The URL is computed by the static getUrl before the object exists, so it follows
        // whatever proxy MPUtils reports at construction time; params is normally the string from
        // buildParams.
        super(0, getUrl(), params);
        RequestHeader rh = new RequestHeader();
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("Content-type", "application/json");
        rh.setProperties(hashMap);
        setHeaders(rh);
    }

    @Override
    public Boolean parseRequestResult(MPHttpResult httpResult) throws MPBusinessException {
        // A null reply string gives false without any JSON parsing.
        String resultString = PubSubRequestUtil.getHttpResult(httpResult);

        Boolean result;
        if (resultString == null) {
            result = false;
        } else {

            try {
                JSONObject jsonObject = new JSONObject(resultString);
                // optString yields an empty string when "result" is absent, so a missing field
                // takes the false path below rather than returning early.
                String value = jsonObject.optString("result");
                if (value == null) {
                    return false;
                }

                // Only "1" counts as success, compared without case; for example
                // {"result":"0","resultMsg":"x"} logs x and returns false.
                if (value.equalsIgnoreCase("1")) {
                    return true;
                }

                String key = "resultMsg";

                if (jsonObject.has(key)) {
                    LogTools.e(TAG, "[PubsubShareEmailRequest server return error]" + jsonObject.getString(key));
                }
            } catch (JSONException e) {
                // A reply that is not a JSON object is only printed here and then falls through to
                // false.
                e.printStackTrace();
            }

            result = false;
        }

        return result;
    }

    /**
     * 
     * @param entity
     * @param receives
     * @param type 1:单聊   2：多聊
     * @return
     */
    public static String buildParams(PubsubEntity entity, List<String> receives, int type) {
        // With null or no receivers there is nothing to send, and the caller gets null instead of
        // a body.
        if (receives == null || receives.size() == 0) {
            return null;
        }
        // 请求参数
        JSONObject  json = new JSONObject();

        try {
            // 单聊中多个帐号转为JSONArray
            JSONArray w3accountJsonArray = new JSONArray();
            // Every receiver is copied in order, but the array is only used when type is 1.
            for (String account : receives) {
                w3accountJsonArray.put(account);
            }

            JSONObject msgDataJsonObject = new JSONObject();
            msgDataJsonObject.put("desc",entity.getDescription());
            msgDataJsonObject.put("title",entity.getPubsubName());

            // The sender is looked up by the lower-cased current user name; name falls back to
            // otherName, and senderName is left out when both are empty, while an unknown contact
            // sends both sender fields as empty strings.
            ContactEntity contactEntity = ContactDBHelper.getInstance().findByAccount(Commons.getUserName().toLowerCase());
            if(contactEntity != null){
                msgDataJsonObject.put("senderAccount", contactEntity.contactsId);
                String userName = contactEntity.name;
                if (TextUtils.isEmpty(userName)) {
                    userName = contactEntity.otherName;
                }
                if(!TextUtils.isEmpty(userName)) {
                    msgDataJsonObject.put("senderName", userName);
                }
            }else{
                msgDataJsonObject.put("senderAccount","");
                msgDataJsonObject.put("senderName","");
            }
            msgDataJsonObject.put("imgSrc",entity.qrcodeSmallUrl);

            json.put("from", "HxPlatform_Card");
            JSONObject receiverJsonObject = new JSONObject();
            // Type 1 sends all receivers as w3account; any other type is treated as a group and
            // uses only receives.get(0) as roomId, so extra entries are ignored.
            if (type == 1) {
                json.put("receiveType", "1");
                receiverJsonObject.put("w3account", w3accountJsonArray);
            } else {
                json.put("receiveType", "2");
                receiverJsonObject.put("serviceName", "conference");
                receiverJsonObject.put("roomId", receives.get(0));
            }
            // room中的receiver与conf不同
            json.put("receiver",receiverJsonObject.toString());
             // 设置msgData
            json.put("msgData",msgDataJsonObject.toString());
        } catch (JSONException e) {
            // Any JSON failure abandons the whole body and returns null.
            LogTools.e(TAG,e.getMessage());
            return null;
        }
        return json.toString();
    }
    /**
     * @return String
     */
    public static String getUrl() {
        String host = MPUtils.getProxy();
        // The path is appended directly to the proxy host, so the host must not end with a slash
        // it would duplicate.
        return host + "/m/Service/MEAPRESTServlet?service=mcontact&servlet/emailShareServlet";
    }
}
