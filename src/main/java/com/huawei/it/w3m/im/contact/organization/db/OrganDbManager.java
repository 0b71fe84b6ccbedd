/*
 * Stores and reads entity objects in one SQLite database opened through the IDesk SDK, using Table
 * objects kept per entity class to build the SQL. The first call to create opens the database and
 * runs the DbCallback hooks. Tables must then be registered or created before entities of that
 * class can be used. Every data method looks up the Table by the entity's runtime class; when none
 * is registered it only logs, or returns false, null or -1. Writes run through execute under one
 * shared ReentrantLock and, on success, notify IMObserverControll with the entity class, while
 * reads run rawQuery without taking the lock.
 */
package com.huawei.it.w3m.im.contact.organization.db;

import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import com.huawei.idesk.sdk.IDeskService;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.db.core.IMObserverControll;
import com.huawei.it.w3m.im.commom.db.core.SqlInfo;
import com.huawei.it.w3m.im.commom.db.core.Table;
import com.huawei.svn.sdk.sqlite.SQLiteDatabase;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 组织管理
 * 
 * 
 */
public class OrganDbManager {

    /**
     * Passed as the first argument to iOpenOrCreateDatabase when the database file is opened.
     */
    private static final String ENCRYPT_USERNAME = "NO_PASSWORD";

    /**
     * Holds the one instance built by the first create call.
     */
    private static OrganDbManager instance;

    /**
     * Maps each entity class to the Table that builds its SQL and maps cursor rows back to
     * entities; only classes put here by registerTable or createTable can be saved, updated,
     * deleted or queried.
     */
    private final Map<Class<?>, Table> tables = new HashMap<Class<?>, Table>();

    private final IMObserverControll observerControll = IMObserverControll.getInstance();

    private final SQLiteDatabase db;

    /**
     * Shared by every write path. The private overloads that take isLock=false rely on the caller
     * already holding it, as saveOrUpdate and saveOrUpdateAll do.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Hooks run from the constructor: onCreate on every open, whether or not the file already
     * existed, and onUpgrade only when the stored version is lower than the requested one.
     */
    public static interface DbCallback {

        public void onCreate(OrganDbManager organDbManager, SQLiteDatabase db);

        public void onUpgrade(OrganDbManager organDbManager, SQLiteDatabase db, int oldVersion, int newVersion);
    }

    /**
     * Builds the instance only on the first call; later calls return that instance and ignore
     * their path, name, version and callback.
     */
    public static OrganDbManager create(String path, String dbName, int version, DbCallback callback) {
        if (instance == null) {
            instance = new OrganDbManager(path, dbName, version, callback);
        }
        return instance;
    }

    private OrganDbManager(String path, String dbName, int version, DbCallback callback) {
        // A failed mkdirs is only logged, so the open below still runs and can fail on its own if
        // the directory is missing.
        File fileContainer = new File(path);
        if (!fileContainer.exists()) {
            if (!fileContainer.mkdirs()) {
                LogTools.p("imdb", " organ mk dirs failed");
            }
        }

        File fileDatabase = new File(fileContainer, dbName);
        // Checked before opening, because the open creates the file and would make every database
        // look existing.
        boolean exists = fileDatabase.exists();

        db = IDeskService.iDeskSqliteDatebase(W3mApp.getInstance()).iOpenOrCreateDatabase(ENCRYPT_USERNAME, fileDatabase, null);

        if (db.isReadOnly()) {
            // Makes sure the connection can write before onCreate runs its statements and
            // setVersion is called.
            db.reopenReadWrite();
        }

        if (callback != null) {
            LogTools.p("imdb", " organ db callback onCreate ");
            // Runs on every open, not just for a new file, so an onCreate that creates tables has
            // to tolerate tables that already exist; createTable only logs a failed CREATE.
            callback.onCreate(this, db);
        }

        // A new file gets the requested version directly and never sees onUpgrade. Example: with a
        // stored version of 2, requesting 3 calls onUpgrade(2, 3) then stores 3, requesting 2 does
        // nothing, and requesting 1 closes the database and throws.
        if (!exists) {
            db.setVersion(version);
        } else {
            int oldVersion = db.getVersion();
            if (oldVersion > version) {
                db.close();
                throw new IllegalStateException("version error : oldversion = " + oldVersion + "  newVersion = " + version);
            } else if (version > oldVersion) {
                // The new version is stored only after onUpgrade returns, so if onUpgrade throws,
                // the next open reads the old version and calls onUpgrade again.
                if (callback != null) {
                    LogTools.p("imdb", " organ db callback onUpgrade -- oldVersion = " + oldVersion + "  newVersion = " + version);
                    callback.onUpgrade(this, db, oldVersion, version);
                }
                db.setVersion(version);
            }
        }
    }

