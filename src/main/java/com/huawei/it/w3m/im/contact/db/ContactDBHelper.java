/*
 * Reads and writes contact rows of t_contacts through one shared instance, with each query
 * filtered by the current language from Commons.getLanguage(). A row is keyed by contacts_id,
 * contacts_type and language_type, so one account can hold several rows of different types, such
 * as CONTACT beside DEPARTMENT. Every save path runs getId first, which finds the row's _id for
 * that key so saveOrUpdate updates the existing row instead of adding another. Removing a friend
 * keeps a row for the account: a CONTACT row is deleted only when other rows remain, and otherwise
 * is retyped OTHER.
 */
package com.huawei.it.w3m.im.contact.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.huawei.it.w3m.im.commom.db.BaseDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.w3.mobile.core.utility.Commons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 
 * Title: 联系人操作数据库
 * 
 */
public class ContactDBHelper extends BaseDBHelper<ContactEntity> {

	/**
	 * Created eagerly; the constructor is private, so getInstance is the only way to reach a
	 * helper.
	 */
	private static final ContactDBHelper instance = new ContactDBHelper();

	/**
	 * 指定用哪个实体类来操作 把db和实体关系指定
	 */
	private static final Class<ContactEntity> c = ContactEntity.class;

	private ContactDBHelper() {
	}

	public static ContactDBHelper getInstance() {
		return instance;
	}

	/**
	 * 根据联系人账号查询联系人
	 * @param contactId
	 * @return
	 */
	public ContactEntity findByAccount(String contactId) {
		ContactEntity contactVO = null;
		String where = "contacts_id = ? and language_type = ?";
		// Only the first match comes back; an account stored under several types yields whichever
		// row findFirst returns.
		contactVO = super.findFirst(where, new String[] { contactId, Commons.getLanguage() });
		return contactVO;
	}

	/**
	 * 根据员工工号查询联系人
	 * @param number
	 * @return
	 */
	public ContactEntity findByEmployeeId(String number) {
		ContactEntity contactVO = null;
		String where = "employee_id = ? and language_type = ?";
		contactVO = super.findFirst(where, new String[] { number, Commons.getLanguage() });
		return contactVO;
	}

	/**
	 * 根据type和contactId查询
	 * @param contactId 联系人id
	 * @param type 联系人类型
	 * @return
	 */
	public ContactEntity findByTypeAndAccount(String contactId, String type) {
		ContactEntity contactVO = null;
		String where = "contacts_id = ? and contacts_type = ? and language_type = ?";
		contactVO = super.findFirst(where, new String[] { contactId, type, Commons.getLanguage() });
		return contactVO;
	}

	/**
	 *  搜索联系人，优先在ContactType.CONTACT类型的联系人中搜索
	 */
	public ContactEntity findBySearchKey(String searchKey) {
		ContactEntity contactVO = null;

		// A null or empty key returns null without querying.
		if (TextUtils.isEmpty(searchKey)) {
			return contactVO;
		}

		String where = "contacts_id like ? and contacts_type = ? and language_type = ?";
		// Only a leading wildcard is added, so the key has to match the end of the id: "123"
		// matches "abc123" but not "123abc".
		String[] values = new String[] { "%" + searchKey, ContactType.CONTACT, Commons.getLanguage() };

		contactVO = super.findFirst(where, values);

		// When no CONTACT row matches, the search is repeated over every contact type.
		if (contactVO == null) {
			values = new String[] { "%" + searchKey, Commons.getLanguage() };
			where = "contacts_id like ? and language_type = ?";
			contactVO = super.findFirst(where, values);
		}

		return contactVO;
	}

