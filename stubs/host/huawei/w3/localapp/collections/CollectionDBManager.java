/*
 * Stand-in for the favourites bundle's huawei.w3.localapp.collections.CollectionDBManager: the favourites table in
 * an SQLite database of the app (one row per favourite, with the account that saved it).
 */
package huawei.w3.localapp.collections;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CollectionDBManager extends SQLiteOpenHelper {

    /** Told on the main thread whether a favourite was stored. */
    public interface ResultCallback {

        void onResult(boolean result);
    }

    private static final String TABLE = "t_collection";

    CollectionDBManager(Context context) {
        super(context, "w3_collections.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, title TEXT, "
                + "title_icon TEXT, from_name TEXT, type TEXT, status TEXT, client_version TEXT, source TEXT, "
                + "business_code TEXT, pc_url TEXT, bookmark_name TEXT, bookmark_icon TEXT, mobile_content TEXT, "
                + "create_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Whether the row was written. */
    boolean insert(String account, CollectionInfo info) {
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("title", info.title);
        values.put("title_icon", info.titleIcon);
        values.put("from_name", info.from);
        values.put("type", info.type);
        values.put("status", info.status);
        values.put("client_version", info.clientVersion);
        values.put("source", info.source);
        values.put("business_code", info.businessCode);
        values.put("pc_url", info.pcurl);
        values.put("bookmark_name", info.bookmarkName);
        values.put("bookmark_icon", info.bookmarkIcon);
        values.put("mobile_content", info.mobileContent);
        values.put("create_time", System.currentTimeMillis());
        return getWritableDatabase().insert(TABLE, null, values) != -1;
    }
}
