/*
 * Stores subscription account records in the t_pubsub table through BaseDBHelper, as one shared
 * instance from getInstance. Rows are looked up by pubsub_id rather than by the numeric _id. For
 * that reason saveOrUpdate first copies the stored _id into the entity, then hands it to the base
 * class. syncPubsub takes a comma-separated id list and rewrites the subscribed flag of every
 * stored row to match it. Most single-row methods are synchronized on the instance.
 */
package com.huawei.it.w3m.im.subscription.db;

import android.database.Cursor;
import android.util.Log;

import com.huawei.it.w3m.im.commom.db.BaseDBHelper;
import com.huawei.it.w3m.im.commom.handler.DbExceptionHandler;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;

import java.util.List;

/**
 * 
 * <p> 标题：PubsubDBHelper </p>
 * <p> 描述：TODO(订阅号详情类数据库操作)</p>
 */

public class PubsubDBHelper extends BaseDBHelper<PubsubEntity> {
    protected String TAG = getClass().getSimpleName();
    
    private volatile static PubsubDBHelper pubsubDBHelper;
    
    private PubsubDBHelper() {}
    
    /**
     * <p> 描述：单例获取pubsubDBHelper实例</p>
     * @return PubsubDBHelper pubsubDBHelper实例
     */
    public static synchronized PubsubDBHelper getInstance() {
        if (null == pubsubDBHelper) {
            pubsubDBHelper = new PubsubDBHelper();
        }
        return pubsubDBHelper;
    }
    
    /**
     * <p> 描述：通过主键查找订阅号实体</p>
     * @param idValue 主键
     * @return PubsubEntity 订阅号实体
     */
    public synchronized PubsubEntity findById(String idValue) {
        String where = "pubsub_id = ?";
        return findFirst(where, new String[] {idValue});
    }
    
    /**
     * <p> 描述：重写父类saveOrUpdateAll方法</p>
     */
    @Override
    public boolean saveOrUpdateAll(List<PubsubEntity> list) {
    	
        return saveAll(list);
    }
    
    /**
     * <p> 描述：重写父类saveOrUpdate方法</p>
     */
    @Override
    public synchronized boolean saveOrUpdate(PubsubEntity entity) {
        // getId fills entity.Id from the stored row with the same pubsub_id, if one exists, before
        // the base class save or update runs.
        getId(entity);
        return super.saveOrUpdate(entity);
    }
    
    /**
     * <p> 描述：判断订阅号是否存在</p>
     * @return boolean true表示存在，false表示不存在
     */
    public synchronized boolean isExist(String pubsubId) {
        return findById(pubsubId) == null ? false : true;
    }
    
    @Override
    protected Class<PubsubEntity> getEntityClass() {
        return PubsubEntity.class;
    }
    
    /**
     * <p> 描述：同步订阅号</p>
     */
    public boolean syncPubsub(String pubstricbedPubsubs) {
        try {
            // Example: "'a','b'" becomes the ids a and b and the placeholders "?,?", one per id,
            // bound as parameters.
            String[] ids = splitPubsubIds(pubstricbedPubsubs);
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < ids.length; i++) {
                if (i > 0) {
                    placeholders.append(",");
                }
                placeholders.append("?");
            }
            // Rows outside the list are set to '0' and rows in it to '1', so afterwards the flag
            // mirrors the list; ids with no stored row are not created.
            dbManager.getDatabase().execSQL(
                    "UPDATE t_pubsub SET pubsub_is_subscribed= '0' WHERE pubsub_id NOT IN (" + placeholders + ")", ids);
            dbManager.getDatabase().execSQL(
                    "UPDATE t_pubsub SET pubsub_is_subscribed= '1' WHERE pubsub_id IN (" + placeholders + ")", ids);
            Log.d(TAG, "[method: syncPubsub] local data sync success!");
            return true;
        } catch (Exception localException) {
            // Any failure in splitting or in either statement is passed to DbExceptionHandler and
            // reported as false.
            DbExceptionHandler.Handle(LOG_TAG, localException);
        }
        return false;
    }
    
    /**
     * Splits on commas, trims each part and removes one pair of surrounding single quotes, turning
     * a doubled quote inside into one: " 'a', 'it''s' ,b" gives a, it's and b. Null input yields
     * one null id and blank input yields none, so the SQL lists get one placeholder or none.
     */
    private static String[] splitPubsubIds(String pubsubIds) {
        if (pubsubIds == null) {
            return new String[] {null};
        }
        if (pubsubIds.trim().length() == 0) {
            return new String[0];
        }
        String[] ids = pubsubIds.split(",");
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i].trim();
            if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
                id = id.substring(1, id.length() - 1).replace("''", "'");
            }
            ids[i] = id;
        }
        return ids;
    }
    
    /**
     * <p> 描述：重写删除方法</p>
     * @return boolean  true表示删除成功
     */
    @Override
    public synchronized boolean delete(PubsubEntity entity) {
        // Deletes by the entity's pubsub_id rather than by its row id; the entity must not be
        // null, because its field is read here.
        return deleteById(entity.pubsubId);
    }
    
    /**
     * <p> 描述：根据主键删除</p>
     * @param idValue 主键
     * @return boolean  true表示删除成功
     */
    public synchronized boolean deleteById(String idValue) {
        // Calls super.delete directly; calling this.delete would loop back here through the
        // overriding delete.
        return super.delete(findById(idValue));
    }
    
    /**
     * <p> 描述：重写父类saveAll方法</p>
     */
    @Override
    public boolean saveAll(List<PubsubEntity> list) {
        return super.saveAll(list);
    }
    
    /**
     * Sets entity.Id to the _id of the stored row with the same pubsub_id. When no row exists, the
     * _id is 0 or the query fails, the entity is left as it was, and the cursor is closed in every
     * case.
     */
    private void getId(PubsubEntity entity) {
        if (entity != null && entity.pubsubId != null) {
            String sql = "select _id from t_pubsub where pubsub_id = ?";
            Cursor cursor = null;
            try {
                cursor = dbManager.getDatabase().rawQuery(sql, new String[] {entity.pubsubId});
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        int id = cursor.getInt(0);
                        if (id != 0) {
                            entity.Id = id;
                        }
                    }
                }
            } catch (Exception e) {
                
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
    
    /**
     * <p> 描述：获取数据库所有公有订阅号</p>
     * @return List<PubsubEntity> 所有公有订阅号
     */
    public List<PubsubEntity> findAllCommonTypePubsub() {
        // The ORDER BY is appended to the where text, so the results are common-type subscribed
        // accounts sorted by sortLetterName, then by pubsub_letter_index.
        String where = "node_type = ? and pubsub_is_subscribed= '1' order by sortLetterName,pubsub_letter_index";
        return super.findAll(where, new String[] {"common"});
    }
    
}