	public List<ContactEntity> findAllByAccounts(List<String> accounts, String searchKey) {
		List<ContactEntity> contacts = null;
		// Returns null, not an empty list, when accounts is null or empty.
		if (accounts != null && !accounts.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			ArrayList<String> values = new ArrayList<String>();
			if (!TextUtils.isEmpty(searchKey)) {
				// The optional name filter comes first in the clause, so its value is added first
				// to keep values in placeholder order.
				sb.append("name_spelling").append(" like ? and ");
				values.add("%" + searchKey + "%");
			}

			// Example: accounts ["a", "b"] and key "li" give "name_spelling like ? and
			// language_type = ? and contacts_type = ? and contacts_id in (?,?)" with values
			// ["%li%", language, OTHER, "a", "b"].
			values.add(Commons.getLanguage());
			values.add(ContactType.OTHER);
			sb.append("language_type").append(" = ? and ")
					.append("contacts_type").append(" = ? and ")
					.append("contacts_id").append(" in (");
			for (String account : accounts) {
				// A null account is bound as an empty string.
				if (account == null)
					account = "";
				values.add(account);
				sb.append("?,");
			}
			// Drops the comma after the last "?"; accounts is non-empty here, so at least one
			// placeholder exists.
			sb.deleteCharAt(sb.length() - 1);
			sb.append(")");
			String orderBy = "order by letter_index , sortLetterName , name_spelling";
			contacts = findAll(sb.toString(), orderBy, values.toArray(new String[values.size()]));
		}
		return contacts;
	}

