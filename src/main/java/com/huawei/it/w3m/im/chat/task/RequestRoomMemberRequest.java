/*
 * Fetches the member and admin list of one conference room and returns the response for the caller
 * to parse.
 */
package com.huawei.it.w3m.im.chat.task;

import com.huawei.w3.mobile.core.exception.MPBusinessException;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.MPUtils;

public class RequestRoomMemberRequest extends Request<String> {
    public RequestRoomMemberRequest(String url, Object params) {
        // 1: POST
        super(1, url, params);
    }

    @Override
    public String parseRequestResult(MPHttpResult httpResult) throws MPBusinessException {
        // Returns getResult() as it is, with no parsing.
        return httpResult.getResult();
    }

    public static String getRoomMemberUrl(String roomAccount) {
        StringBuilder mBuffer = new StringBuilder(MPUtils.getProxy());
        mBuffer.append("/m/Service/MEAPRESTServlet?service=mchat_service&rest/mucchat/members/roomMemberAndAdmin");
        // The boolean false is appended and written as the text false.
        mBuffer.append("?needCheck=").append(false);
        mBuffer.append("&serviceName=conference");
        mBuffer.append("&roomId=").append(roomAccount);

        return mBuffer.toString();
    }
}
