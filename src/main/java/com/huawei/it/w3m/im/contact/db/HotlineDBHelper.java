/*
 * Reads and writes hotline rows of t_hotline through one shared instance, filtering each query by
 * the current language. A row is keyed by hotline_id, hotline_city and language; save first looks
 * up that row's _id through getId, then calls super.save when Id is not positive and saveOrUpdate
 * otherwise. saveAll, saveOrUpdate and saveOrUpdateAll go through save, so each of them runs this
 * lookup.
 */
package com.huawei.it.w3m.im.contact.db;

import android.database.Cursor;

import com.huawei.it.w3m.im.commom.db.BaseDBHelper;
import com.huawei.it.w3m.im.contact.entity.HotlineEntity;
import com.huawei.w3.mobile.core.utility.Commons;

import java.util.List;

/**
 * 
 * Title: 热线操作数据库
 * 
 */
public class HotlineDBHelper extends BaseDBHelper<HotlineEntity> {

	private static HotlineDBHelper instance = new HotlineDBHelper();

	private HotlineDBHelper() {
	}

	public static HotlineDBHelper getInstance() {
		return instance;
	}

	/**
	 * 根据线路ID删除热线
	 * @param hotlineId 线路ID
	 * @return 
	 */
	public synchronized boolean deleteByHotlineId(String hotlineId) {
		String where = "hotline_id = ? and language_type = ?";
		// City is not in the filter, so the hotline is deleted in every city for the current
		// language.
		return deleteAll(where, new String[] { hotlineId, Commons.getLanguage() });
	}

	/**
	 * 通过hotlineId查询热线
	 * @param hotlineId
	 * @return
	 */
	public HotlineEntity findByHotlineId(String hotlineId) {
		HotlineEntity hotline = null;
		String where = "hotline_id = ? and language_type = ?";
		hotline = findFirst(where, new String[] { hotlineId, Commons.getLanguage() });
		return hotline;
	}

	/**
	 * 通过城市查询所有热线
	 * @param city
	 */
	public List<HotlineEntity> findAllByCity(String city) {
		String where = "hotline_city = ? and language_type = ?";
		// Sorted by call type, then pinned rows (hotline_is_top desc) first, then newest created
		// first.
		String orderBy = "order by hotline_call_type, hotline_is_top desc , hotline_create_time desc";
		return findAll(where, orderBy, new String[] { city, Commons.getLanguage() });
	}

	/**
	 * 通过城市查询数量
	 * @param city
	 * @return 
	 */
	public long countByCity(String city) {
		String where = "hotline_city = ? and language_type = ?";
		return count(where, new String[] { city, Commons.getLanguage() });
	}

	@Override
	public synchronized boolean save(HotlineEntity entity) {
		getId(entity);
		return entity.Id <= 0 ? super.save(entity) : super.saveOrUpdate(entity);
	}

	@Override
	public boolean saveAll(List<HotlineEntity> entitys) {
		// An empty list gives true; the loop goes on after a failed save and the result turns
		// false.
		boolean retflag = true;
		for (HotlineEntity e : entitys) {
			if (!save(e)) {
				retflag = false;
			}
		}
		return retflag;
	}

	@Override
	public boolean saveOrUpdate(HotlineEntity t) {
		return save(t);
	}

	@Override
	public boolean saveOrUpdateAll(List<HotlineEntity> entitys) {
		return saveAll(entitys);
	}

	private void getId(HotlineEntity entity) {
		if (entity != null && entity.hotlineId != null) {
			// The key includes the city, so one hotline id listed in two cities is kept as two
			// rows.
			String sql = "select _id from t_hotline where hotline_id = ? and hotline_city = ? and language_type = ? ";
			Cursor cursor = null;
			try {
				cursor = dbManager.getDatabase().rawQuery(
						sql,
						new String[] { entity.hotlineId, entity.hotlineCity,
								Commons.getLanguage() });
				// A missing row or a failed query leaves Id as it was, unlike the contact lookup
				// which resets it to 0, so an entity keeps any Id it already carries.
				if (cursor.moveToNext()) {
					int id = cursor.getInt(0);
					if (id != 0) {
						entity.Id = id;
					}
				}
			} catch (Exception e) {
				// do nothing
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	@Override
	protected Class<HotlineEntity> getEntityClass() {
		return HotlineEntity.class;
	}
}