    public boolean save(Object entity) {
        return save(entity, true);
    }

    /**
     * Inserts one entity. isLock is false only when the caller already holds lock.
     */
    private boolean save(Object entity, boolean isLock) {
        boolean result = false;
        if (entity != null) {
            Table table = tables.get(entity.getClass());
            if (table != null) {
                SqlInfo sqlInfo = table.buildInsertSqlInfo(entity);
                result = execute(sqlInfo, isLock);
                if (result) {
                    // Observers are told only after a successful insert, and only with the
                    // entity's class.
                    observerControll.notifyChange(entity.getClass());
                }
            } else {
                LogTools.d("imdb", " table isn't register when save entity : " + entity.getClass().getName());
            }
        }
        return result;
    }

    public boolean saveAll(List<?> list) {
        return saveAll(list, true);
    }

    /**
     * Inserts the whole list with one statement built by the Table of the first element's class,
     * so every element must belong to that class. A null or empty list returns false without
     * touching the database.
     */
    private boolean saveAll(List<?> list, boolean isLock) {
        boolean result = false;
        if (list != null && !list.isEmpty()) {
            Class<?> cls = list.get(0).getClass();
            Table table = tables.get(cls);
            if (table != null) {
                SqlInfo sqlInfo = table.buildInsertSqlInfo(list);
                result = execute(sqlInfo, isLock);
                if (result) {
                    observerControll.notifyChange(cls);
                }
            } else {
                LogTools.d("imdb", " table isn't register when saveAll entity : " + list.get(0).getClass().getName());
            }
        }
        return result;
    }

    /**
     * Uses the locking execute. Unlike the other write methods, an unregistered class returns
     * false without a log line.
     */
    public boolean delete(Object entity) {
        boolean result = false;
        if (entity != null) {
            Table table = tables.get(entity.getClass());
            if (table != null) {
                SqlInfo sqlInfo = table.buildDeleteSql(entity);
                // The Table can yield no statement or an empty one for an entity it cannot match,
                // in which case nothing runs and false is returned.
                if (sqlInfo != null && !TextUtils.isEmpty(sqlInfo.sql)) {
                    result = execute(sqlInfo);
                    if (result) {
                        observerControll.notifyChange(entity.getClass());
                    }
                } else {
                    LogTools.d("imdb", " sqlinfo is null when delete ");
                }
            }
        }
        return result;
    }

    public boolean deleteAll(Class<?> cls) {
        return deleteAll(cls, null, null);
    }

    /**
     * The where clause is appended raw and bindArgs fill its placeholders. For example, where
     * "dept = ?" with bindArgs {"A1"} runs getDeleteSql() + " where dept = ?". A null or empty
     * where deletes every row of the table.
     */
    public boolean deleteAll(Class<?> cls, String where, Object[] bindArgs) {
        boolean result = false;
        if (cls != null) {
            Table table = tables.get(cls);
            if (table != null) {
                String sql = table.getDeleteSql();
                if (!TextUtils.isEmpty(where)) {
                    sql = sql + " where " + where;
                }
                result = execute(new SqlInfo(sql, bindArgs));
                if (result) {
                    observerControll.notifyChange(cls);
                }
            } else {
                LogTools.d("imdb", " table isn't register when deleteAll entity : " + cls.getName());
            }
        }
        return result;
    }

