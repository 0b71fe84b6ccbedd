/*
 * Reads and writes colleague rows in the organization database, always scoped to the language from
 * Commons.getLanguage(), so each language keeps its own copy of the data. Every query goes through
 * the OrganDbManager owned by the OrganDbHelper singleton, using parameterised where clauses whose
 * argument order must match the placeholders. Saving first looks up each entity's stored _id
 * through getId, then writes the list in batches of 50 through saveOrUpdateAll.
 */
package com.huawei.it.w3m.im.contact.organization.db;

import android.database.Cursor;
import android.text.TextUtils;

import com.huawei.it.w3m.im.contact.entity.ColleagueEntity;
import com.huawei.w3.mobile.core.utility.Commons;

import java.util.ArrayList;
import java.util.List;

public class ColleagueDBHelper
{
    /**
     * Created eagerly when the class loads, which also builds the OrganDbHelper singleton, and so
     * fixes the database location, at that moment.
     */
    private static final ColleagueDBHelper instance = new ColleagueDBHelper();

    private final Class<ColleagueEntity> entityClass;

    private final OrganDbManager dbManager;

    private ColleagueDBHelper()
    {
        entityClass = ColleagueEntity.class;
        dbManager = OrganDbHelper.getInstance().getDbManager();
    }

    public static ColleagueDBHelper getInstance()
    {
        return instance;
    }

    /***
     * 通过账号查找联系人
     */
    public ColleagueEntity findByAccount(String account)
    {
        String whereCause = "account = ? and language_type = ?";
        // getId keys rows on account plus department, so one account can have several rows; this
        // returns only the first one the manager finds.
        return dbManager.findFirst(entityClass, whereCause, new String[] {account, Commons.getLanguage()});
    }

    /***
     * 通过部门代码和搜索关键字查找成员
     */
    public List<ColleagueEntity> findAllByDeptCode(String deptCode, String keyword, List<String> excludeAccounts)
    {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("language_type").append(" = ? and ").append("department_code").append(" = ?");

        List<String> whereCauseParams = new ArrayList<String>();
        whereCauseParams.add(Commons.getLanguage());
        // Parameters are added in placeholder order: language first, then department code.
        whereCauseParams.add(deptCode);

        if (!TextUtils.isEmpty(keyword))
        {
            sqlBuilder.append(" and ").append("name_spelling").append(" like ?");
            // The keyword is wrapped for a substring match, so "zh" becomes "%zh%" and matches any
            // spelling that contains it.
            whereCauseParams.add("%" + keyword + "%");
        }
        if (excludeAccounts != null && !excludeAccounts.isEmpty())
        {
            sqlBuilder.append(" and ").append("account").append(" not in (");
            for (String account : excludeAccounts)
            {
                sqlBuilder.append("?,");
                whereCauseParams.add(account);
            }
            // One placeholder per account, then the trailing comma is dropped, so three accounts
            // give "not in (?,?,?)" with the accounts bound after the earlier parameters.
            sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
            sqlBuilder.append(")");
        }

        String order = "order by sortLetterName , name_spelling";

        return dbManager.findAll(entityClass, sqlBuilder.toString(), order, whereCauseParams.toArray(new String[whereCauseParams.size()]));
    }

    /**
     * 获取部门下的联系人
     */
    public List<ColleagueEntity> findDepartmentNotInFriend(String deptCode, List<String> excludeAccounts)
    {
        List<ColleagueEntity> tempList=null;

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("department_code").append(" = ? and ").append("language_type").append(" = ?");

        // This clause puts department before language, and both parameter lists here follow that
        // order.
        if (excludeAccounts == null || excludeAccounts.isEmpty()) {
            tempList = dbManager.findAll(entityClass, sqlBuilder.toString(), new String[] {deptCode,Commons.getLanguage()});
        }else{
            List<String> whereCauseParams = new ArrayList<String>();
            whereCauseParams.add(deptCode);
            whereCauseParams.add(Commons.getLanguage());

            sqlBuilder.append(" and ").append("account").append(" not in (");

            for (String account : excludeAccounts)
            {
                whereCauseParams.add(account);
                sqlBuilder.append("?,");
            }
            sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
            sqlBuilder.append(")");

            tempList= dbManager.findAll(entityClass, sqlBuilder.toString(), whereCauseParams.toArray(new String[whereCauseParams.size()]));
        }

        return tempList;
    }

    public boolean deleteAll()
    {
        String whereCause = "language_type = ?";
        // Removes only the current language's colleagues; rows for other languages remain.
        return dbManager.deleteAll(entityClass, whereCause, new Object[] {Commons.getLanguage()});
    }

    public boolean deleteAllByCode(String code)
    {
        String whereCause = "department_code = ? and language_type = ?";
        return dbManager.deleteAll(entityClass, whereCause, new Object[] {code, Commons.getLanguage()});
    }

    public boolean saveAll(List<ColleagueEntity> list)
    {

        // A null or empty list writes nothing and reports false.
        if (list != null && !list.isEmpty())
        {
            for(ColleagueEntity entity: list){
                // Every entity gets its stored _id, or 0, before any batch is written.
                getId(entity);
            }

            //1,先获取全部成员的ID,判断更新还是插入
            int size = list.size();
            int chunkSize = 50;//分批次插入，每批50条

            // Ceiling division: 120 entities give 2 plus 1 for the remainder, so 3 batches
            // covering [0,50), [50,100) and [100,120).
            int times = size / chunkSize + (size % chunkSize == 0 ? 0 : 1);
            List<ColleagueEntity> items;

            boolean flag = true;

            //2,进行数据的存储
            for (int i = 0; i < times; i++)
            {

                int fromIndex = i * chunkSize;
                int toIndex = (i + 1) * chunkSize;

                if (toIndex > size)
                {
                    toIndex = size;
                }

                items = list.subList(fromIndex, toIndex);
                boolean result = dbManager.saveOrUpdateAll(items);

                if (!result)
                {
                    // A failed batch clears the flag but the loop still saves the remaining
                    // batches, so false means at least one batch failed, not that nothing was
                    // written.
                    flag = false;
                }

            }

            return flag;
        }

        return false;
    }

    /**
     * Looks up the _id for the same account, department and current language; entity.Id ends up 0
     * when no row matches, the stored id is 0, or the query throws.
     */
    private void getId(ColleagueEntity entity){
        if( entity == null || entity.account ==null){
            return ;
        }

        String sql = "select _id from t_colleague where account = ? and department_code = ? and language_type = ? ";

        Cursor cursor = null;
        try {
            cursor = dbManager.getDatabase().rawQuery(sql, new String[] {entity.account, entity.departmentCode, Commons.getLanguage() });
            // Any exception here, including from a null cursor, is swallowed and falls through to
            // the reset to 0 below.
            if( cursor.moveToNext()){
                int Id = cursor.getInt(0);
                if( Id !=0){
                    entity.Id =Id;
                    return;
                }
            }
        } catch (Exception e) {}
        finally {
            if( cursor !=null){
                cursor.close();
            }
        }
        entity.Id =0;
    }
}
