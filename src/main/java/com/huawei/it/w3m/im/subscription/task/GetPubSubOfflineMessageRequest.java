/*
 * A request for offline public-account messages, sent with method code 1 to a URL that arrives as
 * its params argument. buildUrl appends jid, logTime and nodeIdList query values to the
 * getOfflinePubsubItems endpoint and logs the result. parseRequestResult validates the response
 * through PubSubRequestUtil and converts the full result into PubsubMessage objects. It returns
 * null when either helper yields null.
 */
package com.huawei.it.w3m.im.subscription.task;

import android.util.Log;

import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.PubsubMessage;
import com.huawei.w3.mobile.core.exception.MPBusinessException;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.MPUtils;

import java.util.List;

public class GetPubSubOfflineMessageRequest extends Request<List<PubsubMessage>> {

    private static final String TAG = GetPubSubOfflineMessageRequest.class.getSimpleName();
    private static final String KEY_NODEIDLIST = "nodeIdList";
    private static final String KEY_JID = "jid";
    private static final String KEY_LOGTIME = "logTime";

    public GetPubSubOfflineMessageRequest(String params) {
        // The string fills Request's URL slot with a null body, so every parameter travels in the
        // query string from buildUrl.
        super(1, params, null);
    }

    @Override
    public List<PubsubMessage> parseRequestResult(MPHttpResult mpHttpResult) throws MPBusinessException {
        String httpResult = PubSubRequestUtil.getHttpResult(mpHttpResult);
        List<PubsubMessage> messageList = null;
        if (httpResult != null) {
            String notStatusResult = PubSubRequestUtil.getNotStautsResult(httpResult);
            if (notStatusResult != null) {
                messageList = PubSubRequestUtil.jsonToPubSubMessageList(mpHttpResult.getResult());
            }
        }
        return messageList;
    }

    /**
     * 获取离线消息接口url
     */
    public static String buildUrl(String mJid, String logTime, String subscribedstr) {
        // Example: jid "u1", logTime "100" and subscribedstr "n1,n2" give
        // <endpoint>?jid=u1&logTime=100&nodeIdList=n1,n2, with none of the values URL-encoded.
        StringBuffer urlStr = new StringBuffer();
        urlStr.append(getUrl());
        urlStr.append(KEY_JID).append("=");
        urlStr.append(mJid);
        urlStr.append("&");
        urlStr.append(KEY_LOGTIME).append("=");
        urlStr.append(logTime);
        urlStr.append("&");
        urlStr.append(KEY_NODEIDLIST).append("=");
        urlStr.append(subscribedstr);
        // The complete URL, jid included, is written to the Android log at info level.
        Log.i(TAG, "GetPubSubOfflineMessageRequest url: " + urlStr.toString());
        return urlStr.toString();
    }

    /**
     * 离线消息接口地址
     */
    private static String getUrl() {
        StringBuffer urlStr = new StringBuffer();
        String proxy = MPUtils.getProxy();
        urlStr.append(proxy);
        // The trailing '?' lets buildUrl append the first key without adding a separator.
        urlStr.append("/m/Service/MEAPRESTServlet?service=mchat_service&rest/pubsub/node/getOfflinePubsubItems?");
        return urlStr.toString();
    }
}
