/*
 * Stores and queries RoomEntity rows in the t_room table through BaseDBHelper, using one lazily
 * created shared instance. Every save path goes through save: saveAll, saveOrUpdate and
 * saveOrUpdateAll. save first looks up the row's local _id for the room and language, so a save
 * updates the existing row instead of adding another. getId reads the language from Commons, while
 * the language-scoped update and query read it from LanguageUtil. The partial update methods each
 * rewrite chosen columns of every row with the given room_id. getRoomMember parses the stored
 * member JSON into contacts and can filter them by spelling.
 */
package com.huawei.it.w3m.im.chat.db;

import android.database.Cursor;
import android.text.TextUtils;

import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.commom.db.BaseDBHelper;
import com.huawei.it.w3m.im.commom.util.LanguageUtil;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;
import com.huawei.w3.mobile.core.utility.Commons;

import java.util.ArrayList;
import java.util.List;

public class RoomDbHelper extends BaseDBHelper<RoomEntity> {

    private static RoomDbHelper instance;

    public synchronized static RoomDbHelper getInstance() {
        if (instance == null) {
            instance = new RoomDbHelper();
        }
        return instance;
    }

    @Override
    public RoomEntity findFirst(String whereSql, String[] params) {
        // Throws IllegalArgumentException if the entity class is missing, the WHERE clause is
        // empty, or params is null or empty. A one-element array holding a null roomId still
        // passes this check.
        if (getEntityClass() == null || TextUtils.isEmpty(whereSql) || params == null || params.length == 0) {
            throw new IllegalArgumentException("argument is null");
        }
        return super.findFirst(whereSql, params);
    }

    // Looks up the local row id of the room so that saving updates the existing row; 0 means insert
    private void getId(RoomEntity entity) {
        // A null entity or a blank roomId returns without touching Id, so any Id already set is
        // kept.
        if (entity == null || TextUtils.isEmpty(entity.roomId)) {
            return;
        }
        // The key is both room_id and language, so the same room stored under another language is
        // a separate row.
        String sql = "select _id from t_room where room_id = ? and language_type = ? ";
        Cursor cursor = null;
        try {
            cursor = dbManager.getDatabase()
                    .rawQuery(sql, new String[] {entity.roomId, Commons.getLanguage()});
            if (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                // A zero or negative _id is treated as no match.
                if (id > 0) {
                    entity.Id = id;
                } else {
                    entity.Id = 0;
                }
            } else {
                entity.Id = 0;
            }
        } catch (Exception e) {
            // Any query failure also resets Id to 0, so the save that follows falls back to an
            // insert.
            entity.Id = 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public synchronized boolean save(RoomEntity t) {
        getId(t);
        // This calls the base saveOrUpdate on purpose. The overridden saveOrUpdate here calls save
        // again, so calling it would recurse forever.
        return super.saveOrUpdate(t);
    }

    @Override
    public boolean saveAll(List<RoomEntity> list) {
        // The loop does not stop at a failure. With three rooms where only the second fails, the
        // result is false, but the first and third are still saved. An empty list returns true.
        boolean son = true;
        for (RoomEntity entity : list) {
            boolean r = this.save(entity);
            if (!r) {
                son = false;
            }
        }
        return son;
    }

    @Override
    public boolean saveOrUpdate(RoomEntity t) {
        // Sends the base-style save-or-update through save so that it also gets the id lookup.
        return save(t);
    }

    @Override
    public boolean saveOrUpdateAll(List<RoomEntity> list) {
        return saveAll(list);
    }

    @Override
    public boolean update(RoomEntity entity) {
        String whereSql = "room_id = ?";
        // The match is on room_id alone, so rows for the room in every language are overwritten
        // with this entity.
        return super.update(entity, whereSql, new String[]{entity.roomId});
    }

    public void updateKiched(RoomEntity roomEntity) {
        String setSql = "is_kiched = ?";
        String whereSql = "room_id = ?";
        // The values follow the placeholders: the new flag first, then the room id for the WHERE
        // clause.
        super.update(setSql, whereSql, new Object[]{roomEntity.isKiched, roomEntity.roomId});
    }

    public void updateRoomName(RoomEntity roomEntity) {
        String setSql = "room_name = ?";
        String whereSql = "room_id = ?";
        super.update(setSql, whereSql, new Object[]{roomEntity.roomName, roomEntity.roomId});
    }

    public void updateSpelling(RoomEntity roomEntity) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("room_name").append(" = ? ");
        sqlBuilder.append(", ").append("root_all_spelling").append(" = ?");
        String whereSql = "room_id = ?";
        // The name and its spelling are written in one statement.
        super.update(sqlBuilder.toString(), whereSql,
                new Object[]{roomEntity.roomName, roomEntity.rootAllSpelling, roomEntity.roomId});
    }

    public void updateDismiss(RoomEntity roomEntity) {
        String setSql = "is_dismiss = ?";
        String whereSql = "room_id = ?";
        super.update(setSql, whereSql, new Object[]{roomEntity.isDismiss, roomEntity.roomId});
    }

    public void updateOwnersAndMenbers(RoomEntity roomEntity) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("room_owners").append(" = ? ");
        sqlBuilder.append(", ").append("room_count").append(" = ? ");
        sqlBuilder.append(", ").append("room_menbers").append(" = ?");
        String whereSql = "room_id = ?";
        // The values go owners, count, members to match this SET clause.
        super.update(sqlBuilder.toString(), whereSql,
                new Object[]{roomEntity.roomOwners, roomEntity.roomCount, roomEntity.roomMenbers, roomEntity.roomId});
    }

