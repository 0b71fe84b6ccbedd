package com.huawei.it.w3m.im.commom.entity;

import com.huawei.it.w3m.im.chat.entity.ChatEntity;

/**
 * What a push for the module carries to its notification: the chat type (ChatEntity.ChatType), the
 * name to show, the sender's id, the push's message id and the local chat id.
 */
public class W3SPushMessage {
    private String type;

    private String name;

    private String jid;

    private String msgId;

    private String chatid;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getChatid() {
        return chatid;
    }

    public void setChatid(String chatid) {
        this.chatid = chatid;
    }

    /**
     * A group push is one whose type is MULTI.
     */
    public boolean isGroup() {
        return ChatEntity.ChatType.MULTI.equals(type);
    }
}
