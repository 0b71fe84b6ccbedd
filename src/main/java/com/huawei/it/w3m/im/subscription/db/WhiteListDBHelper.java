/*
 * Manages URL whitelist entries stored as WhiteListEntity through the IM database manager, as one
 * shared instance from getInstance. Entries are keyed by URL when saved: a new URL is inserted,
 * and a known one only has its state updated. isVaild checks a URL by prefix against the entries
 * whose state is "1". Every public method is synchronized on the instance or the class.
 */
package com.huawei.it.w3m.im.subscription.db;

import android.text.TextUtils;

import com.huawei.it.w3m.im.commom.db.W3mImDBHelper;
import com.huawei.it.w3m.im.commom.db.core.IMDbManager;
import com.huawei.it.w3m.im.subscription.entity.WhiteListEntity;

import java.util.List;

public class WhiteListDBHelper {
	
	protected String LOG_TAG = getClass().getSimpleName();
	
	private static volatile WhiteListDBHelper mWhiteListDBHelper;
	
	/**
	 * Taken once, when the singleton is built, from the shared manager of W3mImDBHelper.
	 */
	private IMDbManager dbManager = W3mImDBHelper.getInstance().getDbManager();
	
	private WhiteListDBHelper() {}
	
	public static synchronized WhiteListDBHelper getInstance() {
		if (null == mWhiteListDBHelper) {
			mWhiteListDBHelper = new WhiteListDBHelper();
		}
		return mWhiteListDBHelper;
	}
	
	protected Class<WhiteListEntity> getEntityClass() {
		return WhiteListEntity.class;
	}
	
	public synchronized boolean delete(WhiteListEntity entity) {
		if (entity == null) {
			throw new IllegalArgumentException("entity is null");
		}
		return dbManager.delete(entity);
	}
	
	public synchronized boolean delete(int id) {
		// -1 is rejected with IllegalArgumentException before any query runs; any other value
		// deletes the rows with that _id, or none if there are none.
		if (id == -1) {
			throw new IllegalArgumentException("id is -1");
		}
		String where = "_id = ?";
		return dbManager.deleteAll(getEntityClass(), where, new Object[] {Integer.valueOf(id)});
	}
	
	public synchronized boolean saveOrUpdate(WhiteListEntity entity) {
		// Only state is copied onto an existing row, so other fields of the passed entity are not
		// saved. An empty URL skips the lookup and always inserts.
		WhiteListEntity temp = findByURL(entity.getUrl());
		boolean result =false;
		if(temp == null){
			result = dbManager.save(entity);
		}else{
			temp.state = entity.state;
			result = dbManager.update(temp);
		}
		return result;
	}
	
	public synchronized WhiteListEntity findById(int id) {
		String where = "_id = ?";
		return dbManager.findFirst(getEntityClass(), where, new String[] {Integer.toString(id)});
	}
	
	public synchronized List<WhiteListEntity> findByAll() {
		return dbManager.findAll(getEntityClass());
	}
	
	public synchronized int getCount() {
		return dbManager.count(WhiteListEntity.class);
	}
	
	public synchronized boolean isVaild(String url){
		if(TextUtils.isEmpty(url)){
			return false;
		}
		// Entries are stored without their scheme and leading slashes (WhiteListEntity.setUrl), so
		// the URL is cut the same way before it is matched from its start.
		WhiteListEntity checked = new WhiteListEntity();
		checked.setUrl(url);
		List<WhiteListEntity> mAllValid = findAllValid();
		for (WhiteListEntity vaildURL : mAllValid) {
		    // Example: a stored "host/app" accepts a URL cut down to "host/app/page"; entries with
		    // an empty url are skipped.
		    if (vaildURL != null  && !TextUtils.isEmpty(vaildURL.url)  && checked.url.startsWith(vaildURL.url)) {
		            return true;
		    }
		}
		return false;
    }
	
	private List<WhiteListEntity> findAllValid() {
		String where = "state = ?";
		return dbManager.findAll(getEntityClass(), where, new String[] {"1"});
	}
	
	private WhiteListEntity findByURL(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		String where = "url = ?";
		return dbManager.findFirst(getEntityClass(), where, new String[] {url});
	}
}
