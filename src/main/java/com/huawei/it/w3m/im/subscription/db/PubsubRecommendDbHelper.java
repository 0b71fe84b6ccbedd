/*
 * Stores recommendation entities keyed by pubsub_id through BaseDBHelper, as one shared instance
 * from getInstance. Deleting a single entity goes through deleteById, and deleting a list removes
 * every matching row with one IN query.
 */
package com.huawei.it.w3m.im.subscription.db;

import com.huawei.it.w3m.im.commom.db.BaseDBHelper;
import com.huawei.it.w3m.im.subscription.entity.PubsubRecommendEntity;

import java.util.List;

/**
 * <p> 功能描述:订阅号发现dbHelper，存储订阅号推荐和订阅号操作结果</p> 
 */

public class PubsubRecommendDbHelper extends BaseDBHelper<PubsubRecommendEntity> {
    private PubsubRecommendDbHelper() {
    }

    private volatile static PubsubRecommendDbHelper mPubsubRecommendDbHelper;

    public static synchronized PubsubRecommendDbHelper getInstance() {
        if (null == mPubsubRecommendDbHelper) {
            mPubsubRecommendDbHelper = new PubsubRecommendDbHelper();
        }
        return mPubsubRecommendDbHelper;
    }

    @Override
    protected Class<PubsubRecommendEntity> getEntityClass() {
        return PubsubRecommendEntity.class;
    }

    public synchronized PubsubRecommendEntity findById(String idValue) {
        String where = "pubsub_id = ?";
        return findFirst(where, new String[] { idValue });
    }

    @Override
    public synchronized boolean delete(PubsubRecommendEntity entity) {
        // Routes to deleteById, so the row is found by pubsub_id before the base delete runs.
        return deleteById(entity.pubsubId);
    }
    
    /**
     * Builds one ? per entity and binds its pubsubId: two entities with ids x and y give
     * "pubsub_id IN (?,?)" with the args x and y. A null list throws when size() is read.
     */
    public boolean deleteByPubsubRecommendList(List<PubsubRecommendEntity> deletepubsuibrecommendlist){
    	String deletepubsubids="";
    	String[] deletepubsubidargs = new String[deletepubsuibrecommendlist.size()];
    	for( int i =0;i<deletepubsuibrecommendlist.size();i++ ){
    	    deletepubsubidargs[i] = deletepubsuibrecommendlist.get(i).pubsubId;
    	    deletepubsubids +="?";
            if( i != deletepubsuibrecommendlist.size() -1 ){
                deletepubsubids+=",";
            }
        }
        String sql = "pubsub_id IN (" + deletepubsubids + ")";
    	return deleteAll(sql, deletepubsubidargs);
    }

    public List<PubsubRecommendEntity> findAllOrderbyRecommendTime() {
        // No filter; rows come back with the newest recommendation time first.
        return super.findAll(null, "order by " + PubsubRecommendEntity.COLUMN_RECOMMENDTIME + " desc", null);
    }

    // 调用父类删除，避免与重写的delete互相递归
    public boolean deleteById(String idValue) {
        return super.delete(findById(idValue));
    }

}
