/*
 * Generic data-access base for one entity type, forwarding each call to the shared IMDbManager.
 * Operations that act on an object pass it straight through, while table-wide queries, counts and
 * deletes use the class returned by getEntityClass to pick the table. Where clauses use ?
 * placeholders filled from the matching argument arrays, and orderBy strings are passed through as
 * given.
 */
package com.huawei.it.w3m.im.commom.db;

import com.huawei.it.w3m.im.commom.db.core.IMDbManager;

import java.util.List;

//所有 Helper 的基类  DAO规范，方法统一，同时简化调用代码
public abstract class BaseDBHelper<T> {
    protected final String LOG_TAG = getClass().getSimpleName();
    /**
     * Taken from the W3mImDBHelper singleton when a subclass is constructed, so that helper must
     * be able to supply a manager before any subclass instance is created.
     */
    protected final IMDbManager dbManager;

    protected BaseDBHelper() {
        dbManager = W3mImDBHelper.getInstance().getDbManager();
    }

    /**
     * Selects the table for every class-scoped call below; subclasses return their entity class.
     */
    protected abstract Class<T> getEntityClass();

    public boolean save(T entity) {
        return dbManager.save(entity);
    }

    public boolean saveAll(List<T> entityList) {
        return dbManager.saveAll(entityList);
    }

    public boolean saveOrUpdate(T entity) {
        return dbManager.saveOrUpdate(entity);
    }

    public boolean saveOrUpdateAll(List<T> entityList) {
        return dbManager.saveOrUpdateAll(entityList);
    }

    public boolean delete(T entity) {
        return dbManager.delete(entity);
    }

    public boolean deleteAll() {
        return dbManager.deleteAll(getEntityClass());
    }

    /**
     * whereArgs fill the ? placeholders in whereCause in order.
     */
    public boolean deleteAll(String whereCause, Object[] whereArgs) {
        return dbManager.deleteAll(getEntityClass(), whereCause, whereArgs);
    }

    public boolean update(T entity) {
        return dbManager.update(entity);
    }

    /**
     * Takes any object, not only T, and the manager works out the target from the object itself
     * rather than from getEntityClass.
     */
    public boolean update(Object object, String whereClause, String[] whereArgs) {
        return dbManager.update(object, whereClause, whereArgs);
    }

    /**
     * column is a SET fragment with its own placeholder, e.g. "soft_delete = ?"; whereVal holds
     * the SET values first, then the where values, as MsgDbHelper passes {softDelete, packetId}.
     */
    public boolean update(String column, String whereCause, Object[] whereVal) {
        return dbManager.update(getEntityClass(), column, whereCause, whereVal);
    }

    public boolean isExist(T entity) {
        return dbManager.exist(entity);
    }


    public boolean isExist(String whereCause, String[] whereVal) {
        return dbManager.exist(getEntityClass(), whereCause, whereVal);
    }

    public long count() {
        return dbManager.count(getEntityClass());
    }

    public long count(String whereCause, String[] whereVal) {
        return dbManager.count(getEntityClass(), whereCause, whereVal);
    }

    /**
     * @return 获取第一个
     */
    public T findFirst() {
        return dbManager.findFirst(getEntityClass());
    }

    public T findFirst(String whereCause, String[] whereVal) {
        return dbManager.findFirst(getEntityClass(), whereCause, whereVal);
    }

    /**
     * orderBy is passed as given; callers in this code include the "order by" keyword and may
     * append a limit.
     */
    public T findFirst(String whereCause, String orderBy, String[] whereVal) {
        return dbManager.findFirst(getEntityClass(), whereCause, orderBy, whereVal);
    }


    /**
     * @return 获得所有数据
     */
    public List<T> findAll() {
        return dbManager.findAll(getEntityClass());
    }

    public List<T> findAll(String whereCause, String[] whereVal) {
        return dbManager.findAll(getEntityClass(), whereCause, whereVal);
    }

    public List<T> findAll(String whereCause, String orderBy, String[] whereVal) {
        return dbManager.findAll(getEntityClass(), whereCause, orderBy, whereVal);
    }
}
