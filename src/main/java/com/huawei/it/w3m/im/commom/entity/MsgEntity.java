/*
 * Chat message model whose annotated fields map onto the `msg_*` and related columns, with JSON
 * conversion through `JsonUtils`. Fields without `@Column` (`handlerMsgType`, `SenderName`,
 * `source`, `contentType`) have no column mapping. Identity is the packet id alone: `equals` and
 * `hashCode` both read only `packetId`, so hash-based collections treat two instances with the
 * same non-empty packet id as one message. `clone` gives a shallow copy for callers that need an
 * independent field set.
 */
package com.huawei.it.w3m.im.commom.entity;

import android.text.TextUtils;

import com.huawei.it.w3m.im.commom.db.core.Column;
import com.huawei.it.w3m.im.commom.util.ContentType;
import com.huawei.it.w3m.im.contact.observe.MsgObservable;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;

public class MsgEntity extends BaseEntity implements Cloneable
{
    public static final String COLUMN_MSG_DOC_ID = "msg_doc_id";
    public static final String COLUMN_PACKET_ID = "packet_id";
    public static final String COLUMN_MSG_SOURCE = "msg_source";
    public static final String COLUMN_T_CONVERSATION_ID = "t_conversation_id";
    public static final String COLUMN_MSG_CONTENT = "msg_content";
    public static final String COLUMN_MSG_TYPE = "msg_type";
    public static final String COLUMN_MSG_SUMMARY = "msg_summary";
    public static final String COLUMN_MSG_READ_STATE = "msg_read_state";
    public static final String COLUMN_CONVERSATION_TYPE = "conversation_type";
    public static final String COLUMN_MSG_SEND_TIME = "msg_send_time";
    public static final String COLUMN_SOFT_DELETE = "soft_delete";
    public static final String COLUMN_MSG_SENDER = "msg_sender";
    public static final String COLUMN_MSG_SEND_STATE = "msg_send_state";
    public static final String COLUMN_MSG_RECEIVER = "msg_receiver";
    public static final String COLUMN_BREAK_POINT = "break_point";

    
    @Column(column = COLUMN_T_CONVERSATION_ID)
    public String conversationId;

    @Column(column = COLUMN_MSG_TYPE)
    public String msgType;
    
    @Column(column = COLUMN_PACKET_ID)
    public String packetId;
    
    public MsgObservable.HandlerMsgType handlerMsgType;
    
    @Column(column = COLUMN_MSG_READ_STATE)
    public String msgReadState;
    
    @Column(column = COLUMN_MSG_SENDER)
    public String msgSender;
    
    public String SenderName = "";
    
    @Column(column = COLUMN_MSG_RECEIVER)
    public String msgReceiver;
    
    public String source;
    
    @Column(column = COLUMN_MSG_SEND_TIME)
    public String msgSendTime = "0";
    
    @Column(column = COLUMN_MSG_CONTENT)
    public String msgContent;
    
    @Column(column = COLUMN_MSG_SUMMARY)
    public String msgSummary;
    
    @Column(column = COLUMN_MSG_SOURCE)
    public String msgSource;
    
    @Column(column = COLUMN_MSG_DOC_ID)
    public String msgDocId;
    
    @Column(column = COLUMN_MSG_SEND_STATE)
    public String msgSendState;
    
    public ContentType contentType;
    
    @Column(column = COLUMN_BREAK_POINT)
    public Integer breakPoint = 0;
    
    @Column(column = COLUMN_CONVERSATION_TYPE)
    public String conversationType;

    @Column(column = COLUMN_SOFT_DELETE)
    public Integer softDelete = 0;
    
    /**
     * Casts whatever `JsonUtils.parseJson2Object` returns for this class; JSON keys are matched by
     * that library, not by the column names above.
     */
    public static MsgEntity fromJson(String jsonStr) {
    	return (MsgEntity) JsonUtils.parseJson2Object(jsonStr, MsgEntity.class);
    }
    
    public String toJson() {
    	return JsonUtils.parseObject2Json(this);
    }
    
    /**
     * Equal only when both packet ids are non-empty and match; if either side's `packetId` is null
     * or empty the result is false, whatever the other fields hold.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (o instanceof MsgEntity) {
            if (!TextUtils.isEmpty(packetId) && !TextUtils.isEmpty(((MsgEntity) o).packetId)) {
                equal = packetId.equals(((MsgEntity) o).packetId);
            }
        }
        return equal;
    }
    
    @Override
    public int hashCode() {
        // Consistent with `equals`: equal objects share the same non-empty `packetId`, so they
        // share its hash.
        return packetId == null ? 0 : packetId.hashCode();
    }
    
    /**
     * `Object.clone` copies each field, so referenced objects such as `contentType` are shared
     * with the original, not duplicated.
     */
    public MsgEntity clone() throws CloneNotSupportedException{
    	return (MsgEntity) super.clone();
    }
}
