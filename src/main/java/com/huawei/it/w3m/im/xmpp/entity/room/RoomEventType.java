package com.huawei.it.w3m.im.xmpp.entity.room;

/**
 * Room changes that every member is told about.
 */
public enum RoomEventType {
    MEMBER_INVITATION,
    MEMBER_EXIT,
    MEMBER_REMOVE,
    ONWER_ALTERATION,
    ROOM_DESTROY,
    ROOM_RENAME
}
