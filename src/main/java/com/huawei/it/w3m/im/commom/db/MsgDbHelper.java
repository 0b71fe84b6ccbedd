/*
 * Reads and writes chat message rows through one process-wide instance, building where clauses
 * with ? placeholders and handing them, with order-by and limit text, to the database manager from
 * the base class. Most queries filter by conversation ID and skip rows whose soft_delete value is
 * not "0"; soft deletes set that flag, while hard deletes remove rows. Paging works in two ways:
 * queryMsgsById stores the newest row ID in lastMsgIndex for getLastMsgIndex, and queryMsgByLocal
 * uses getWhere to add a boundary condition. updateLastMsg links message rows to the conversation
 * list through ConversationDbHelper and MsgHandler.
 */
package com.huawei.it.w3m.im.commom.db;

import android.database.SQLException;
import android.text.TextUtils;

import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.handler.MsgHandler;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.FaceConversionUtil;
import com.huawei.it.w3m.im.commom.util.State;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.w3.mobile.core.utility.Commons;

import java.util.List;

public class MsgDbHelper extends BaseDBHelper<MsgEntity> {
    /**
     * Created lazily by the synchronized getInstance, so every caller shares one instance and its
     * lastMsgIndex.
     */
    private static MsgDbHelper instance;
    private final static String TAG = "MsgDbHelper";
    /**
     * Holds the newest row ID from the last non-empty queryMsgsById result; it stays 0 until such
     * a query runs and is not reset when a query finds nothing.
     */
    private long lastMsgIndex = 0L;

    public static synchronized MsgDbHelper getInstance() {
        if (instance == null) {
            instance = new MsgDbHelper();
        }
        return instance;
    }

    /**
     * @return 获取第一条符合条件的数据
     */
    public MsgEntity findFirst(String whereCause, String[] whereVal) {
        // Unlike the base version, this rejects an empty where clause or argument array with an
        // exception. Calls in this class made through super go straight to the base version and
        // skip this check.
        if (getEntityClass() == null || TextUtils.isEmpty(whereCause) || whereVal == null || whereVal.length == 0)
            throw new IllegalArgumentException("argument is null");
        return dbManager.findFirst(getEntityClass(), whereCause, whereVal);
    }

    public List<MsgEntity> findAll(String whereCause, String[] whereVal) {
        if (getEntityClass() == null || TextUtils.isEmpty(whereCause) || whereVal == null || whereVal.length == 0)
            throw new IllegalArgumentException("argument is null");
        return dbManager.findAll(getEntityClass(), whereCause, whereVal);
    }

    public boolean softDeleteMsgsByConversationId(String chatId) {
        // Marks every message of the conversation hidden instead of removing it; queries that
        // filter on soft_delete = "0" then skip these rows.
        String sql = "update t_msg" +
                " set soft_delete = 1" +
                " where t_conversation_id = ?";
        try {
            dbManager.getDatabase().execSQL(sql, new Object[]{chatId});
        } catch (SQLException e) {
            // Only an SQLException turns into false; other failures propagate.
            return false;
        }
        return true;
    }

    /**
     * 修改消息列表的最后一条消息显示
     *
     * @param chatId
     */
    public void updateLastMsg(String chatId) {
        // The newest message that is not soft-deleted becomes the conversation's last-message
        // preview; with none, the conversation is left unchanged.
        MsgEntity entity = MsgDbHelper.getInstance().queryLastMsg(chatId);
        if (entity == null) {
            return;
        }
        if (MessageType.TEXT_PLAIN.getValue().equals(entity.msgType)) {
            // For plain text that is an animated face code, the preview shows the face's short
            // name instead of the code; the change is only on this in-memory entity, not in the
            // database.
            String simpleName = FaceConversionUtil.getInstace().isAnimatedFace(entity.msgContent);
            if (!TextUtils.isEmpty(simpleName)) {
                entity.msgContent = simpleName;
            }
        }
        int count = 0;
        List<MsgEntity> listMsg = MsgDbHelper.getInstance().queryAllMsgByConversationId(chatId);
        if (listMsg != null) {
            count = listMsg.size();
        }
        if (count == 0) {
            ConversationDbHelper.getInstance().deleteByConversationId(chatId);
        } else {
            MsgHandler.getInstance().updateMsg(chatId, entity);
        }
    }

