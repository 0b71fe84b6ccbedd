/*
 * Builds the URL for a group chat's message history and sends it as a POST request, handing the
 * reply back as unparsed text.
 */
package com.huawei.it.w3m.im.chat.task;

import com.huawei.w3.mobile.core.exception.MPBusinessException;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.MPUtils;

/**
 * 请求群聊历史消息请求
 *
 */
public class RequestRoomHistoryRequest extends Request<String> {
    public RequestRoomHistoryRequest(String url, Object params) {
        // 1: POST
        super(1, url, params);

    }

    @Override
    public String parseRequestResult(MPHttpResult httpResult) throws MPBusinessException {

        // Returns httpResult.toString() with no parsing, unlike the member request, which returns
        // getResult().
        return httpResult.toString();
    }

    /**
     * Every call asks for page 1 of 15 entries around dateStr, with isAfter fixed to false, in the
     * conference service.
     */
    public static String getRequestUrl(String chatIdStr, String dateStr) {
        StringBuilder mBuffer = new StringBuilder(MPUtils.getProxy());
        mBuffer.append("/m/Service/MEAPRESTServlet?service=mchat_service&rest/mucchat/chatlogs");
        mBuffer.append("?logTime=").append(dateStr);
        mBuffer.append("&roomName=").append(chatIdStr);
        mBuffer.append("&serviceName=conference");
        mBuffer.append("&isAfter=").append("false");
        mBuffer.append("&currPage=").append("1");
        mBuffer.append("&pageSize=").append("15");

        return mBuffer.toString();
    }

}
