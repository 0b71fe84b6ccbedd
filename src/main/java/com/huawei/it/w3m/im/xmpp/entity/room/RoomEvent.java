package com.huawei.it.w3m.im.xmpp.entity.room;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.List;

/**
 * A room change: who did it (triggerAccount), whom it concerns (alteredUserAccounts), the new name of a rename.
 * id is the id of the message that carried it; message is the notice text the app builds. A plain bean, stored
 * as its JSON.
 */
public class RoomEvent {

    private String id;

    private String roomId;

    private String roomName;

    private RoomEventType type;

    private String triggerAccount;

    private List<String> alteredUserAccounts;

    private Date sendTime;

    private String message;

    private boolean offline;

    /**
     * Reads back an event stored as JSON (extra keys are ignored); null if the text is not such JSON.
     */
    public static RoomEvent fromJson(String json) {
        try {
            return JSON.parseObject(json, RoomEvent.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public RoomEventType getType() {
        return type;
    }

    public void setType(RoomEventType type) {
        this.type = type;
    }

    public String getTriggerAccount() {
        return triggerAccount;
    }

    public void setTriggerAccount(String triggerAccount) {
        this.triggerAccount = triggerAccount;
    }

    public List<String> getAlteredUserAccounts() {
        return alteredUserAccounts;
    }

    public void setAlteredUserAccounts(List<String> alteredUserAccounts) {
        this.alteredUserAccounts = alteredUserAccounts;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }
}