    /**
     * 删除所有消息
     *
     * @param chatId 单聊or群聊ID
     * @return 删除结果
     */
    public boolean deleteMsgsByConversationId(String chatId) {
        StringBuilder whereCause = new StringBuilder();
        whereCause.append("t_conversation_id").append(" = ?");
        // Removes rows outright, soft-deleted ones included, unlike
        // softDeleteMsgsByConversationId.
        return super.deleteAll(whereCause.toString(), new String[]{chatId});
    }

    /**
     * 根据包ID删除消息
     *
     * @param packetId
     * @return
     */
    public boolean deleteMsgsByPacketId(String packetId) {
        StringBuilder whereCause = new StringBuilder();
        whereCause.append("packet_id").append(" = ?");
        return super.deleteAll(whereCause.toString(), new String[]{packetId});
    }

    /**
     * 根据包ID,更新一条数据
     *
     * @param entity
     * @return
     */
    public boolean updateMsgByPacketId(MsgEntity entity) {
        StringBuilder whereCause = new StringBuilder();
        whereCause.append("packet_id").append(" = ?");
        // Writes the whole entity to every row sharing its packet ID, so packetId must be set on
        // the entity.
        return super.update(entity, whereCause.toString(), new String[]{entity.packetId});
    }

    /**
     * 更新隐藏字段
     *
     * @param entity
     * @return
     */
    public boolean updateMsgSoftDelete(MsgEntity entity) {
        StringBuilder setCause = new StringBuilder();
        setCause.append("soft_delete").append(" = ?");
        StringBuilder whereCause = new StringBuilder();
        whereCause.append("packet_id").append(" = ?");
        // Values are in SET-then-where order: the new soft_delete value fills the first
        // placeholder and the packet ID the second.
        return super.update(setCause.toString(), whereCause.toString(), new Object[]{entity.softDelete, entity.packetId});
    }

    /**
     * 修改消息正文
     *
     * @param msgEntity 消息实体
     * @return 修改结果
     */
    public boolean updateMsgContent(MsgEntity msgEntity) {
        StringBuilder setCause = new StringBuilder();
        setCause.append("msg_content").append(" = ?");
        StringBuilder whereCause = new StringBuilder();
        whereCause.append("packet_id").append(" = ?");
        return super.update(setCause.toString(), whereCause.toString(), new Object[]{msgEntity.msgContent, msgEntity.packetId});
    }

    /**
     * 修改消息发送状态
     *
     * @param msgEntity 消息实体
     * @return 修改结果
     */
    public boolean updateSendState(MsgEntity msgEntity) {
        StringBuilder setCause = new StringBuilder();
        setCause.append("msg_send_state").append(" = ?");
        StringBuilder whereCause = new StringBuilder();
        whereCause.append("packet_id").append(" = ?");
        // Only the send state changes; the other columns keep their stored values.
        return super.update(setCause.toString(), whereCause.toString(), new Object[]{msgEntity.msgSendState, msgEntity.packetId});
    }

    /**
     * 判断是否有断点.
     *
     * @param chatId 单聊ID
     * @return <li>false:当前会话断点不存在;
     * <li>true:当前会话断点存在
     */
    public boolean checkMsgHasBreakPointByChatId(String chatId) {
        // 获取第一个断点标记为1的消息实体，如果存在则代表有断点消息
        StringBuilder where = new StringBuilder();
        where.append("t_conversation_id").append(" = ?");
        where.append(" and ").append("break_point").append(" = ?");

        // The break-point flag is compared as the string "1"; any matching row in the conversation
        // means a break point exists.
        MsgEntity entity = super.findFirst(where.toString(),
                "order by " + "msg_send_time" + " desc limit 1",
                new String[]{chatId, "1"});
        return entity != null;
    }

