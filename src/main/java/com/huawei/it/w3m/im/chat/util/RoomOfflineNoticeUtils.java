/*
 * Builds the notice text for a room event and stores it on the event. When the text is non-empty,
 * it records the notice as an offline common notice for the multi-user chat under the event's room
 * id.
 */
package com.huawei.it.w3m.im.chat.util;

import android.text.TextUtils;

import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.commom.util.IMNotice;
import com.huawei.it.w3m.im.xmpp.entity.room.RoomEvent;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomOfflineNoticeUtils {
    private static final String TAG = RoomOfflineNoticeUtils.class.getSimpleName();

    public static void insertOfflineNotice(RoomEvent roomEvent, String breakPoint, ArrayList<String> otherIds, String name) {
        String message = new RoomNotice().getNoticeMessage(roomEvent);
        roomEvent.setMessage(message);
        // Events whose type yields no text are dropped without storing anything.
        if (!TextUtils.isEmpty(roomEvent.getMessage())) {

            JSONObject object = null;
            try {
                String json = JsonUtils.parseObject2Json(roomEvent);
                // The event is serialized to JSON and extended with isNotifyUi and the break
                // point. A JSON error is logged and leaves object null, so nothing is inserted.
                object = new JSONObject(json);
                object.put("isNotifyUi", true);
                object.put("breakPoint", breakPoint);
            } catch (JSONException e) {
                LogTools.e(TAG, e);
            }
            if (object != null) {
                IMNotice.insertOfflineCommonNoticeMsg(object.toString(), roomEvent.getRoomId(), ChatEntity.ChatType.MULTI, otherIds, name);
            }
        }
    }
}
