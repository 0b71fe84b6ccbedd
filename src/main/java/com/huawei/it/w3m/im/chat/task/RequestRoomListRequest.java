/*
 * Requests the rooms the user belongs to in the conference service and parses the reply's items
 * array into RoomEntity objects. The constructor builds the URL, so a new instance needs no
 * arguments before it is sent.
 */
package com.huawei.it.w3m.im.chat.task;

import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.chat.handler.RoomOfflineMsgManager;
import com.huawei.w3.mobile.core.http.tool.JsonObjectRequest;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MPUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求群列表请求对象
 *
 */
public class RequestRoomListRequest extends JsonObjectRequest<ArrayList<RoomEntity>> {

    public RequestRoomListRequest() {
        // 1: POST
        super(1, null, null);
        // The URL is set after super because getRequestUrl is an instance method and Java forbids
        // calling one inside the super arguments.
        this.setRequestUrl(getRequestUrl());
    }

    @Override
    public ArrayList<RoomEntity> parseJsonObjectRequestResult(JSONObject jsonResult) throws JSONException {
        if (jsonResult == null) {
            return null;
        }

        // The object is serialized to text and then parsed again inside parseRoomList.
        return parseRoomList(jsonResult.toString());
    }

    private ArrayList<RoomEntity> parseRoomList(String json) throws JSONException {
        JSONObject result = new JSONObject(json);
        ArrayList<RoomEntity> arrayListResult = new ArrayList<RoomEntity>();
        JSONArray jsonArray = result.optJSONArray("items");
        // A missing or empty items array gives an empty list. Only a null body gives null.
        if (jsonArray != null && jsonArray.length() != 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                RoomEntity chatGroupVO = RoomOfflineMsgManager.parseRoomEntity(jsonObject);
                arrayListResult.add(chatGroupVO);
            }
            if (arrayListResult.size() == 0) {
                LogTools.p(LOG_TAG, "服务返回的群列表为空： json = " + json);
            }
        }
        return arrayListResult;
    }

    public String getRequestUrl() {

        StringBuilder mBuffer = new StringBuilder(MPUtils.getProxy());
        // One request asks for a single page of up to 1000 rooms, and no further page is fetched.
        mBuffer.append("/m/Service/MEAPRESTServlet?service=mchat_service&rest/mucchat/rooms/myRooms?serviceNames=conference&pageSize=1000");

        return mBuffer.toString();
    }

}
