/*
 * Keeps an in-memory record of recalled subscription chat messages so callers can ask whether a
 * message id was recalled. newInstance returns one shared instance that it creates on the first
 * call. The map is created only by the first addRecallMap, so every reader checks it for null
 * first. A lookup first matches the map key, then falls back to the MsgId inside the server JSON
 * of each stored message.
 */
package com.huawei.it.w3m.im.subscription.common;

import android.text.TextUtils;

import com.huawei.it.w3m.im.subscription.entity.PubsubMessageEntity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <p> 功能描述:订阅号聊天消息撤回保存到map</p> 
 */

public class PubSubRecallUtil {

    private Map<String, PubsubMessageEntity> recallMsgMap;

    public static PubSubRecallUtil mPubSubRecallUtil;

    public static PubSubRecallUtil newInstance() {
        if (mPubSubRecallUtil == null) {
            mPubSubRecallUtil = new PubSubRecallUtil();
        }
        return mPubSubRecallUtil;
    }

    public void addRecallMap(PubsubMessageEntity mMsg) {
        if (recallMsgMap == null) {
            recallMsgMap = new HashMap<String, PubsubMessageEntity>();
        }
        // Keyed by msgId, so a second entity with the same id replaces the first.
        recallMsgMap.put(mMsg.msgId, mMsg);
    }

    public boolean isRecallMsg(String msgId) {
        // Example: when no key "m1" exists, the result comes from scanning the stored server data
        // for a MsgId of "m1".
        return recallMsgMap != null && recallMsgMap.containsKey(msgId) ? true : isHistoryRecallMsg(msgId);
    }

    private boolean isHistoryRecallMsg(String msgId) {
        boolean isHistoryRecallMsg = false;
        if (recallMsgMap != null) {
            for (Map.Entry<String, PubsubMessageEntity> map : recallMsgMap.entrySet()) {
                PubsubMessageEntity pubMsg = map.getValue();
                String serverStr = pubMsg.serverData;
                try {
                    JSONObject json = new JSONObject(serverStr);
                    String msgId_temp = json.getString("MsgId");
                    if (!TextUtils.isEmpty(msgId) && msgId.equals(msgId_temp)) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return isHistoryRecallMsg;
    }

    public void removeRecallMsg(String key) {
        if (recallMsgMap != null) {
            recallMsgMap.remove(key);
        }
    }

    public void removeAll() {
        if (recallMsgMap != null) {
            recallMsgMap.clear();
        }
    }
}
