package com.huawei.it.w3m.im.xmpp.entity.packet.messsage;

import java.util.Date;

/**
 * A message as the app sees it: packet id, sender and receiver accounts, the sender's client resource, type,
 * content and send time. RoomMessage and PubsubMessage add what rooms and service numbers carry.
 */
public class XmppMessage {

    private String id;

    private String sender;

    private String receiver;

    private String source;

    private MessageType type;

    private String content;

    private Date sendTime;

    private String chatType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }
}
