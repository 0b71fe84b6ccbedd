/*
 * Maps one conversation-list row to database columns through the @Column annotations on a
 * BaseEntity. The same object can be turned into JSON and back with JsonUtils. Two methods
 * maintain the unread count, each with its own reset rule: a zero amount in one, a false flag in
 * the other.
 */
package com.huawei.it.w3m.im.chat.entity;

import com.huawei.it.w3m.im.commom.db.core.Column;
import com.huawei.it.w3m.im.commom.entity.BaseEntity;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;

public class ConversationEntity extends BaseEntity {
    /**
     * Column names reused by the annotations below and by queries that build SQL against this
     * table.
     */
    public static final String COLUMN_CONVERSATION_NAME = "conversation_name";
    public static final String COLUMN_CONVERSATION_ID = "conversation_id";
    public static final String COLUMN_TYPE = "conversation_type";
    public static final String COLUMN_CONVERSATION_CONTENT_TYPE = "conversation_content_type";
    public static final String COLUMN_CONVERSATION_ICON_URL = "conversation_icon_url";
    public static final String COLUMN_CONVERSATION_IS_TOP = "is_top";
    public static final String COLUMN_CONVERSATION_NOTICE = "notice";
    public static final String COLUMN_CONVERSATION_TOP_TIME = "top_time";
    public static final String COLUMN_CONVERSATION_TIME = "conversation_time";
    public static final String COLUMN_CONVERSATION_CONTENT = "conversation_content";
    public static final String COLUMN_CONVERSATION_UNREAD_COUNT = "unread_count";
    public static final String COLUMN_CONVERSATION_PACKET_ID = "packet_id";

    @Column(column = COLUMN_CONVERSATION_CONTENT)
    public String conversationContent;
    @Column(column = COLUMN_CONVERSATION_NAME)
    public String conversationName;
    @Column(column = COLUMN_CONVERSATION_ID)
    public String conversationId;
    @Column(column = COLUMN_TYPE)
    public String conversationType;
    @Column(column = COLUMN_CONVERSATION_CONTENT_TYPE)
    public String conversationContentType = ChatEntity.ConversationContentType.COMMON;
    @Column(column = COLUMN_CONVERSATION_ICON_URL)
    public String conversationIconUrl;
    @Column(column = COLUMN_CONVERSATION_IS_TOP)
    public boolean isTop;
    @Column(column = COLUMN_CONVERSATION_NOTICE)
    public boolean isNotice;
    /**
     * Times are held as strings and start at "0".
     */
    @Column(column = COLUMN_CONVERSATION_TOP_TIME)
    public String topTime = "0";
    @Column(column = COLUMN_CONVERSATION_TIME)
    public String conversationTime = "0";
    @Column(column = COLUMN_CONVERSATION_UNREAD_COUNT)
    public int unreadCount;
    @Column(column = COLUMN_CONVERSATION_PACKET_ID)
    public String packetId;

    /**
     * Zero clears the count and any other value is added. A count of 3 with num 2 gives 5, and
     * with num -5 gives -2.
     */
    public void updateUnreadNum(int num) {
        if (num == 0) {
            unreadCount = 0;
        } else {
            unreadCount = unreadCount + num;
        }
    }

    /**
     * true adds one to the count; false clears it.
     */
    public void addUnreadNum(boolean isAdd) {
        if (isAdd) {
            unreadCount = unreadCount + 1;
        } else {
            unreadCount = 0;
        }

    }

    /**
     * The whole object, including unreadCount and the top flags, goes into the JSON, and fromJson
     * reads it back into a new instance.
     */
    public String toJson() {
        return JsonUtils.parseObject2Json(this);
    }

    public static ConversationEntity fromJson(String json) {
        return JsonUtils.parseJson2Object(json, ConversationEntity.class);
    }
}
