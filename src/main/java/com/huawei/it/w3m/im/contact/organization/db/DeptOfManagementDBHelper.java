/*
 * Keeps the departments the user manages in table t_dept_of_management, scoped to the current
 * language through Commons.getLanguage(). Rows are cleared with deleteAll and written with a plain
 * saveAll that does no _id lookup first. findAll returns whole entities, while findAllDeptCodes
 * reads only the dept_code column through a raw query.
 */
package com.huawei.it.w3m.im.contact.organization.db;

import android.database.Cursor;

import com.huawei.it.w3m.im.contact.entity.DeptOfManagementEntity;
import com.huawei.w3.mobile.core.utility.Commons;

import java.util.ArrayList;
import java.util.List;

public class DeptOfManagementDBHelper
{
    private static final DeptOfManagementDBHelper instance = new DeptOfManagementDBHelper();

    private final Class<DeptOfManagementEntity> entityClass;

    private final OrganDbManager dbManager;

    private DeptOfManagementDBHelper()
    {
        entityClass = DeptOfManagementEntity.class;
        dbManager = OrganDbHelper.getInstance().getDbManager();
    }

    public static DeptOfManagementDBHelper getInstance()
    {
        return instance;
    }

    /**
     * 删除管理部门表
     */
    public boolean deleteAll()
    {
        String whereCause = "language_type = ?";
        return dbManager.deleteAll(entityClass, whereCause, new Object[] {Commons.getLanguage() });
    }

    /**
     * 批量插入管理部门数据
     */
    public boolean saveAll(List<DeptOfManagementEntity> list)
    {
        // Unlike the department and colleague helpers, no existing _id is looked up before saving.
        return dbManager.saveAll(list);
    }

    /**
     * 获得管理的部门信息
     */
    public List<DeptOfManagementEntity> findAll()
    {
        String whereCause = "language_type = ?";
        return dbManager.findAll(entityClass,whereCause,new String[]{Commons.getLanguage()});
    }

    /***
     * 获得管理部门代码
     */
    public List<String> findAllDeptCodes(){
        StringBuffer sql = new StringBuffer();
        sql.append("select dept_code from ").append("t_dept_of_management").append(" where ");
        sql.append("language_type").append(" = ?");

        Cursor cursor =null;

        try {
            cursor = dbManager.getDatabase().rawQuery(sql.toString(), new String[] {Commons.getLanguage()});
            // An empty result returns null, not an empty list, and so does any exception while
            // reading.
            if( cursor ==null ||cursor.getCount() <=0){
                return null;
            }
            List<String> list = new ArrayList<String>();
            while( cursor.moveToNext()){
                // Column 0 is dept_code, the only column selected.
                list.add(cursor.getString(0));
            }
            return list;
        } catch (Exception e) {
        }finally{
            if( cursor != null){
                cursor.close();
            }
        }
        return null;
    }
}