    /**
     * 获得包含@XX消息
     *
     * @param chatid
     * @return
     */
    public List<MsgEntity> queryAlterMeNoticeMsgs(String chatid) {
        StringBuilder where = new StringBuilder();
        where.append("t_conversation_id").append(" = ?")
                .append(" and ").append("msg_type").append(" = ?")
                .append(" and ").append("soft_delete").append(" = ?")
                .append(" and ").append("msg_content").append(" LIKE ?");

        // Matches notice messages whose content contains the current user name anywhere, so a user
        // "li" also matches text such as "@lily"; newest first, hidden rows excluded.
        return super.findAll(where.toString(),
                "order by " + "msg_send_time" + " desc",
                new String[]{chatid, "NOTICE", "0", "%" + Commons.getUserName() + "%"});
    }

    /**
     * @param stateColumn 发送状态
     * @param orderColumn 排序的列
     * @return 数据库中所有符合的数据
     */
    public List<MsgEntity> queryMsgsByState(String stateColumn, String orderColumn) {
        StringBuilder where = new StringBuilder();
        where.append("msg_send_state").append(" = ?");
        // orderColumn is placed straight into the SQL text, so it must be a real column name;
        // results are newest first by that column.
        return super.findAll(where.toString(), "order by " + orderColumn + " desc", new String[]{stateColumn});
    }

    /**
     * @param filepath 消息体的filepath路径
     * @return 对应的PubSub消息
     */
    public List<MsgEntity> queryPubsubFileMsgByContent(String filepath) {
        StringBuilder where = new StringBuilder();
        where.append("msg_type").append(" = ?")
                .append(" and ").append("msg_content").append(" LIKE ?");
        // filepath is used as the LIKE pattern without added wildcards, so it matches the whole
        // content unless the caller adds % or _.
        return super.findAll(where.toString(), new String[]{MessageType.NEWS_DOCUMENT.getValue(), filepath});
    }

    /**
     * @param chatId 所属的chatid
     * @return 查询所有发送成功且未隐藏的消息,按发送时间升序
     */
    public List<MsgEntity> queryAllMsgBySendState(String chatId) {
        StringBuilder where = new StringBuilder();
        where.append("t_conversation_id").append(" = ?")
                .append(" and ").append("soft_delete").append(" = ?")
                .append(" and ").append("msg_send_state").append(" = ?");
        // Oldest first, and only rows whose send state equals the SUCCEED enum name.
        return super.findAll(where.toString(), "order by " + "msg_send_time" + " asc",
                new String[]{chatId, "0", State.SendState.SUCCEED.name()});
    }

    /**
     * @param chatId 所属的chatid
     * @param limit  查询行数
     * @return 查询所有发送成功且未隐藏的消息并限制查询条数,按发送时间升序
     */
    public List<MsgEntity> queryAllMsgBySendStateLimit(String chatId, int limit) {
        StringBuilder where = new StringBuilder();
        where.append("t_conversation_id").append(" = ?")
                .append(" and ").append("soft_delete").append(" = ?")
                .append(" and ").append("msg_send_state").append(" = ?");
        // limit is appended as text, so it caps the oldest matching messages rather than the
        // newest.
        return super.findAll(where.toString(), "order by " + "msg_send_time" + " asc limit " + limit,
                new String[]{chatId, "0", State.SendState.SUCCEED.name()});
    }

    /**
     * 获得最后一条可显示的消息
     *
     * @param chatId
     * @return
     */
    public MsgEntity queryLastMsg(String chatId) {
        StringBuilder where = new StringBuilder();
        where.append("t_conversation_id").append(" = ?")
                .append(" and ").append("soft_delete").append(" = ?");
        // Newest visible message by send time, or null when the conversation has none.
        return super.findFirst(where.toString(), "order by " + "msg_send_time" + " desc", new String[]{chatId, "0"});
    }

    /**
     * 获得当前chatid所有消息
     *
     * @param chatId
     * @return
     */
    public List<MsgEntity> queryAllMsgByConversationId(String chatId) {
        StringBuilder where = new StringBuilder();
        where.append("t_conversation_id").append(" = ?");
        // Soft-deleted rows are included, so this counts everything stored for the conversation.
        return super.findAll(where.toString(), new String[]{chatId});
    }

