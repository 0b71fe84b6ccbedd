package com.huawei.it.w3m.im.xmpp.entity.packet.messsage;

/**
 * A group message: the room id (the MUC room's local part, also the conversation id), the room name, the
 * sender's display names, and the paging marker and unread count of the REST history.
 */
public class RoomMessage extends XmppMessage implements Cloneable {

    private String roomId;

    private String roomName;

    private String senderNameEn;

    private String senderNameCn;

    private String breakPoint;

    private String chatLogCount;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getSenderNameEn() {
        return senderNameEn;
    }

    public void setSenderNameEn(String senderNameEn) {
        this.senderNameEn = senderNameEn;
    }

    public String getSenderNameCn() {
        return senderNameCn;
    }

    public String getBreakPoint() {
        return breakPoint;
    }

    public void setBreakPoint(String breakPoint) {
        this.breakPoint = breakPoint;
    }

    public String getChatLogCount() {
        return chatLogCount;
    }

    public void setChatLogCount(String chatLogCount) {
        this.chatLogCount = chatLogCount;
    }

    @Override
    public RoomMessage clone() throws CloneNotSupportedException {
        return (RoomMessage) super.clone();
    }
}