	/**
	 * 根据联系人类型查询联系人账号
	 * @param contactsType
	 * @return
	 */
	public List<String> findAllAccountByType(String contactsType) {
		List<String> accountList = new ArrayList<String>();

		String sql = "select contacts_id from t_contacts where contacts_type = ? and language_type = ?";
		Cursor cursor = null;
		try {
			// Yields every account id of this type in the current language; the list is empty when
			// none match.
			cursor = dbManager.getDatabase().rawQuery(sql, new String[] { contactsType, Commons.getLanguage() });
			while (cursor.moveToNext()) {
				accountList.add(cursor.getString(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return accountList;
	}

	/**
	 * 返回所有联系人
	 */
	public List<ContactEntity> findContacts() {
		String where = "contacts_type = ? and language_type = ?";
		String orderBy = "order by letter_index , sortLetterName , name_spelling";
		return findAll(where, orderBy, new String[] { ContactType.CONTACT, Commons.getLanguage() });
	}

	public List<ContactEntity> findContactVersionUpdate() {
		// Matches every type except hotline, pubsub and group.
		String where = "contacts_type not in ( ?,?,?) and language_type = ?";
		return findAll(where, new String[] { ContactType.HOTLINE,
				ContactType.PUBSUB, ContactType.GROUP, Commons.getLanguage() });
	}

	/**
	 * 
	 * 返回不在我的联系人中的联系人
	 * 
	 * @param type 联系人类型
	 * @return List<ContactEntity>
	 */
	public List<ContactEntity> findContactNotInFriend(String... type) {

		List<ContactEntity> contacts = null;

		// With no type given the method returns null.
		if (type != null && type.length > 0) {
			int length = type.length;

			StringBuilder value = new StringBuilder();
			// The language is written into the SQL as a literal while the types and the user name
			// are bound, so args holds one value per type followed by the user name.
			value.append("language_type").append(" = '").append(Commons.getLanguage()).append("' and ");
			value.append("contacts_type").append(" in  (");
			for (int i = 0; i < length; i++) {
				value.append("?,");
			}
			value.deleteCharAt(value.length() - 1);
			value.append(")");
			// The != comparison is exact, so the own row is left out only when its stored id
			// matches this lower-cased name.
			String userName = Commons.getUserName().toLowerCase(Locale.getDefault());
			value.append(" and ").append("contacts_id").append(" != ?");
			// The subquery drops any account that already has a CONTACT row in the current
			// language.
			value.append(" and ").append("contacts_id").append(" not in (select ")
					.append("contacts_id").append(" from ").append("t_contacts").append(" where ")
					.append("contacts_type").append(" = '").append(ContactType.CONTACT).append("' and ")
					.append("language_type").append(" = '").append(Commons.getLanguage()).append("')");

			// Example: types (NEW_FRIEND, OUTLOOK) and user "User1" give args [NEW_FRIEND,
			// OUTLOOK, "user1"] for "in (?,?) and contacts_id != ?".
			String[] args = Arrays.copyOf(type, length + 1);
			args[length] = userName;
			contacts = super.findAll(value.toString(), args);
		}
		return contacts;
	}

	/**
	 * 根据type和搜索key查询联系人
	 * @param contactsType
	 * @param searchKey
	 * @return
	 */
	public List<ContactEntity> findContactsBySearchAndTpye(String searchKey, String contactsType) {
		String where = "contacts_type = ? and name_spelling like ? and language_type = ?";
		String orderBy = "order by sortLetterName";
		// A null searchKey turns into the pattern "%null%" through string concatenation.
		return findAll(where, orderBy, new String[] { contactsType, "%" + searchKey + "%", Commons.getLanguage() });
	}

	/**
	 * 根据type查询联系人
	 * @param contactsType
	 * @return
	 */
	public List<ContactEntity> findContactsByType(String contactsType) {

		String where = "contacts_type = ? and language_type = ?";
		String orderBy = "order by letter_index , sortLetterName , name_spelling";
		return findAll(where, orderBy, new String[] { contactsType, Commons.getLanguage() });
	}

	/**
	 * 不在我的联系人中的部门联系人
	 */
	public List<ContactEntity> findDepartmentContactNotInFriend() {
		return findContactNotInFriend(ContactType.DEPARTMENT);
	}

	public List<ContactEntity> findNewContactsNotInFreind() {
		return findContactNotInFriend(ContactType.NEW_FRIEND, ContactType.OUTLOOK);
	}

	public List<ContactEntity> findNewContactAndSort() {
		String where = "contacts_type in (?,?) and language_type = ?";
		String orderBy = "order by last_update_date desc";
		return findAll(where, orderBy, new String[] { ContactType.OUTLOOK, ContactType.NEW_FRIEND,
				Commons.getLanguage() });
	}

	/**
	 * 根据部门code查询部门下面的联系人，并且排除掉账号为expectAccound的
	 * 联系人，
	 * @param deptCode 部门的code
	 * @param expectAccound 需要过滤掉的账号
	 * @return
	 */
	public List<ContactEntity> findDepartmentByCode(String deptCode, String expectAccound) {

		String where = "contacts_type = ? and department_code = ? and language_type = ? and contacts_id != ?";
		String orderBy = "order by letter_index,sortLetterName,name_spelling";

		// A null exclusion becomes "", so the != filter then keeps every row whose id is not
		// empty.
		if (expectAccound == null) {
			expectAccound = "";
		}
		return findAll(where, orderBy, new String[] { ContactType.DEPARTMENT, deptCode, Commons.getLanguage(),
				expectAccound });
	}

	/**
	 * 根据账号删除好友
	 * @param accound
	 * @return
	 */
	public synchronized boolean deleteFriendByAccount(String accound) {

		// 1、判断该账号在数据库中是否还有其他类型的记录
		// 2、如果有, 则删除其联系人类型的记录
		// 3、否则, 则用update方法, 把联系人类型修改为other类型

		String where = "contacts_id = ? and contacts_type != ? and language_type = ?";
		// Looks for rows of this account with any type other than CONTACT.
		boolean exist = isExist(where, new String[] { accound, ContactType.CONTACT, Commons.getLanguage() });

		boolean ret = false;
		if (exist) {
			where = "contacts_id = ? and contacts_type = ? and language_type = ?";
			// Other rows remain for the account, so only its CONTACT row is removed.
			ret = super.deleteAll(where, new String[] { accound, ContactType.CONTACT, Commons.getLanguage() });
		} else {
			// No other row remains, so the CONTACT row is retyped OTHER and the account keeps one
			// row.
			String set = "contacts_type = ?";
			where = "contacts_id = ? and contacts_type = ? and language_type = ?";
			ret = super.update(set, where, new Object[] { ContactType.OTHER, accound, ContactType.CONTACT,
					Commons.getLanguage() });
		}
		return ret;
	}

	public synchronized boolean deleteDepartmentByCode(String code) {
		String where = "contacts_type = ? and department_code = ? and language_type = ?";
		return super.deleteAll(where, new Object[] { ContactType.DEPARTMENT, code, Commons.getLanguage() });
	}

	@Override
	public synchronized boolean delete(ContactEntity t) {
		// The return value reflects only this delete. A CONTACT row is then stored again as OTHER.
		// Id is reset to 0 so save looks up or inserts an OTHER row. The caller's object is
		// changed.
		// The row is found as save finds it: an entity just saved still has Id 0.
		getId(t);
		boolean delete = super.delete(t);
		if (t != null && ContactType.CONTACT.equals(t.contactsType)) {
			t.Id = 0;
			t.contactsType = ContactType.OTHER;
			save(t);
		}
		return delete;
	}

	/**
	 * True only when the list is non-empty and every delete returned true; a failed delete does
	 * not stop the loop, and a null or empty list gives false.
	 */
	public boolean deleteAll(List<ContactEntity> dels) {
		boolean delete = false;
		if (dels != null && !dels.isEmpty()) {
			delete = true;
			for (ContactEntity c : dels) {
				if (!delete(c)) {
					delete = false;
				}
			}
		}
		return delete;
	}

	public synchronized void deleteAllByType(String type) {
		String where = "contacts_type = ? and language_type = ?";
		deleteAll(where, new String[] { type, Commons.getLanguage() });
	}

	public boolean isFriend(String contactsType, String contactsId) {
		String where = "contacts_type = ? and contacts_id = ? and language_type = ?";
		return isExist(where, new String[] { contactsType, contactsId, Commons.getLanguage() });
	}

	public synchronized void updateVersionAll(List<ContactEntity> contacts) {
		if (contacts != null && !contacts.isEmpty()) {
			String where = "contacts_id = ? and contacts_type = ? and language_type = ?";
			for (ContactEntity c : contacts) {
				// Rows are matched by the entity's own languageType, not by the current language
				// as in the other queries.
				super.update(c, where, new String[] { c.contactsId, c.contactsType, c.languageType });
			}
		}
	}

	@Override
	public synchronized boolean save(ContactEntity entity) {
		// getId fills Id from an existing row, or sets 0, so saveOrUpdate updates that row rather
		// than adding a second one with the same id, type and language.
		getId(entity);
		return super.saveOrUpdate(entity);
	}

	@Override
	public boolean saveAll(List<ContactEntity> entitys) {
		// An empty list gives true; the loop goes on after a failed save and the result turns
		// false.
		boolean retflag = true;
		for (ContactEntity e : entitys) {
			if (!save(e)) {
				retflag = false;
			}
		}
		return retflag;
	}

	@Override
	public boolean saveOrUpdate(ContactEntity t) {
		// Routed through save so getId also runs on this path.
		return save(t);
	}

	@Override
	public boolean saveOrUpdateAll(List<ContactEntity> entitys) {
		return saveAll(entitys);
	}

	private void getId(ContactEntity contact) {
		// Does nothing when the entity, its id or its type is null, leaving Id as it was.
		if (contact != null && contact.contactsId != null && contact.contactsType != null) {
			// The own account is never stored as CONTACT: its type is switched to OTHER before the
			// lookup, and the caller's object keeps the changed type.
			if (contact.contactsId.equalsIgnoreCase(Commons.getUserName())
					&& contact.contactsType.equals(ContactType.CONTACT)) {
				contact.contactsType = ContactType.OTHER;
			}
			String sql = "select _id from t_contacts where contacts_id = ? and contacts_type = ? and language_type = ? ";
			Cursor cursor = null;
			try {
				cursor = dbManager.getDatabase().rawQuery(
						sql,
						new String[] { contact.contactsId, contact.contactsType,
								Commons.getLanguage() });
				if (cursor.moveToNext()) {
					int id = cursor.getInt(0);
					// A missing row, an _id of 0 or a failed query all end with Id set to 0.
					if (id != 0) {
						contact.Id = id;
						return;
					}
				}
			} catch (Exception e) {
				// do nothing
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			contact.Id = 0;
		}
	}

	@Override
	protected Class<ContactEntity> getEntityClass() {
		return c;
	}

	/**
	 * The caller owns the returned cursor and has to close it.
	 */
	public Cursor rawQuery(String sql, String... args) {
		SQLiteDatabase db = dbManager.getDatabase();
		return db.rawQuery(sql, args);
	}
}
