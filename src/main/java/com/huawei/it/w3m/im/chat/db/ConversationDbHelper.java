package com.huawei.it.w3m.im.chat.db;

import android.database.Cursor;
import android.text.TextUtils;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.handler.ConversationHandler;
import com.huawei.it.w3m.im.chat.handler.MsgHandler;
import com.huawei.it.w3m.im.commom.db.BaseDBHelper;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.db.W3mImDBHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.LanguageUtil;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.w3.mobile.core.datastorage.database.exception.DbException;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.List;

public class ConversationDbHelper extends BaseDBHelper<ConversationEntity> {
    private static final String TAG = "ConversationDbHelper";
    private static ConversationDbHelper instance;

    /**
     * 获取实例方法
     *
     * @return 实例对象
     */
    public static synchronized ConversationDbHelper getInstance() {
        if (instance == null) {
            instance = new ConversationDbHelper();
        }
        return instance;
    }


    @Override
    public ConversationEntity findFirst(String where, String params[]) {
        // Rejects an empty where clause and an absent or empty params array, so every lookup needs
        // at least one bound value.
        if (getEntityClass() == null || TextUtils.isEmpty(where) || params == null || params.length == 0) {
            throw new IllegalArgumentException("argument is null");
        }
        return super.findFirst(where, params);
    }


    @Override
    public boolean update(ConversationEntity obj) {
        // Rows are matched by conversation_id, not _id.
        return super.update(obj, "conversation_id = ?", new String[]{obj.conversationId});
    }

    public boolean updateByLanguage(ConversationEntity obj) {
        // Also limited to the current language, so rows stored under another language_type stay
        // unchanged.
        return super.update(obj, "conversation_id = ? and language_type = ?", new String[]{obj.conversationId, LanguageUtil.getLanguage()});
    }

    public boolean updateConversationName(ConversationEntity obj) {
        return super.update("conversation_name = ?", "conversation_id = ?", new Object[]{obj.conversationName, obj.conversationId});
    }

    public boolean updateConversationName(String name, String conversationId) {
        return super.update("conversation_name = ?", "conversation_id = ?", new Object[]{name, conversationId});
    }

    @Override
    protected Class<ConversationEntity> getEntityClass() {
        return ConversationEntity.class;
    }


    /**
     * Description:根据会话ID 删除会话数据
     *
     * @param conversationId conversationId
     */
    public void deleteByConversationId(String conversationId) {
        super.deleteAll("conversation_id = ?",
                new String[]{conversationId});
    }

    /**
     * Description:根据 会话ID 获取会话数据
     *
     * @param conversationId conversationId
     * @return conversationEntity conversationEntity
     */
    public ConversationEntity queryConversationInfoByConversationId(String conversationId) {
        ConversationEntity conversationEntity = null;
        if (TextUtils.isEmpty(conversationId)) {
            return conversationEntity;
        }
        conversationEntity = super.findFirst("conversation_id = ?",
                new String[]{conversationId});
        return conversationEntity;
    }

    /**
     * Description: 根据搜索条件，检索会话列表的会话
     *
     * @param searchKey 查找条件 (拼写or名字)
     * @return 会话列表CURSOR
     */
    public Cursor getConversationListBySearch(String searchKey) throws DbException {
        String likeStr;
        if (searchKey == null) {
            likeStr = "%%";
        } else {
            likeStr = "%" + searchKey + "%";
        }
        String rowSql = generateConversationListSearchSql(!TextUtils.isEmpty(searchKey));

        return W3mImDBHelper.getInstance().getDbManager().getDatabase().rawQuery(rowSql, new String[]{likeStr, likeStr, likeStr, likeStr});
    }