    /**
     * 根据包ID查询消息
     *
     * @param packetId 包ID
     * @return 查询结果,包ID为空时返回null
     */
    public MsgEntity queryMsgByPacketId(String packetId) {
        // An empty or null ID returns null without querying the database.
        if (TextUtils.isEmpty(packetId)) {
            return null;
        }
        StringBuilder where = new StringBuilder();
        where.append("packet_id").append(" = ?");
        return super.findFirst(where.toString(), new String[]{packetId});
    }

    /**
     * 获取本地数据库中与给定消息内容相同的消息
     *
     * @param text 消息内容
     * @return
     */
    public MsgEntity getMsgByContentAndChatId(String text, String chatId) {
        StringBuilder where = new StringBuilder();
        where.append("t_conversation_id").append(" = ?")
                .append(" and ").append("msg_content").append(" = ?");

        // Exact content equality, so it finds only messages with identical text, soft-deleted ones
        // included.
        return super.findFirst(where.toString(),
                new String[]{chatId, text});
    }

    /**
     * 按关键字查询消息实体
     *
     * @param constraint 关键字
     * @param chatId     单聊或者群聊ID
     * @return 查询结果
     */
    public List<MsgEntity> queryMsgByConstraint(String chatId, CharSequence constraint) {
        // 同一个人的消息AND成功消息AND关键字AND消息类型为正文
        StringBuilder where = new StringBuilder();
        where.append("t_conversation_id").append(" = ?")
                .append(" and ").append("msg_send_state").append(" = ?")
                .append(" and ").append("msg_content").append(" LIKE ?")
                .append(" and ").append("msg_type").append(" LIKE ?")
                .append(" and ").append("soft_delete").append(" = ?");
        // The keyword is wrapped as %keyword%, and any type containing TEXT qualifies; e.g.
        // constraint "hi" also matches "this".
        return super.findAll(where.toString(),
                "order by " + "msg_send_time" + " desc",
                new String[]{chatId, "SUCCEED", "%" + constraint + "%", "%TEXT%", "0"});
    }

    /**
     * 获得最大LIMIT条消息
     *
     * @param chatId 所属的ChatID
     * @param limit  最大行
     * @return 查询结果
     */
    public List<MsgEntity> queryMsgsById(String chatId, int limit) {
        StringBuilder where = new StringBuilder();
        where.append("t_conversation_id").append(" = ?")
                .append(" and ").append("soft_delete").append(" = ?");
        // Ordered by row ID descending, so the first element holds the highest ID; e.g. IDs 1 to
        // 10 with limit 3 return 10, 9, 8 and store 10.
        List<MsgEntity> entityList = super.findAll(where.toString(), "order by _id desc limit " + limit, new String[]{chatId, "0"});
        if (entityList != null && !entityList.isEmpty()) {
            lastMsgIndex = entityList.get(0).Id;
        } else {
            // An empty result becomes null, so callers must check for null rather than for an
            // empty list.
            entityList = null;
        }
        return entityList;
    }

    /**
     * @return 上次queryMsgsById查询到的第一条消息的ID
     */
    public long getLastMsgIndex() {
        return lastMsgIndex;
    }

    public List<MsgEntity> getMsgsLoaderByType(String chatId, String msgType, int limit, String fromSendTime) {
        StringBuilder where = new StringBuilder();
        where.append("t_conversation_id").append(" = ?")
                .append(" and ").append("msg_type").append(" LIKE ?")
                .append(" and ").append("soft_delete").append(" = ?")
                .append(" and ").append("msg_send_time").append(" >= ?");

        // msgType is a LIKE pattern, so the caller adds any wildcards. Results are oldest first,
        // from fromSendTime on ("" for the first page), capped at limit.
        List<MsgEntity> entityList = super.findAll(where.toString(),
                "order by " + "msg_send_time" + " asc limit " + limit,
                new String[]{chatId, msgType, "0", fromSendTime});

        return entityList;
    }

