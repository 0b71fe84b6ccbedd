/*
 * Holds one chat's settings: its id and type, its pin state and pin time, whether notifications
 * are on, and a background image URL. chatId and jid always hold the same value, because each
 * setter writes both fields. topTime is marked transient, so serializers that honor that modifier
 * skip it.
 */
package com.huawei.it.w3m.im.chat.entity;

public class ChatEntity {
    /**
     * Values stored in chatType.
     */
    public static class ChatType {
        public static String SINGLE = "SINGLE";
        public static String MULTI = "MULTI";
        public static String PUBSUB = "PUBSUB";
        public static String PUBSUB_RECOMMEND = "PUBSUB_RECOMMEND";
    }

    public static class ConversationContentType {
        public static String COMMON = "common";
        public static String BUSINESS = "business";
    }

    private String chatId;
    private String chatType;
    private String jid;
    private boolean isTop;
    /**
     * Notifications start switched on.
     */
    private boolean isNotice = true;
    private String chatBgUrl;
    private transient long topTime;

    public String getChatId() {
        return chatId;
    }

    /**
     * Writes jid as well, so getJid and getChatId always agree.
     */
    public void setChatId(String charId) {
        this.chatId = charId;
        this.jid = charId;
    }

    public boolean isTop() {
        return this.isTop;
    }

    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public void setTop(boolean isTop) {
        this.isTop = isTop;
    }

    public boolean isNotice() {
        return isNotice;
    }

    public void setNotice(boolean isNotice) {
        this.isNotice = isNotice;
    }

    public String getChatBgUrl() {
        return chatBgUrl;
    }

    public void setChatBgUrl(String chatBgUrl) {
        this.chatBgUrl = chatBgUrl;
    }

    public long getTopTime() {
        return topTime;
    }

    public void setTopTime(long topTime) {
        this.topTime = topTime;
    }

    public void setJid(String jid) {
        this.jid = jid;
        this.chatId = jid;
    }

    public String getJid() {
        return jid;
    }

}