    /**
     * Description: 根据不同的语言环境，生成相对应的搜索会话的sql语句
     *
     * @return String
     */
    private String generateConversationListSearchSql(boolean search) {
        StringBuffer sql = new StringBuffer();
        String pubsubNameColumn;
        // Chooses only the column returned as _name. The pubsub filter further down always tests
        // pubsub_name.
        if ("en".equalsIgnoreCase(Commons.getLanguage())) {
            pubsubNameColumn = "pubsub_name_en";
        } else {
            pubsubNameColumn = "pubsub_name";
        }
        sql.append("select s.* , t.* from ");
        sql.append("t_conversation").append(" s");
        sql.append(" left join (");
        sql.append("select distinct contacts_id _id , nick_name _name from t_contacts");
        sql.append(" where name_spelling like ?");
        // The language is written into the SQL text, not bound as a parameter.
        sql.append(" and language_type = '").append(LanguageUtil.getLanguage()).append("'");
        sql.append(" union all ");
        sql.append("select room_id _id , room_name _name from t_room r");
        sql.append(" where r.root_all_spelling like ?");
        sql.append(" and language_type = '").append(LanguageUtil.getLanguage()).append("'");
        sql.append(" union all ");
        sql.append("select conversation_id _id , conversation_name _name from t_conversation");
        sql.append(" where conversation_id like ?");
        sql.append(" and conversation_type = 'PUBSUB_RECOMMEND'");
        sql.append(" union all ");
        sql.append("select pubsub_id _id ,");
        sql.append(pubsubNameColumn).append(" _name from t_pubsub where ");
        sql.append("pubsub_name like ? ");
        // The left join keeps every conversation row, with null t columns where nothing matched;
        // with a search key only matched rows stay. Because the branches use union all, a
        // conversation matched by several branches appears once per match.
        sql.append(") t on s.conversation_id");
        sql.append(" = t._id");
        // Only rows with content are returned: pinned first, then newest top_time, then newest
        // conversation_time, capped at 50 rows.
        sql.append(" where s.conversation_content not null").append(search ? " and t._id not null" : "");
        sql.append(" order by is_top desc, top_time desc,");
        sql.append("conversation_time desc limit 50");
        return sql.toString();
    }

    /**
     * Description: 修改时间和置顶状态
     */
    public boolean setTop(ConversationEntity conversationEntity) {
        boolean isSuccess = false;
        if (conversationEntity != null) {
            StringBuilder where = new StringBuilder();
            where.append("top_time").append(" = ? , ");
            where.append("is_top").append(" = ?");
            isSuccess = super.update(where.toString(), "conversation_id = ?",
                    new Object[]{conversationEntity.topTime, conversationEntity.isTop, conversationEntity.conversationId});
        }
        return isSuccess;
    }

    /**
     * Description:更新时间
     */
    public boolean updateTop(ConversationEntity conversationEntity) {
        boolean isSuccess = false;
        if (conversationEntity != null) {
            StringBuilder where = new StringBuilder();
            where.append("conversation_time").append(" = ? , ");
            where.append("is_top").append(" = ?");
            isSuccess = super.update(where.toString(), "conversation_id = ?",
                    new Object[]{conversationEntity.conversationTime, conversationEntity.isTop, conversationEntity.conversationId});
        }
        return isSuccess;
    }

    /**
     * 给定userid pubsubid 共同获取会话ID
     * 在本地数据库保存当前id和type
     */
    public synchronized String getChatId(String currentChatId, String currentChatType) {
        String chatId;//最终生成的chatid，会话id
        ConversationEntity conversationEntity = queryConversationInfoByConversationId(currentChatId);
        if (conversationEntity == null && !TextUtils.isEmpty(currentChatId) && !TextUtils.isEmpty(currentChatType)) {
            conversationEntity = new ConversationEntity();
            conversationEntity.conversationId = currentChatId;
            conversationEntity.conversationType = currentChatType;
            ConversationDbHelper.getInstance().save(conversationEntity);
            chatId = currentChatId;
        } else {
            chatId = conversationEntity != null ? conversationEntity.conversationId : null;
        }
        return chatId;
    }

    /**
     * Re-reads after saving, so the returned entity carries the stored values. A failed save
     * returns null.
     */
    public synchronized ConversationEntity initialConversation(String currentChatId, String currentChatType) {
        ConversationEntity conversationEntity = queryConversationInfoByConversationId(currentChatId);
        if (conversationEntity == null && !TextUtils.isEmpty(currentChatId) && !TextUtils.isEmpty(currentChatType)) {
            conversationEntity = new ConversationEntity();
            conversationEntity.conversationId = currentChatId;
            conversationEntity.conversationType = currentChatType;
            boolean save = ConversationDbHelper.getInstance().save(conversationEntity);
            if (save) {
                conversationEntity = queryConversationInfoByConversationId(currentChatId);
            } else {
                conversationEntity = null;
            }
        }
        return conversationEntity;
    }

