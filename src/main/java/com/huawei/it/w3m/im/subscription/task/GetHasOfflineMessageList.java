/*
 * A request that returns the ids of nodes that have offline messages. It is sent with method code
 * 1, and the caller-supplied string serves as the URL. buildUrl composes such a URL from the
 * offline-items endpoint plus jid and logTime query values. parseRequestResult validates the
 * response through PubSubRequestUtil, then collects the nodeId of each element of the JSON array
 * that remains.
 */
package com.huawei.it.w3m.im.subscription.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.w3.mobile.core.exception.MPBusinessException;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.MPUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 根据时间范围获取有离线消息的node节点
 */
public class GetHasOfflineMessageList extends Request<List<String>> {
    private static final String KEY_PUBSUBID = "nodeId";
    private static final String KEY_JID = "jid";
    private static final String KEY_LOGTIME = "logTime";
    /**
     * The argument fills Request's URL slot and the body is null, so the query string built by
     * buildUrl carries every parameter.
     */
    public GetHasOfflineMessageList(String params) {
        super(1, params, null);
    }

    @Override
    public List<String> parseRequestResult(MPHttpResult mpHttpResult) throws MPBusinessException {
        String httpResult = PubSubRequestUtil.getHttpResult(mpHttpResult);
        // The result stays null when either helper yields null, while a response whose array has
        // no elements gives an empty list.
        List<String> notDeteteStopMsgNodeIdList = null;
        if (httpResult != null) {
            String previousResult = PubSubRequestUtil.getNotStautsResult(httpResult);
            if (previousResult != null) {
                JSONArray jsonArray = JSONArray.parseArray(previousResult);
                notDeteteStopMsgNodeIdList = new ArrayList<>();
                for (int i = 0; i < jsonArray.size(); i++) {
                    // Each element is turned back into text and parsed as an object; an element
                    // without nodeId adds a null entry.
                    JSONObject jsonObject = JSONObject.parseObject(jsonArray.get(i).toString());
                    notDeteteStopMsgNodeIdList.add(jsonObject.getString(KEY_PUBSUBID));
                }
            }
        }
        return notDeteteStopMsgNodeIdList;
    }

    public static String getUrl() {
        StringBuffer urlStr = new StringBuffer();
        String proxy = MPUtils.getProxy();
        urlStr.append(proxy);
        // The endpoint ends with '?' so buildUrl can append key=value pairs directly.
        urlStr.append("/m/Service/MEAPRESTServlet?service=mchat_service&rest/pubsub/node/myLatestOfflinePubsubItems?");
        return urlStr.toString();
    }
    /**
     * 在请求的url传入当前登入人jid和时间戳
     */
    public static String buildUrl(String mJid, String date) {
        // Example: jid "u1" and date "100" give <endpoint>?jid=u1&logTime=100. The values are
        // appended as given, with no URL encoding.
        StringBuffer urlStr = new StringBuffer();
        urlStr.append(getUrl());
        urlStr.append(KEY_JID).append("=");
        urlStr.append(mJid);
        urlStr.append("&");
        urlStr.append(KEY_LOGTIME).append("=");
        urlStr.append(date);
        return urlStr.toString();
    }
}