    public void updateMenbers(RoomEntity roomEntity) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("room_menbers").append(" = ?");
        String whereSql = "room_id = ?";
        super.update(sqlBuilder.toString(), whereSql, new Object[]{roomEntity.roomMenbers, roomEntity.roomId});
    }

    public void updateRoomInfo(RoomEntity roomEntity) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("room_menbers").append(" = ?");
        sqlBuilder.append(", ").append("room_owners").append(" = ?");
        sqlBuilder.append(", ").append("room_count").append(" = ?");
        String whereSql = "room_id = ?";
        // These are the same three columns as updateOwnersAndMenbers in a different order, and the
        // array follows this clause's order.
        super.update(sqlBuilder.toString(), whereSql,
                new Object[]{roomEntity.roomMenbers, roomEntity.roomOwners, roomEntity.roomCount, roomEntity.roomId});
    }

    public void updateRoomCount(RoomEntity roomEntity) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("room_count").append(" = ?");
        String whereSql = "room_id = ?";
        super.update(sqlBuilder.toString(), whereSql, new Object[]{roomEntity.roomCount, roomEntity.roomId});
    }

    public boolean updateByLanguage(RoomEntity chartEntity) {
        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append("room_id").append(" = ?").append(" and ")
                .append("language_type").append(" = ?");
        // The match is on both the room and the current language from LanguageUtil, so other
        // language rows stay untouched.
        return super.update(chartEntity, whereBuilder.toString(),
                new String[] {chartEntity.roomId, LanguageUtil.getLanguage()});
    }

    public RoomEntity queryRoomInfoByRoomId(String roomId) {
        String whereSql = "room_id = ?";
        // Only room_id is matched, so if several language rows exist, the row returned is
        // whichever one the base findFirst yields first.
        return super.findFirst(whereSql, new String[]{roomId});
    }

    public void deleteByRoomId(String roomId) {
        String whereSql = "room_id = ?";
        // Removes the room's rows for every language.
        super.deleteAll(whereSql, new String[]{roomId});
    }

    public RoomEntity queryRoomInfoByLanguage(String roomId) {
        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append("room_id").append(" = ?").append(" and ")
                .append("language_type").append(" = ?");
        return super.findFirst(whereBuilder.toString(), new String[]{roomId, LanguageUtil.getLanguage()});
    }

    @Override
    protected Class<RoomEntity> getEntityClass() {
        return RoomEntity.class;
    }

    public List<ContactEntity> getRoomMember(String roomId, String searchStr) {
        // Reads the row for the current language. If there is none, an empty list is returned
        // rather than null.
        RoomEntity entity = RoomDbHelper.getInstance().queryRoomInfoByLanguage(roomId);
        if (entity == null) {
            return new ArrayList<>();
        }
        if (TextUtils.isEmpty(searchStr)) {
            // With no search text, the parsed member list is returned unfiltered.
            return JsonUtils.parseJson2List(entity.roomMenbers, ContactEntity.class);
        } else {
            List<ContactEntity> arrayList = new ArrayList<>();
            List<ContactEntity> list = JsonUtils.parseJson2List(entity.roomMenbers, ContactEntity.class);
            for (ContactEntity contactEntity : list) {
                // A case-sensitive substring test: "zh" keeps "zhangsan" but not "Zhang".
                if (contactEntity.nameSpelling.contains(searchStr)) {
                    arrayList.add(contactEntity);
                }
            }
            return arrayList;
        }
    }

}