    /**
     * Sets obj.Id to the existing row's _id, so saveOrUpdate updates that row instead of inserting
     * a second one for the same conversation_id. Id is 0 when no row exists, the id is not
     * positive, or the query throws; a failed query is treated as a new record.
     */
    private void getId(ConversationEntity obj) {
        if (obj == null || TextUtils.isEmpty(obj.conversationId)) {
            return;
        }
        String sql = "select _id from t_conversation where conversation_id = ?";
        android.database.Cursor cursor = null;
        try {
            cursor = dbManager.getDatabase().rawQuery(sql, new String[]{obj.conversationId});
            if (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                if (id > 0) {
                    obj.Id = id;
                    return;
                }
            }
            obj.Id = 0;
            return;
        } catch (Exception e) {
            // query failed: treat as a new record
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        obj.Id = 0;
    }

    @Override
    public synchronized boolean save(ConversationEntity obj) {
        getId(obj);
        return super.saveOrUpdate(obj);
    }

    @Override
    public boolean saveAll(List<ConversationEntity> params) {
        boolean isSuccess = true;
        for (ConversationEntity conversationEntity : params) {
            if (!save(conversationEntity)) {
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    @Override
    public boolean saveOrUpdate(ConversationEntity obj) {
        return save(obj);
    }

    @Override
    public boolean saveOrUpdateAll(List<ConversationEntity> objs) {
        return saveAll(objs);
    }

    /**
     * 更新T_conversation 表unread_count
     *
     * @param conversationId 会话ID
     * @return boolean
     */
    public boolean clearUnreadMsgNumber(String conversationId) {
        //更新未读消息
        ConversationEntity conversationEntity = queryConversationInfoByConversationId(conversationId);
        if (conversationEntity == null) {
            return false;
        }
        conversationEntity.unreadCount = 0;
        String where = "unread_count = " + conversationEntity.unreadCount;
        return super.update(where, "conversation_id = ?",
                new Object[]{conversationId});//更新未读消息
    }

    /**
     * Returns 0 when the query throws or yields no row.
     */
    public int getAllUnreadNum() {
        int msgNum = 0;
        android.database.Cursor cursor = null;
        try {
            cursor = dbManager.getDatabase().rawQuery("select sum(unread_count) from t_conversation", null);
            if (cursor.moveToNext()) {
                msgNum = cursor.getInt(0);
            }
        } catch (Exception e) {
            LogTools.e(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return msgNum;
    }

    /**
     * Description: 更新会话和消息
     *
     * @param conversationEntity conversationEntity
     * @param messageEntity      messageEntity
     */

    public void updateSendLastmsg(ConversationEntity conversationEntity, MsgEntity messageEntity) {
        if (conversationEntity == null) {
            return;
        }
        MsgDbHelper messageDbHelper = MsgDbHelper.getInstance();

        // PUBSUB_MSG LIST页 展示: PUBLISHER:  FILE, IMAGE...
        String content = messageEntity.msgContent;
        if (ChatEntity.ChatType.PUBSUB.equals(messageEntity.conversationType)) {
            content = MsgHandler.getInstance().resolvePubsubLastMsg(content);
        }
        if (messageEntity.msgType.equals(MessageType.TEXT_PLAIN.name())) {
            content = MsgHandler.getInstance().parseAnimated(content);
        }
        if (messageEntity.msgType.equals(MessageType.TODO.name())) {
            content = MsgHandler.getInstance().parseTodoUrgeContent(content);
        }

        MsgEntity byPacketId = messageDbHelper.queryMsgByPacketId(messageEntity.packetId);
        if (byPacketId == null) {
            messageDbHelper.save(messageEntity);
        } else {
            messageDbHelper.update(messageEntity);
        }

        // 更新 会话未读数 和 会话内容 区分会话类型
        conversationEntity.conversationTime = messageEntity.msgSendTime;
        // PUBSUB 的会话内容 只显示 PUBLISHER:  FILE, IMAGE 不要加
        if (ChatEntity.ChatType.PUBSUB.equals(messageEntity.conversationType)) {
            content = MsgHandler.getInstance().resolvePubsubLastMsg(content);
        } else if (ChatEntity.ChatType.SINGLE.equals(conversationEntity.conversationType)) {
            // A single chat with no name takes the contact's nick name, looked up with the
            // conversation id as the account.
            if (TextUtils.isEmpty(conversationEntity.conversationName)) {
                ContactEntity contactEntity = ContactDBHelper.getInstance().findByAccount(conversationEntity.conversationId);
                if (contactEntity != null) {
                    conversationEntity.conversationName = contactEntity.nickName;
                }
            }
        }
        if (messageEntity.msgType.equals(MessageType.TEXT_PLAIN)) {//处理动画
            content = MsgHandler.getInstance().parseAnimated(content);
        }
        if (messageEntity.msgType.equals(MessageType.TODO)) {
        }

        conversationEntity.conversationContent = ConversationHandler.getInstance().setContent(
                W3mApp.getInstance().getApplicationContext(), content, messageEntity.msgType, messageEntity.SenderName, messageEntity.msgSender);
        conversationEntity.addUnreadNum(false);
        update(conversationEntity);
    }

}
