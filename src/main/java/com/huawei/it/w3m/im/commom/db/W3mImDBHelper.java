/*
 * Sets up the per-user IM database once per process: an eagerly built single instance picks a
 * directory from the current user name and passes it, the file name, version 4 and a callback to
 * IMDbManager.create. The callback creates and registers the nine entity tables each time the file
 * is opened. When the stored version is lower, it applies upgradeTo once for every version step.
 * Callers reach the shared manager through getInstance().getDbManager().
 */
package com.huawei.it.w3m.im.commom.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.entity.MyDynamicEntity;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.commom.db.core.IMDbManager;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.SharedPreferencesUtils;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.HotlineEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubRecommendEntity;
import com.huawei.it.w3m.im.subscription.entity.WhiteListEntity;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.StringUtils;

import java.io.File;

/**
 * desc db 帮助类，创建 table  处理db升级 等工作 
 */
public class W3mImDBHelper
{
	private static final String DATABASE_NAME = "w3m.db";
	
	private final IMDbManager dbManager;
	
	/**
	 * Target schema version; raising it needs a matching case in upgradeTo, because any step
	 * without one reaches the default branch and throws.
	 */
	private static final int VERSION = 4;
	
	private static final W3mImDBHelper instance = new W3mImDBHelper();
	
	private W3mImDBHelper()
	{
		String rootPath = getDBDirectory();
		// create returns any IMDbManager already built, so these arguments only take effect on the
		// first call in the process.
		dbManager = IMDbManager.create(rootPath, DATABASE_NAME, VERSION, new IMDbCallback());
	}
	
	public static W3mImDBHelper getInstance()
	{
		return instance;
	}
	
	private String getDBDirectory()
	{
		String userName = Commons.getUserName().toLowerCase();
		
		String basePath = W3mApp.getInstance().getApplicationInfo().dataDir + "/databases/";
		
		// The lower-cased user name becomes a subfolder, e.g. user "Abc" gives
		// dataDir/databases/abc/; with an empty name the database sits directly in databases/.
		return StringUtils.isEmptyOrNull(userName) ? basePath : basePath + userName + File.separator;
	}
	
	public IMDbManager getDbManager()
	{
		return dbManager;
	}
	
	private class IMDbCallback implements IMDbManager.DbCallback
	{
		@Override
		public void onCreate(IMDbManager mgr, SQLiteDatabase db)
		{
			// IMDbManager calls onCreate on every open, not only for a new file, so these calls
			// are also what registers each entity class for later CRUD lookups.
			mgr.createTable(ContactEntity.class, "t_contacts");
			mgr.createTable(HotlineEntity.class, "t_hotline");
			mgr.createTable(MyDynamicEntity.class, "t_mydynamic");
			//t_conversation
			mgr.createTable(ConversationEntity.class, "t_conversation");
			//t_msg
			mgr.createTable(MsgEntity.class, "t_msg");
			//t_room
			mgr.createTable(RoomEntity.class, "t_room");
			//t_pubsub
			mgr.createTable(PubsubEntity.class, "t_pubsub");
			//t_pubsub_recommend
			mgr.createTable(PubsubRecommendEntity.class, "t_pubsub_recommend");
			//t_white_list
			mgr.createTable(WhiteListEntity.class, "t_white_list");
		}
		
		@Override
		public void onUpgrade(IMDbManager mgr, SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Steps run in order, e.g. old 2 and new 4 runs upgradeTo 3 then 4; starting at
			// oldVersion + 1 skips the step already applied.
			for (int v = oldVersion + 1; v <= newVersion; v++)
			{
				upgradeTo(db, v);
			}
		}
	}
	
	private void upgradeTo(SQLiteDatabase db, int version)
	{
		switch (version)
		{
			case 2:
				//版本2
				alterTable(db, "alter table t_conversation add conversation_content_type text");
				alterTable(db, "alter table t_pubsub add pubsub_timeout_after_get_names text");
				alterTable(db, "alter table t_pubsub add pubsub_timeout1_waiting text");
				alterTable(db, "alter table t_pubsub add pubsub_timeout2_waiting text");
				alterTable(db, "alter table t_pubsub add pubsub_timeout1_chat text");
				alterTable(db, "alter table t_pubsub add pubsub_timeout2_chat text");
				alterTable(db, "alter table t_pubsub add node_type text");
				alterTable(db, "alter table t_pubsub add sortLetterName_en text");
				alterTable(db, "alter table t_pubsub add pubsub_name_en text");
				alterTable(db, "alter table t_pubsub add pubsub_description_en text");
				break;
			case 3:
				// Keeps the empty string if the query throws or returns no row; an empty t_msg
				// yields a NULL minimum, which getString returns as null.
				String time = "";
				Cursor cursor = null;
				try
				{
					cursor = db.rawQuery("select min(msg_send_time) from t_msg", null);
					if (cursor != null && cursor.moveToNext())
					{
						time = cursor.getString(0);
					}
				}
				catch (Exception e)
				{
					LogTools.e("db update to version 3", e);
				}
				finally
				{
					if (cursor != null)
					{
						cursor.close();
					}
				}

                SharedPreferencesUtils.getInstance().putString("min_msg_send_time", time);
				break;
			case 4:
				alterTable(db, "alter table t_pubsub add pubsub_is_blacked text");
				alterTable(db, "alter table t_mydynamic add comment_type text");
				break;
            default:
				// Reached for any version without a case, e.g. 5 if VERSION is raised without
				// adding one.
				throw new IllegalStateException("Don't know how to upgrade to " + version);
		}
	}
	
	/**
	 * Runs one schema statement and logs any failure instead of rethrowing, so one failing
	 * statement does not stop the rest of an upgrade step.
	 */
	private void alterTable(SQLiteDatabase db, String sql)
	{
		try
		{
			db.execSQL(sql);
		} catch (Exception e)
		{
			LogTools.e(e);
		}
	}
}
