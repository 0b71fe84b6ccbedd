package com.huawei.it.w3m.im.xmpp.entity.packet.presence;

/**
 * A presence from another user that the app acts on: SUBSCRIBE means the sender (an account) added us as a friend.
 */
public class UserPresence {

    public enum Type {
        SUBSCRIBE
    }

    private final Type type;

    private final String sender;

    public UserPresence(Type type, String sender) {
        this.type = type;
        this.sender = sender;
    }

    public Type getType() {
        return type;
    }

    public String getSender() {
        return sender;
    }
}
