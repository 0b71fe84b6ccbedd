/*
 * Stand-in for the encrypted-SQLite SDK's database handle com.huawei.svn.sdk.sqlite.SQLiteDatabase, over Android's
 * own SQLite (no encryption: the stand-in stores the file in plain SQLite).
 */
package com.huawei.svn.sdk.sqlite;

import java.io.File;

import android.database.Cursor;

public class SQLiteDatabase {

    private final File file;

    private android.database.sqlite.SQLiteDatabase db;

    public SQLiteDatabase(File file) {
        this.file = file;
        db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    public boolean isReadOnly() {
        return db.isReadOnly();
    }

    /** Opens the file again for reading and writing. */
    public void reopenReadWrite() {
        db.close();
        db = android.database.sqlite.SQLiteDatabase.openDatabase(file.getPath(), null,
                android.database.sqlite.SQLiteDatabase.OPEN_READWRITE | android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY);
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void close() {
        db.close();
    }
}
