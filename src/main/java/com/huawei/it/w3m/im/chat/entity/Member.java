package com.huawei.it.w3m.im.chat.entity;

import com.huawei.it.w3m.im.contact.entity.ContactEntity;

/**
 * One tile of a chat's member grid: a member (USER, with its contact), the add tile (PLUS), the
 * remove tile (DEDUCT), or an empty filler (NONE).
 */
public class Member {

    public enum Type {
        USER, PLUS, DEDUCT, NONE
    }

    private final ContactEntity user;

    private final Type type;

    public Member(ContactEntity user, Type type) {
        this.user = user;
        this.type = type;
    }

    public ContactEntity getUser() {
        return user;
    }

    public Type getType() {
        return type;
    }
}
