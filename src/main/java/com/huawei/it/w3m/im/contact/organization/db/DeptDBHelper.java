/*
 * Stores and queries department rows in table t_depts, each scoped to the current language from
 * Commons.getLanguage(). Reads go through the shared OrganDbManager with parameterised where
 * clauses, and the tree queries also require state "1". Writes come in two forms: saveAll looks up
 * each entity's stored _id through getId before calling saveOrUpdateAll, while rawSaveAll sends
 * the whole list as one multi-row insert statement.
 */
package com.huawei.it.w3m.im.contact.organization.db;

import android.database.Cursor;
import android.text.TextUtils;

import com.huawei.it.w3m.im.contact.entity.DeptEntity;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DeptDBHelper
{
    private static final DeptDBHelper instance = new DeptDBHelper();

    private final Class<DeptEntity> entityClass;

    private final OrganDbManager dbManager;

    private DeptDBHelper()
    {
        entityClass = DeptEntity.class;
        dbManager = OrganDbHelper.getInstance().getDbManager();
    }

    public static DeptDBHelper getInstance()
    {
        return instance;
    }

    /***
     * 查找部门的子部门、上级部门及同级部门
     */
    public List<DeptEntity> findOrganization(DeptEntity entity)
    {
        if( entity ==null){
            return null;
        }

        // The entity's own code bound to higer_dept_code returns its children. Its higher code
        // bound to dept_code returns its parent, and bound to higer_dept_code returns its
        // siblings, including the entity itself.
        String whereCause = "language_type = ? and state = ? and ( higer_dept_code = ? or dept_code = ? or higer_dept_code = ? )";

        List<DeptEntity> list = dbManager.findAll(
            entityClass,
            whereCause,
            new String[] {Commons.getLanguage(),"1",entity.deptCode,entity.higherDeptCode,entity.higherDeptCode} );

        return list;
    }

    public DeptEntity findByCode(String code)
    {
        String whereCause = "dept_code = ? and language_type = ?";
        // Unlike the tree queries, no state filter is applied here.
        return dbManager.findFirst(entityClass, whereCause, new String[] {code, Commons.getLanguage() });
    }

    public List<DeptEntity> findChildren(Collection<String> codes)
    {
        if( codes ==null || codes.isEmpty()){
            // Returns null rather than an empty list when no codes are given.
            return null;
        }
        String whereCause = "higer_dept_code in (";
        List<String> params = new ArrayList<String>();

        StringBuilder sqlBuilder = new StringBuilder(whereCause);
        for (String code : codes)
        {
            sqlBuilder.append("?,");
            params.add(code);
        }

        sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
        // For codes A and B the clause becomes "higer_dept_code in (?,?) and state = ? and
        // language_type = ?", so params holds the codes first, then "1", then the language.
        sqlBuilder.append(") and ").append("state").append(" = ? and ").append("language_type").append(" = ?");

        params.add("1");
        params.add(Commons.getLanguage());

        return dbManager.findAll(entityClass, sqlBuilder.toString(), params.toArray(new String[params.size()]));

    }

    public boolean deleteAll()
    {
        String whereCause = "language_type = ?";
        return dbManager.deleteAll(entityClass, whereCause, new Object[] {Commons.getLanguage() });
    }

    /**
     * 插入或更新部门数据
     */
    public boolean saveAll(List<DeptEntity> list)
    {
        // The list must not be null. Each entity's Id is set to its stored _id, or 0, before the
        // list is handed to saveOrUpdateAll.
        for(DeptEntity entity: list){
            getId(entity);
        }

        return dbManager.saveOrUpdateAll(list);

    }

    /**
     * 以一条insert语句批量插入部门数据
     */
    public boolean rawSaveAll( List<DeptEntity> list){
        if( list ==null || list.isEmpty()){
            return false;
        }
        StringBuilder sql  = new StringBuilder();
        sql.append("insert into t_depts ( ");
        sql.append("'dept_code'");
        sql.append(",'dept_name'");
        sql.append(",'level'");
        sql.append(",'manager_account'");
        sql.append(",'manager_name'");
        sql.append(",'higer_dept_code'");
        sql.append(",'workmates_count'");
        sql.append(",'child_dept_count'");
        sql.append(",'state'");
        sql.append(",'language_type'");
        sql.append(" ) values ");

        List<Object> params = new ArrayList<Object>();
        for( DeptEntity entity : list){
            // Skipped entities add neither a values group nor parameters, which keeps ten
            // parameters aligned with each group.
            if( entity ==null || TextUtils.isEmpty(entity.deptCode)){
                continue;
            }
            sql.append("(?,?,?,?,?,?,?,?,?,?),");
            params.add(entity.deptCode);
            params.add(entity.deptName);
            params.add(entity.level);
            params.add(entity.managerAccount);
            params.add(entity.managerName);
            params.add(entity.higherDeptCode);
            params.add(entity.workmatesCount);
            params.add(entity.childDeptCount);
            params.add(entity.state);
            // languageType comes from the entity, not from Commons.getLanguage(), so it must
            // already hold the language that later queries filter on.
            params.add(entity.languageType);
        }
        sql.deleteCharAt(sql.length()-1);

        try {
            // All values travel as bind arguments; any failure is logged and reported as false.
            dbManager.getDatabase().execSQL(sql.toString(), params.toArray());
            return true;
        }catch( Exception e){
            LogTools.d("imdb", "an error occured when first time save all dept");
        }
        return false;
    }

    /**
     * 通过部门代码得到_id
     */
    private void getId( DeptEntity entity){
        // The lookup key is department code plus current language; entity.Id stays 0 when no row
        // matches, the stored id is 0, or the query throws.
        if( entity ==null || entity.deptCode ==null){
            return;
        }
        StringBuilder sql  = new StringBuilder();
        sql.append("select _id from t_depts");
        sql.append(" where dept_code = ? and language_type = ? ");

        Cursor cursor =null;
        try {
            cursor = dbManager.getDatabase().rawQuery(sql.toString(), new String[] {entity.deptCode,Commons.getLanguage()});
            if( cursor.moveToNext()){
                int id = cursor.getInt(0);
                if( id !=0){
                    entity.Id = id;
                    return;
                }
            }
        } catch (Exception e) {
        }finally{
            if( cursor !=null){
                cursor.close();
            }
        }
        entity.Id =0;

    }
}
