/*
 * Builds and reads the JSON bodies of room-event and image messages with fastjson. Every reader
 * goes through parse, which turns blank or malformed text into null, so callers get null instead
 * of an exception. Image contents are read and written as ordered objects, so rewriting one keeps
 * its keys in their first order.
 */
package com.huawei.it.w3m.im.xmpp.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.huawei.it.w3m.im.xmpp.entity.room.RoomEvent;
import com.huawei.it.w3m.im.xmpp.entity.room.RoomEventType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Contents of special messages. A room event travels as JSON {roomId, type, triggerAccount, alteredUserAccounts,
 * roomName}; an image message as JSON {srcPlatform, docId, localPath} (the sender's local path, and the document
 * id once uploaded).
 */
public final class XmppMessageUtil {

    private static final String KEY_DOC_ID = "docId";

    private static final String KEY_LOCAL_PATH = "localPath";

    private XmppMessageUtil() {
    }

    /** The event in an EVENT_MUC message body, with the message's id and time; null if the body is no event. */
    public static RoomEvent parseRoomEvent(String id, String content, Date sendTime) {
        JSONObject json = parse(content);
        if (json == null) {
            return null;
        }
        RoomEventType type;
        try {
            // A missing type makes valueOf throw on null, and an unknown name throws too; both end
            // as a null result rather than an event with no type.
            type = RoomEventType.valueOf(json.getString("type"));
        } catch (RuntimeException e) {
            return null;
        }
        RoomEvent event = new RoomEvent();
        event.setId(id);
        event.setSendTime(sendTime);
        event.setType(type);
        event.setRoomId(json.getString("roomId"));
        event.setRoomName(json.getString("roomName"));
        // A missing alteredUserAccounts array leaves the event with an empty list, never null.
        List<String> altered = new ArrayList<String>();
        JSONArray array = json.getJSONArray("alteredUserAccounts");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                altered.add(array.getString(i));
            }
        }
        event.setAlteredUserAccounts(altered);
        String trigger = json.getString("triggerAccount");
        // With no triggerAccount, the first altered account is used instead: alteredUserAccounts
        // ["b1","c2"] gives b1, and an empty list gives the empty string.
        if (trigger == null) {
            trigger = altered.isEmpty() ? "" : altered.get(0);
        }
        event.setTriggerAccount(trigger);
        return event;
    }

    public static String buildImageMessageContent(String localPath, String platform, String docId) {
        // An ordered object, so the body reads srcPlatform, then docId when known, then localPath;
        // a null docId leaves that key out entirely.
        JSONObject json = new JSONObject(true);
        json.put("srcPlatform", platform);
        if (docId != null) {
            json.put(KEY_DOC_ID, docId);
        }
        json.put(KEY_LOCAL_PATH, localPath);
        return json.toJSONString();
    }

    public static String getPathFromImageMessageContent(String content) {
        JSONObject json = parse(content);
        return json == null ? null : json.getString(KEY_LOCAL_PATH);
    }

    /** The content with docId set, every other key kept. */
    public static String addDocId2ImageMessageContent(String content, String docId) {
        JSONObject json = parse(content);
        // Content that is blank or does not parse is replaced by an object holding only docId, so
        // any local path in it is lost in that case.
        if (json == null) {
            json = new JSONObject(true);
        }
        json.put(KEY_DOC_ID, docId);
        return json.toJSONString();
    }

    public static String getDocIdFromImageMessageContent(String content) {
        JSONObject json = parse(content);
        return json == null ? null : json.getString(KEY_DOC_ID);
    }

    private static JSONObject parse(String content) {
        if (content == null || content.trim().length() == 0) {
            return null;
        }
        try {
            // OrderedField keeps keys in their written order, so addDocId2ImageMessageContent
            // writes the other keys back where they were.
            return JSON.parseObject(content, Feature.OrderedField);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
