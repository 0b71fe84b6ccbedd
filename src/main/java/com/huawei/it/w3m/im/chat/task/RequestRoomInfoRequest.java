/*
 * Fetches one group's details by its room account and turns the JSON reply into a RoomEntity. It
 * uses the same RoomOfflineMsgManager parser that the room list request applies to each item.
 */
package com.huawei.it.w3m.im.chat.task;

import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.chat.handler.RoomOfflineMsgManager;
import com.huawei.w3.mobile.core.http.tool.JsonObjectRequest;
import com.huawei.w3.mobile.core.utility.MPUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求群信息请求
 *
 */
public class RequestRoomInfoRequest extends JsonObjectRequest<RoomEntity> {
    public RequestRoomInfoRequest(String url, Object params) {
        // 1: POST
        super(1, url, params);
    }

    /**
     * The room account becomes the last path segment under the conference rooms path.
     */
    public static String getRoomInfoUrl(String roomAccount) {
        StringBuilder mBuffer = new StringBuilder(MPUtils.getProxy());
        mBuffer.append("/m/Service/MEAPRESTServlet?service=mchat_service&rest/mucchat/rooms/conference/");
        mBuffer.append(roomAccount);
        return mBuffer.toString();
    }

    @Override
    public RoomEntity parseJsonObjectRequestResult(JSONObject jsonResult) throws JSONException {
        // A null body gives null rather than an empty entity, so callers must check for null.
        if (jsonResult == null) {
            return null;
        }

        return RoomOfflineMsgManager.parseRoomEntity(jsonResult);
    }


}
