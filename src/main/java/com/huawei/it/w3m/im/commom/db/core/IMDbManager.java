/*
 * Owns one process-wide SQLite database and a map from entity class to Table, which builds the SQL
 * for each entity. The constructor opens or creates the file, lets the callback create and
 * register tables, then stamps or upgrades the stored version. Every CRUD call looks up the Table
 * by the entity's runtime class and gives up with false, null or -1 when it isn't registered.
 * Writes run through execute under a shared ReentrantLock and on success notify IMObserverControll
 * with the entity class; reads build SQL the same way but run without the lock.
 */
package com.huawei.it.w3m.im.commom.db.core;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.huawei.w3.mobile.core.utility.LogTools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class IMDbManager
{
	
	/**
	 * Double-checked singleton; volatile so a thread never sees a partly built instance.
	 */
	private static volatile IMDbManager instance;
	
	private final SQLiteDatabase db;
	
	/**
	 * Filled by registerTable; the first table name registered for a class is kept.
	 */
	private final Map<Class<?>, Table> tables = new HashMap<Class<?>, Table>();
	
	private final IMObserverControll observerControll;
	
	/**
	 * Serialises writes; saveOrUpdate and saveOrUpdateAll hold it across the existence check and
	 * the write, calling the needLock=false variants inside.
	 */
	private final Lock lock = new ReentrantLock();
	
	private IMDbManager(String dbDirectory, String dbName, int version, DbCallback dbCallback)
	{
		observerControll = IMObserverControll.getInstance();
		
		File directory = new File(dbDirectory);
		// A mkdirs failure is only logged and construction continues.
		if (!directory.exists())
		{
			boolean ret = directory.mkdirs();
			if (!ret)
			{
				LogTools.p("imdb", "mk dirs failed");
			}
		}
		File f = new File(directory, dbName);

        // Checked before opening, since openOrCreateDatabase creates the file and would hide
        // whether this is a fresh database.
        boolean dbExist = f.exists();

		db = SQLiteDatabase.openOrCreateDatabase(f, null);
		if (dbCallback != null)
		{
			LogTools.p("imdb", " db callback onCreate ");
			// Runs on every open, before any version check, so the callback must cope with tables
			// that already exist; createTable logs such failures.
			dbCallback.onCreate(this, db);
		}
        if (!dbExist)
		{
			// A new file gets the target version directly, and onUpgrade is never run for it.
			db.setVersion(version);
		}
        else
		{
			int oldVersion = db.getVersion();
			// A file newer than this code is closed and rejected, e.g. stored 5 with version 4
			// throws out of create.
			if (oldVersion > version)
			{
				db.close();
				throw new IllegalStateException("version error : oldversion = " + oldVersion + "  newVersion = "
                        + version);
			}
			
			if (version > oldVersion)
			{
				if (dbCallback != null)
				{
					LogTools.p("imdb", " db callback onUpgrade -- oldVersion = " + oldVersion + "  newVersion = "
						+ version);
					dbCallback.onUpgrade(this, db, oldVersion, version);
				}
				// The version is written only after onUpgrade returns, so if a step throws the
				// stored version stays old and the upgrade runs again on the next create call.
				db.setVersion(version);
			}
		}
	}
	
	public static IMDbManager create(String dbDirectory, String dbName, int version, DbCallback callback)
	{
		// Arguments only matter on the first successful call; later calls return the existing
		// instance whatever they pass.
		if (instance == null)
		{
			synchronized (IMDbManager.class)
			{
				if (instance == null)
				{
					instance = new IMDbManager(dbDirectory, dbName, version, callback);
				}
			}
		}
		return instance;
	}
	
	public boolean save(Object entity)
	{
		return save(entity, true);
	}
	
	/**
	 * needLock=false is only passed by callers that already hold lock.
	 */
	private boolean save(Object entity, boolean needLock)
	{
		boolean result = false;
		if (entity != null)
		{
			Table table = tables.get(entity.getClass());
			if (table == null)
			{
				LogTools.d("imdb", " table isn\'t register when save entity : " + entity.getClass().getName());
			}
			else
			{
				SqlInfo sqlInfo = table.buildInsertSqlInfo(entity);
				result = execute(sqlInfo, needLock);
				if (result)
				{
					observerControll.notifyChange(entity.getClass());
				}
			}
		}
		return result;
	}
	
	public boolean saveAll(List<?> list)
	{
		return saveAll(list, true);
	}
	
	private boolean saveAll(List<?> list, boolean needLock)
	{
		boolean result = false;
		if (list != null && !list.isEmpty())
		{
			// The first element's class picks the table, so every element must be of that class;
			// the whole list becomes one SqlInfo executed once.
			Class<?> clz = list.get(0).getClass();
			Table table = tables.get(clz);
			if (table == null)
			{
				LogTools.d(
					"imdb", " table isn\'t register when saveAll entity : " + list.get(0).getClass().getName());
			}
			else
			{
				SqlInfo sqlInfo = table.buildInsertSqlInfo(list);
				result = execute(sqlInfo, needLock);
				if (result)
				{
					observerControll.notifyChange(clz);
				}
			}
		}
		return result;
	}
	
	public boolean delete(Object entity)
	{
		boolean result = false;
		if (entity != null)
		{
			Table table = tables.get(entity.getClass());
			// An unregistered class returns false here without logging, unlike the other
			// operations.
			if (table != null)
			{
				SqlInfo sqlInfo = table.buildDeleteSql(entity);
				if (sqlInfo == null || TextUtils.isEmpty(sqlInfo.sql))
				{
					LogTools.d("imdb", " sqlinfo is null when delete ");
				}
				else
				{
					result = execute(sqlInfo);
					if (result)
					{
						observerControll.notifyChange(entity.getClass());
					}
				}
			}
		}
		return result;
	}
	
	public boolean deleteAll(Class<?> clz)
	{
		return deleteAll(clz, null, null);
	}
	
	/**
	 * With an empty where, every row of the table is deleted; whereArgs bind to the placeholders
	 * in where.
	 */
	public boolean deleteAll(Class<?> clz, String where, Object[] whereArgs)
	{
		boolean result = false;
		if (clz != null)
		{
			Table table = tables.get(clz);
			if (table == null)
			{
				LogTools.d("imdb", " table isn\'t register when deleteAll entity : " + clz.getName());
			}
			else
			{
				String sql = table.getDeleteSql();
				if (!TextUtils.isEmpty(where))
				{
					sql += " where " + where;
				}
				SqlInfo sqlInfo = new SqlInfo(sql, whereArgs);
				result = execute(sqlInfo);
				if (result)
				{
					observerControll.notifyChange(clz);
				}
			}
		}
		return result;
	}
	
	public boolean update(Object entity)
	{
		return update(entity, null, null, true);
	}
	
	private boolean update(Object entity, boolean needLock)
	{
		return update(entity, null, null, needLock);
	}
	
	public boolean update(Object entity, String where, Object[] whereArgs)
	{
		return update(entity, where, whereArgs, true);
	}
	
	private boolean update(Object entity, String where, Object[] whereArgs, boolean needLock)
	{
		boolean result = false;
		if (entity != null)
		{
			Table table = tables.get(entity.getClass());
			if (table == null)
			{
				LogTools.d("imdb", " table isn\'t register when update entity : " + entity.getClass().getName());
			}
			else
			{
				SqlInfo sqlInfo = table.buildUpdateSql(entity, where, whereArgs);
				
				if (sqlInfo == null || TextUtils.isEmpty(sqlInfo.sql))
				{
					LogTools.d("imdb", " sql info is null when update ");
				}
				else
				{
					result = execute(sqlInfo, needLock);
					if (result)
					{
						observerControll.notifyChange(entity.getClass());
					}
				}
			}
		}
		return result;
	}
	
	public boolean update(Class<?> clz, String set, String where, Object[] whereArgs)
	{
		boolean result = false;
		// An empty where is refused, so this form cannot touch every row; set and where go in as
		// raw SQL and whereArgs bind positionally across both, e.g. set "a=?" and where "b=?" take
		// args[0] and args[1].
		if (clz != null && !TextUtils.isEmpty(where))
		{
			Table table = tables.get(clz);
			if (table == null)
			{
				LogTools.d("imdb", " table isn\'t register when update entity : " + clz.getName());
			}
			else
			{
				String sql = "update " + table.tableName + " set " + set + " where " + where;
				
				SqlInfo sqlInfo = new SqlInfo(sql, whereArgs);
				result = execute(sqlInfo);
				if (result)
				{
					observerControll.notifyChange(clz);
				}
			}
		}
		else
		{
			LogTools.d("imdb", " class is null or where must be not null when update ... ");
		}
		return result;
	}
	
	public boolean saveOrUpdate(Object entity)
	{
		boolean result = false;
		try
		{
			lock.lock();
			// exist and the write run under one hold of lock, so no other locked write slips in
			// between them.
			boolean exist = exist(entity);
			if (exist)
			{
				result = update(entity, false);
			}
			else
			{
				result = save(entity, false);
			}
		}
		finally
		{
			lock.unlock();
		}
		return result;
	}
	
	public boolean saveOrUpdateAll(List<?> list)
	{
		boolean result = false;
		if (list != null && !list.isEmpty())
		{
			List<Object> saveList = new ArrayList<Object>();
			try
			{
				// Starts true and turns false if any update or the batch insert fails; earlier
				// successful writes are not undone.
				result = true;
				lock.lock();
				for (Object object : list)
				{
					boolean exist = exist(object);
					if (exist)
					{
						boolean update = update(object, false);
						if (!update)
						{
							result = false;
						}
					}
					else
					{
						// New rows are collected and inserted by one saveAll after the loop;
						// existing ones are updated one by one.
						saveList.add(object);
					}
				}
				
				if (!saveList.isEmpty())
				{
					boolean saveAll = saveAll(saveList, false);
					if (!saveAll)
					{
						result = false;
					}
				}
			}
			finally
			{
				lock.unlock();
			}
		}
		return result;
	}
	
	public <T> T findFirst(Class<T> clz)
	{
		return findFirst(clz, null, "limit 1", null);
	}
	
	public <T> T findFirst(Class<T> clz, String where, String[] whereArgs)
	{
		return findFirst(clz, where, "limit 1", whereArgs);
	}
	
	/**
	 * Returns null when no row matches, the class is unregistered or the query throws. The
	 * caller's extra replaces the default "limit 1"; without a limit, moveToFirst still reads only
	 * the first row.
	 */
	@SuppressWarnings("unchecked")
	public <T> T findFirst(Class<T> clz, String where, String extra, String[] whereArgs)
	{
		T result = null;
		if (clz != null)
		{
			Table table = tables.get(clz);
			if (table == null)
			{
				LogTools.d("imdb", " table isn\'t register when findFirst entity : " + clz.getName());
			}
			else
			{
				String sql = table.getQuerySql();
				if (!TextUtils.isEmpty(where))
				{
					sql += " where " + where;
				}
				if (!TextUtils.isEmpty(extra))
				{
					sql += " " + extra;
				}
				LogTools.d("imdb", " findFirst sql = " + sql);
				Cursor cursor = null;
				try
				{
					cursor = db.rawQuery(sql, whereArgs);
					if (cursor.moveToFirst())
					{
						result = (T) table.getEntityFromCursor(cursor);
					}
				}
				catch (Exception e)
				{
					LogTools.w("imdb", "an error occured when findFirst : " + e.toString());
				}
				finally
				{
					if (cursor != null)
					{
						cursor.close();
					}
				}
			}
		}
		return result;
	}
	
	public <T> List<T> findAll(Class<T> clz)
	{
		return findAll(clz, null, null, null);
	}
	
	public <T> List<T> findAll(Class<T> clz, String where, String[] whereArgs)
	{
		return findAll(clz, where, null, whereArgs);
	}
	
	/**
	 * Returns an empty list when no rows match, but null for an unregistered class or any
	 * exception, so callers must tell the two apart; rows that Table maps to null are skipped.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Class<T> clz, String where, String extra, String[] whereArgs)
	{
		List<T> result = null;
		if (clz != null)
		{
			Table table = tables.get(clz);
			if (table == null)
			{
				LogTools.d("imdb", " table isn\'t register when findAll entity : " + clz.getName());
			}
			else
			{
				String sql = table.getQuerySql();
				if (!TextUtils.isEmpty(where))
				{
					sql += " where " + where;
				}
				if (!TextUtils.isEmpty(extra))
				{
					sql += " " + extra;
				}
				LogTools.d("imdb", " findAll : sql = " + sql);
				
				Cursor cursor = null;
				try
				{
					result = new ArrayList<T>();
					cursor = db.rawQuery(sql, whereArgs);
					while (cursor.moveToNext())
					{
						T entity = (T) table.getEntityFromCursor(cursor);
						if (entity != null)
						{
							result.add(entity);
						}
					}
				}
				catch (Exception e)
				{
					result = null;
					LogTools.w("imdb", "an error occured when findAll : " + e.toString());
				}
				finally
				{
					if (cursor != null)
					{
						cursor.close();
					}
				}
			}
		}
		return result;
	}
	
	public int count(Class<?> clz)
	{
		return count(clz, null, null);
	}
	
	public int count(Class<?> clz, String where, String[] whereArgs)
	{
		// -1 marks an unregistered class or a failed query, distinct from a real count of 0.
		int count = -1;
		if (clz != null)
		{
			Table table = tables.get(clz);
			if (table == null)
			{
				LogTools.d("imdb", " table isn\'t register when count entity : " + clz.getName());
			}
			else
			{
				String sql = "select count(1) from " + table.tableName;
				if (!TextUtils.isEmpty(where))
				{
					sql += " where " + where;
				}
				LogTools.d("imdb", " count : sql = " + sql);
				Cursor cursor = null;
				try
				{
					cursor = db.rawQuery(sql, whereArgs);
					if (cursor != null && cursor.moveToFirst())
					{
						count = cursor.getInt(0);
					}
				}
				catch (Exception e)
				{
					LogTools.w("imdb", "an error occured when count : " + e.toString());
				}
				finally
				{
					if (cursor != null)
					{
						cursor.close();
					}
				}
			}
		}
		return count;
	}
	
	public boolean exist(Object entity)
	{
		boolean exist = false;
		if (entity != null)
		{
			Table table = tables.get(entity.getClass());
			if (table == null)
			{
				LogTools.d("imdb", " table isn\'t register when exist entity : " + entity.getClass().getName());
			}
			else
			{
				SqlInfo sqlInfo = table.buildExistSql(entity);
				// Table must supply bind arguments, which are passed as a String[]; without them
				// the entity is reported absent without a query.
				if (sqlInfo != null && !TextUtils.isEmpty(sqlInfo.sql) && sqlInfo.args != null)
				{
					Cursor cursor = null;
					try
					{
						cursor = db.rawQuery(sqlInfo.sql, (String[])sqlInfo.args);
						exist = cursor.moveToNext();
					}
					catch (Exception e)
					{
						LogTools.w("imdb", "an error occured when exist : " + e.toString());
					}
					finally
					{
						if (cursor != null)
						{
							cursor.close();
						}
					}
				}
			}
		}
		return exist;
	}
	
	public boolean exist(Class<?> clz, String where, String[] whereArgs)
	{
		boolean exist = false;
		if (clz != null)
		{
			Table table = tables.get(clz);
			if (table == null)
			{
				LogTools.d("imdb", " table isn\'t register when exist entity : " + clz.getName());
			}
			else
			{
				// With no where, this reports whether the table has any row at all.
				String sql = "select 1 from " + table.tableName;
				if (!TextUtils.isEmpty(where))
				{
					sql += " where " + where;
				}
				LogTools.d("imdb", " exist : sql = " + sql);
				Cursor cursor = null;
				try
				{
					cursor = db.rawQuery(sql, whereArgs);
					exist = cursor.moveToNext();
				}
				catch (Exception e)
				{
					LogTools.w("imdb", "an error occured when exist : " + e.toString());
				}
				finally
				{
					if (cursor != null)
					{
						cursor.close();
					}
				}
			}
		}
		return exist;
	}
	
	private boolean execute(SqlInfo sqlInfo)
	{
		return execute(sqlInfo, true);
	}
	
	/**
	 * Without bind arguments the plain execSQL overload is used; only SQLException is caught and
	 * turned into false, and a lock taken here is released in finally.
	 */
	private boolean execute(SqlInfo sqlInfo, boolean needLock)
	{
		boolean result = false;
		if (sqlInfo != null)
		{
			LogTools.d("imdb", " sql = " + sqlInfo.sql);
			try
			{
				if (needLock)
				{
					lock.lock();
				}
				if (sqlInfo.args == null)
				{
					db.execSQL(sqlInfo.sql);
				}
				else
				{
					db.execSQL(sqlInfo.sql, sqlInfo.args);
				}
				result = true;
			}
			catch (SQLException e)
			{
				result = false;
				LogTools.w("imdb", " an error occured when execute sql : " + e.toString());
			}
			finally
			{
				if (needLock)
				{
					lock.unlock();
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the existing Table if the class is already registered, ignoring a different
	 * tableName; a null class gives null.
	 */
	public Table registerTable(Class<?> clz, String tableName)
	{
		Table table = null;
		if (clz == null)
		{
			return null;
		}
		else
		{
			table = tables.get(clz);
			if (table == null)
			{
				table = new Table(clz, tableName);
				tables.put(clz, table);
			}
		}
		return table;
	}
	
	public void createTable(Class<?> clz, String tableName)
	{
		createTable(clz, tableName, null);
	}
	
	/**
	 * Registers the class if needed, then runs the CREATE statement built by Table with the
	 * optional constraint; a SQLException is logged, not thrown.
	 */
	public void createTable(Class<?> clz, String tableName, String constraint)
	{
		if (clz == null)
		{
			throw new IllegalArgumentException(" class must be not null when create table. ");
		}
		
		Table table = tables.get(clz);
		if (table == null)
		{
			table = registerTable(clz, tableName);
		}
		String sql = table.getCreateTableSql(constraint);
		if (null != db)
		{
			LogTools.d("imdb", " createTable : sql = " + sql);
			try
			{
				lock.lock();
				db.execSQL(sql);
			}
			catch (SQLException e)
			{
				LogTools.d("imdb", "create table failed : " + e.toString());
			}
			finally
			{
				lock.unlock();
			}
		}
	}
	
	public SQLiteDatabase getDatabase()
	{
		return db;
	}
	
	/**
	 * onCreate is invoked on every open; onUpgrade only when the stored version is lower than the
	 * requested one.
	 */
	public interface DbCallback
	{
		void onCreate(IMDbManager mgr, SQLiteDatabase db);
		
		void onUpgrade(IMDbManager mgr, SQLiteDatabase db, int oldVersion, int newVersion);
	}
}