    public boolean update(Object entity) {
        return update(entity, null, null, true);
    }

    private boolean update(Object entity, boolean isLock) {
        return update(entity, null, null, isLock);
    }

    public boolean update(Object entity, String where, Object[] bindArgs) {
        return update(entity, where, bindArgs, true);
    }

    /**
     * Common body of the update overloads. The Table builds the UPDATE from the entity's fields,
     * optionally narrowed by where and bindArgs, and isLock picks whether execute takes the lock.
     */
    private boolean update(Object entity, String where, Object[] bindArgs, boolean isLock) {
        boolean result = false;
        if (entity != null) {
            Table table = tables.get(entity.getClass());
            if (table != null) {
                SqlInfo sqlInfo = table.buildUpdateSql(entity, where, bindArgs);
                if (sqlInfo != null && !TextUtils.isEmpty(sqlInfo.sql)) {
                    result = execute(sqlInfo, isLock);
                    if (result) {
                        observerControll.notifyChange(entity.getClass());
                    }
                } else {
                    LogTools.d("imdb", " sql info is null when update ");
                }
            } else {
                LogTools.d("imdb", " table isn't register when update entity : " + entity.getClass().getName());
            }
        }
        return result;
    }

    /**
     * value is a raw SET clause and bindArgs covers its placeholders followed by those of where.
     * For example, value "state = ?", where "id = ?" and bindArgs {1, "42"} build "update <table>
     * set state = ? where id = ?".
     */
    public boolean update(Class<?> cls, String value, String where, Object[] bindArgs) {
        boolean result = false;
        // An empty where is refused, so this overload cannot update every row of a table.
        if (cls != null && !TextUtils.isEmpty(where)) {
            Table table = tables.get(cls);
            if (table != null) {
                String sql = "update " + table.tableName + " set " + value + " where " + where;
                result = execute(new SqlInfo(sql, bindArgs));
                if (result) {
                    observerControll.notifyChange(cls);
                }
            } else {
                LogTools.d("imdb", " table isn't register when update entity : " + cls.getName());
            }
        } else {
            LogTools.d("imdb", " class is null or where must be not null when update ... ");
        }
        return result;
    }

