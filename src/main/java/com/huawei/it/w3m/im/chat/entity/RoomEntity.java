/*
 * Describes one group-chat room as a database row: each public field is bound by the Column
 * annotation to a column name held in a matching string constant, so queries can use the same
 * names. Fields cover the member display text and count, icon URL, owners, name, pinned state,
 * creation time, description and several membership-state flags.
 */
package com.huawei.it.w3m.im.chat.entity;

import com.huawei.it.w3m.im.commom.db.core.Column;
import com.huawei.it.w3m.im.commom.entity.BaseEntity;

public class RoomEntity extends BaseEntity {
    /**
     * Each constant is the column name used by one field's Column annotation, so changing a value
     * changes the column that field is stored in; names such as room_menbers and is_kiched must
     * stay as written to match the same columns.
     */
    public static final String COLUMN_ROOM_ROOT_ALL_SPELLING = "root_all_spelling";
    public static final String COLUMN_ROOM_MENBERS = "room_menbers";
    public static final String COLUMN_ROOM_COUNT = "room_count";
    public static final String COLUMN_ROOM_TEXT = "room_count_text";
    public static final String COLUMN_ROOM_ICON_URL = "room_icon_url";
    public static final String COLUMN_ROOM_OWNERS = "room_owners";
    public static final String COLUMN_ROOM_CREATE_TIME = "room_create_time";
    public static final String COLUMN_ROOM_ROOM_IS_TOP = "room_is_top";
    public static final String COLUMN_ROOM_NAME = "room_name";

    /**
     * Fields typed Integer can be left null when unset, while the boolean fields default to false;
     * isKiched, isDismiss and isQuit also set false explicitly.
     */
    public static final String COLUMN_ROOM_ID = "room_id";
    public static final String COLUMN_ROOM_IS_DEFAULT_ROOM_NAME = "is_default_room_name";
    public static final String COLUMN_ROOM_MAX_USER_COUNT = "room_max_user_count";
    public static final String COLUMN_ROOM_IS_PUBLIC_ROOM = "is_public_room";
    public static final String COLUMN_ROOM_DESCRIPTION = "room_description";
    public static final String COLUMN_ROOM_IS_KICHED = "is_kiched";
    public static final String COLUMN_ROOM_IS_DISMISS = "is_dismiss";
    public static final String COLUMN_ROOM_IS_QUIT = "is_quit";
    public static final String COLUMN_ROOM_LETTER_INDEX = "room_letter_index";

    // 首字母
    @Column(column = COLUMN_ROOM_LETTER_INDEX)
    public Integer roomLetterIndex;
    // 全拼+首字母
    @Column(column = COLUMN_ROOM_ROOT_ALL_SPELLING)
    public String rootAllSpelling;
    // 多人群显示的名字
    @Column(column = COLUMN_ROOM_MENBERS)
    public String roomMenbers;
    // 成员人数
    @Column(column = COLUMN_ROOM_COUNT)
    public Integer roomCount;
    // 多人会话列表显示的文本
    @Column(column = COLUMN_ROOM_TEXT)
    public String roomCountText;
    // 多人会话图标Url
    @Column(column = COLUMN_ROOM_ICON_URL)
    public String roomIconUrl;
    // 群主
    @Column(column = COLUMN_ROOM_OWNERS)
    public String roomOwners;

    // 是否置顶
    @Column(column = COLUMN_ROOM_ROOM_IS_TOP)
    public boolean roomIsTop;
    // 创建时间
    @Column(column = COLUMN_ROOM_CREATE_TIME)
    public String roomCreateTime;
    // 群名称
    @Column(column = COLUMN_ROOM_NAME)
    public String roomName;

    // 群ID
    @Column(column = COLUMN_ROOM_ID)
    public String roomId;
    // 是否默认群名
    @Column(column = COLUMN_ROOM_IS_DEFAULT_ROOM_NAME)
    public boolean isDefaultRoomName;
    // 最大群用户数
    @Column(column = COLUMN_ROOM_MAX_USER_COUNT)
    public Integer roomMaxUserCount;
    // 是否公共群
    @Column(column = COLUMN_ROOM_IS_PUBLIC_ROOM)
    public boolean isPublicRoom;
    // 群简介
    @Column(column = COLUMN_ROOM_DESCRIPTION)
    public String roomDescription;
    // 是否被踢出
    @Column(column = COLUMN_ROOM_IS_KICHED)
    public boolean isKiched = false;
    // 是否群主解散
    @Column(column = COLUMN_ROOM_IS_DISMISS)
    public boolean isDismiss = false;
    // 是否被退出
    @Column(column = COLUMN_ROOM_IS_QUIT)
    public boolean isQuit = false;
}