    /**
     * 根据消息类型提取消息
     *
     * @param chatId
     * @param msgType
     * @return
     */
    public List<MsgEntity> queryMsgEntityByMsgType(String chatId, String msgType) {
        StringBuilder where = new StringBuilder();
        where.append("t_conversation_id").append(" = ?")
                .append(" and ").append("msg_type").append(" LIKE ?")
                .append(" and ").append("soft_delete").append(" = ?");

        // msgType is a LIKE pattern and results run oldest first with no limit.
        List<MsgEntity> entityList = super.findAll(where.toString(),
                "order by " + "msg_send_time" + " asc",
                new String[]{chatId, msgType, "0"});

        return entityList;
    }


    /**
     * The number of placeholders varies. There are two base conditions, plus one when a paging
     * marker is given: single chats use _id strictly below lastMsgId, all other chats use send time
     * at or before lastRequestTime. queryMsgByLocal must pass arguments that match.
     */
    private String getWhere(String conversationType, String lastMsgId, String lastRequestTime) {
        StringBuilder where = new StringBuilder();
        where.append("t_conversation_id").append(" = ?");
        where.append(" and ").append("soft_delete").append(" = ?");
        // Single chats page by row ID; every other type pages by send time.
        if (ChatEntity.ChatType.SINGLE.equals(conversationType)) {
            if (!TextUtils.isEmpty(lastMsgId)) {
                where.append(" and ").append("_id").append(" < ?");
            }
        } else {
            if (!TextUtils.isEmpty(lastRequestTime)) {
                where.append(" and ").append("msg_send_time").append(" <= ?");
            }
        }
        return where.toString();
    }

    /**
     * 按条件获取消息数据
     *
     * @param conversationType 单聊或群聊
     * @param lastMsgId        最后一条消息ID
     * @param lastRequestTime  最后一条消息时间
     * @param chatId           chatId
     * @param limit            数量
     * @return
     */
    public List<MsgEntity> queryMsgByLocal(String conversationType, String lastMsgId, String lastRequestTime, String chatId, int limit) {
        List<MsgEntity> entities;
        // Each branch passes exactly as many arguments as getWhere adds placeholders for the same
        // inputs, so the two must change together.
        if (ChatEntity.ChatType.SINGLE.equals(conversationType)) {
            if (TextUtils.isEmpty(lastMsgId)) {
                entities = super.findAll(getWhere(conversationType, lastMsgId,
                        lastRequestTime), "order by _id desc limit " + limit, new String[]{chatId, "0"});
            } else {
                entities = super.findAll(getWhere(conversationType, lastMsgId,
                        lastRequestTime), "order by _id desc limit " + limit, new String[]{chatId, "0", lastMsgId});
            }
        } else {
            // The send-time boundary uses <=, so messages sent exactly at lastRequestTime appear
            // again on the next page.
            if (TextUtils.isEmpty(lastRequestTime)) {
                entities = super.findAll(getWhere(conversationType, lastMsgId,
                        lastRequestTime), "order by msg_send_time desc limit " + limit, new String[]{chatId, "0"});
            } else {
                entities = super.findAll(getWhere(conversationType, lastMsgId,
                        lastRequestTime), "order by msg_send_time desc limit " + limit, new String[]{chatId, "0", lastRequestTime});
            }
        }
        return entities;
    }

    /**
     * 查询最新一条非断点的消息实体
     *
     * @param chatId 所属Chat
     * @return 查询结果
     */
    public List<MsgEntity> queryOneMsg(String chatId) {
        StringBuilder where = new StringBuilder();
        where.append("t_conversation_id").append(" = ?")
                .append(" and ").append("break_point").append(" = ?");

        // Returns a list of at most one row, the newest without a break point; soft-deleted rows
        // are not excluded.
        List<MsgEntity> entityList = super.findAll(where.toString(), "order by "
                + "msg_send_time" + " desc limit 1", new String[]{chatId, "0"});
        return entityList;
    }

    @Override
    protected Class<MsgEntity> getEntityClass() {
        // Points every class-scoped base query and delete at the message table.
        return MsgEntity.class;
    }
}
