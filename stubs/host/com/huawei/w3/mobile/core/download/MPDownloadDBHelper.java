/*
 * Stand-in for the host framework's com.huawei.w3.mobile.core.download.MPDownloadDBHelper: keeps the download
 * records (Downloader) in an SQLite database of the app, one row per document id.
 */
package com.huawei.w3.mobile.core.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MPDownloadDBHelper {

    private static final String TABLE = "t_download";

    private static OpenHelper openHelper;

    private final OpenHelper helper;

    public MPDownloadDBHelper(Context context) {
        synchronized (MPDownloadDBHelper.class) {
            if (openHelper == null) {
                openHelper = new OpenHelper(context.getApplicationContext());
            }
            helper = openHelper;
        }
    }

    /** Writes the record, adding it when the document has none yet. */
    public void updateDownloader(Downloader downloader) {
        ContentValues values = new ContentValues();
        values.put("doc_id", downloader.getDocId());
        values.put("save_path", downloader.getSavePath());
        values.put("status", downloader.getDownloadStatus());
        values.put("complete_size", downloader.getCompleteSize());
        values.put("file_size", downloader.getFileSize());
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored record of the document, or null. */
    public Downloader getDownloader(String docId) {
        if (docId == null) {
            return null;
        }
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] {"save_path", "status", "complete_size", "file_size"},
                "doc_id = ?", new String[] {docId}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Downloader downloader = new Downloader(docId, cursor.getString(0));
            downloader.setDownloadStatus(cursor.getInt(1));
            downloader.setCompleteSize(cursor.getLong(2));
            downloader.setFileSize(cursor.getLong(3));
            return downloader;
        } finally {
            cursor.close();
        }
    }

    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, "mp_download.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (doc_id TEXT PRIMARY KEY, save_path TEXT, status INTEGER, "
                    + "complete_size INTEGER, file_size INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