    /**
     * Holds the lock across the existence check and the write, so no other locked write can run in
     * between; the non-locking overloads are used because the lock is already held.
     */
    public boolean saveOrUpdate(Object entity) {
        try {
            lock.lock();
            if (exist(entity)) {
                return update(entity, false);
            } else {
                return save(entity, false);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Updates each stored entity one by one and collects the rest for a single batch insert. The
     * result is false if any update or the batch insert fails, but the other writes still run and
     * are not rolled back. A null or empty list returns false.
     */
    public boolean saveOrUpdateAll(List<?> entity) {
        boolean result = false;
        if (entity != null && !entity.isEmpty()) {
            List<Object> saveList = new ArrayList<Object>();
            try {
                lock.lock();
                // Starts true so that a list where every write succeeds returns true.
                result = true;
                for (Object obj : entity) {
                    if (exist(obj)) {
                        boolean updateResult = update(obj, false);
                        if (!updateResult) {
                            result = false;
                        }
                    } else {
                        saveList.add(obj);
                    }
                }
                // entities not yet stored are inserted in one batch
                if (!saveList.isEmpty()) {
                    boolean saveResult = saveAll(saveList, false);
                    if (!saveResult) {
                        result = false;
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        return result;
    }

    public <T> T findFirst(Class<T> cls) {
        // Passes "limit 1" so the query reads at most one row.
        return findFirst(cls, null, "limit 1", null);
    }

    public <T> T findFirst(Class<T> cls, String where, String[] selectionArgs) {
        return findFirst(cls, where, "limit 1", selectionArgs);
    }

    @SuppressWarnings("unchecked")
    public <T> T findFirst(Class<T> cls, String where, String other, String[] selectionArgs) {
        T result = null;
        if (cls != null) {
            Table table = tables.get(cls);
            if (table != null) {
                String sql = table.getQuerySql();
                if (!TextUtils.isEmpty(where)) {
                    sql = sql + " where " + where;
                }
                if (!TextUtils.isEmpty(other)) {
                    sql = sql + " " + other;
                }
                LogTools.d("imdb", " findFirst sql = " + sql);
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sql, selectionArgs);
                    if (cursor.moveToFirst()) {
                        Object obj = table.getEntityFromCursor(cursor);
                        if (obj != null) {
                            result = (T) obj;
                        }
                    }
                } catch (Exception e) {
                    // A failed query or mapping is only logged, and the method returns null, the
                    // same as when no row matched.
                    LogTools.w("imdb", "an error occured when findFirst : " + e.toString());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                LogTools.d("imdb", " table isn't register when findFirst entity : " + cls.getName());
            }
        }

        return result;
    }

    public <T> List<T> findAll(Class<T> cls) {
        return findAll(cls, null, null, null);
    }

    public <T> List<T> findAll(Class<T> cls, String where, String[] selectionArgs) {
        return findAll(cls, where, null, selectionArgs);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Class<T> cls, String where, String other, String[] selectionArgs) {
        List<T> result = null;
        if (cls != null) {
            Table table = tables.get(cls);
            if (table != null) {
                String sql = table.getQuerySql();
                if (!TextUtils.isEmpty(where)) {
                    sql = sql + " where " + where;
                }
                if (!TextUtils.isEmpty(other)) {
                    sql = sql + " " + other;
                }
                LogTools.d("imdb", " findAll : sql = " + sql);
                Cursor cursor = null;
                // Created before the query, so a query with no matching rows returns an empty list
                // rather than null.
                result = new ArrayList<T>();
                try {
                    cursor = db.rawQuery(sql, selectionArgs);
                    while (cursor.moveToNext()) {
                        Object obj = table.getEntityFromCursor(cursor);
                        if (obj != null) {
                            result.add((T) obj);
                        }
                    }
                } catch (Exception e) {
                    LogTools.w("imdb", "an error occured when findAll : " + e.toString());
                    // A failure drops rows already read and returns null, so callers can tell an
                    // error from an empty result.
                    result = null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                LogTools.d("imdb", " table isn't register when findAll entity : " + cls.getName());
            }
        }
        return result;
    }

    public int count(Class<?> cls) {
        return count(cls, null, null);
    }

    /**
     * Returns the value of count(1), or -1 when cls is null, the class is not registered, or the
     * query fails. -1 lets a failure be told apart from an empty table, which gives 0.
     */
    public int count(Class<?> cls, String where, String[] selectionArgs) {
        int count = -1;
        if (cls != null) {
            Table table = tables.get(cls);
            if (table != null) {
                String sql = "select count(1) from " + table.tableName;
                if (!TextUtils.isEmpty(where)) {
                    sql = sql + " where " + where;
                }

                LogTools.d("imdb", " count : sql = " + sql);
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sql, selectionArgs);
                    if (cursor != null && cursor.moveToFirst()) {
                        count = cursor.getInt(0);
                    }
                } catch (Exception e) {
                    LogTools.w("imdb", "an error occured when count : " + e.toString());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                LogTools.d("imdb", " table isn't register when count entity : " + cls.getName());
            }
        }
        return count;
    }

    /**
     * Runs the Table's existence query for this entity and reports whether it returned a row. A
     * missing statement or missing arguments means nothing runs and the result is false, which
     * makes saveOrUpdate insert.
     */
    public boolean exist(Object entity) {
        boolean result = false;
        if (entity != null) {
            Table table = tables.get(entity.getClass());
            if (table != null) {
                SqlInfo sqlInfo = table.buildExistSql(entity);
                if (sqlInfo != null && !TextUtils.isEmpty(sqlInfo.sql) && sqlInfo.args != null) {
                    Cursor cursor = null;
                    try {
                        // The statement arguments are passed as rawQuery selection strings; any
                        // exception, including a failed cast, is caught below and leaves the
                        // result false.
                        cursor = db.rawQuery(sqlInfo.sql, (String[]) sqlInfo.args);
                        if (cursor.moveToNext()) {
                            result = true;
                        }
                    } catch (Exception e) {
                        LogTools.w("imdb", "an error occured when exist : " + e.toString());
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            } else {
                LogTools.d("imdb", " table isn't register when exist entity : " + entity.getClass().getName());
            }
        }
        return result;
    }

    /**
     * Selects a constant 1 from the table under the given where, and is true as soon as one row
     * comes back. A null or empty where makes it true for any non-empty table.
     */
    public boolean exist(Class<?> cls, String where, String[] selectionArgs) {
        boolean result = false;
        if (cls != null) {
            Table table = tables.get(cls);
            if (table != null) {
                String sql = "select 1 from " + table.tableName;
                if (!TextUtils.isEmpty(where)) {
                    sql = sql + " where " + where;
                }

                LogTools.d("imdb", " exist : sql = " + sql);
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sql, selectionArgs);
                    if (cursor.moveToNext()) {
                        result = true;
                    }
                } catch (Exception e) {
                    LogTools.w("imdb", "an error occured when exist : " + e.toString());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                LogTools.d("imdb", " table isn't register when exist entity : " + cls.getName());
            }
        }
        return result;
    }

    private boolean execute(SqlInfo sqlInfo) {
        return execute(sqlInfo, true);
    }

    /**
     * Returns true only when execSQL throws no SQLException. Other exceptions propagate to the
     * caller, and the finally block still releases the lock.
     */
    private boolean execute(SqlInfo sqlInfo, boolean isLock) {
        boolean result = false;
        if (sqlInfo != null) {
            LogTools.d("imdb", " sql = " + sqlInfo.sql);
            try {
                if (isLock) {
                    lock.lock();
                }
                // Uses the overload with bind arguments only when args were supplied.
                if (sqlInfo.args != null) {
                    db.execSQL(sqlInfo.sql, sqlInfo.args);
                } else {
                    db.execSQL(sqlInfo.sql);
                }
                result = true;
            } catch (SQLException e) {
                LogTools.w("imdb", " an error occured when execute sql : " + e.toString());
            } finally {
                if (isLock) {
                    lock.unlock();
                }
            }
        }
        return result;
    }

    /**
     * Returns the Table already registered for the class, so a later call with a different
     * tableName keeps the first name. A null class returns null and registers nothing.
     */
    public Table registerTable(Class<?> cls, String tableName) {
        Table table = null;
        if (cls != null) {
            table = tables.get(cls);
            if (table == null) {
                table = new Table(cls, tableName);
                tables.put(cls, table);
            }
        }
        return table;
    }

    public void createTable(Class<?> cls, String tableName) {
        createTable(cls, tableName, null);
    }

    /**
     * A class already registered keeps its existing Table and name, so tableName is used only on
     * first registration. extra is handed to the Table when it builds the CREATE statement.
     */
    public void createTable(Class<?> cls, String tableName, String extra) {
        if (cls == null) {
            throw new IllegalArgumentException(" class must be not null when create table. ");
        }

        Table table = tables.get(cls);
        if (table == null) {
            table = registerTable(cls, tableName);
        }

        String sql = table.getCreateTableSql(extra);

        if (db != null) {
            LogTools.d("imdb", " createTable : sql = " + sql);
            try {
                lock.lock();
                // Runs under the shared lock. A failed CREATE, for example for a table that
                // already exists, is only logged, so calling this from onCreate on every open
                // leaves the registration in place.
                db.execSQL(sql);
            } catch (SQLException e) {
                LogTools.d("imdb", "create table failed : " + e.toString());
            } finally {
                lock.unlock();
            }
        }

    }

    /**
     * Exposes the connection itself. Statements run on it directly do not take lock and do not
     * notify observers.
     */
    public SQLiteDatabase getDatabase() {
        return db;
    }

}
