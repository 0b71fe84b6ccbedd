/*
 * Stores MyDynamicEntity rows through the BaseDBHelper base and hands out one lazily created
 * shared instance. It adds four targeted operations. One rewrites the time column of the row
 * matched by packet id, and one fetches the first row with a given packet id. Another fetches the
 * first row whose resource URL matches and whose comment equals a localized app string. The last
 * lists the newest rows up to a limit.
 */
package com.huawei.it.w3m.im.chat.db;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.entity.MyDynamicEntity;
import com.huawei.it.w3m.im.commom.db.BaseDBHelper;

import java.util.List;

public class MyDynamicDbHelper extends BaseDBHelper<MyDynamicEntity> {

    private static MyDynamicDbHelper instance;

    /**
     * Synchronized so that two threads calling at once for the first time cannot each create an
     * instance.
     */
    public synchronized static MyDynamicDbHelper getInstance() {
        if (instance == null) {
            instance = new MyDynamicDbHelper();
        }
        return instance;
    }

    @Override
    protected Class<MyDynamicEntity> getEntityClass() {
        return MyDynamicEntity.class;
    }

    public boolean updateTime(MyDynamicEntity entity) {
        String setSql = MyDynamicEntity.COLUMN_TIME + " = ?";
        String whereSql = MyDynamicEntity.COLUMN_PACKET_ID + " = ?";
        // The array order must follow the placeholders: time fills the SET clause and packetId
        // fills the WHERE clause.
        return super.update(setSql, whereSql, new Object[]{entity.time, entity.packetId});
    }

    public MyDynamicEntity findByPacketIdy(MyDynamicEntity entity) {
        String whereSql = MyDynamicEntity.COLUMN_PACKET_ID + " = ?";
        return super.findFirst(whereSql, new String[]{entity.packetId});
    }

    public MyDynamicEntity findByUrlAndContent(MyDynamicEntity entity) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(MyDynamicEntity.COLUMN_RESOURCE_URL).append(" = ?");
        sqlBuilder.append(" and ").append(MyDynamicEntity.COLUMN_COMMENT).append(" = ?");
        // The comment is matched against the app's localized string resource, so the row found
        // depends on the current locale's text.
        return super.findFirst(sqlBuilder.toString(),
                new String[] {entity.resourceUrlAndroid, W3mApp.getInstance().getString(R.string.my_dynamic_support)});
    }

    public List<MyDynamicEntity> queryAll(int num) {
        // num is concatenated into the clause, so 20 yields "order by time desc limit 20".
        return super.findAll(null, "order by time desc limit " + num, null);
    }

}
