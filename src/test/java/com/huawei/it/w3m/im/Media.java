package com.huawei.it.w3m.im;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's media store, another app under Robolectric: Android asks it to scan the file a camera intent
 * names (for apps aimed below API 30), and answers the Uri the camera then writes to: here the file itself;
 * and it lists the device's pictures.
 */
public class Media extends Provider {

    /** Puts the media store on the device of this test. */
    public static void install() {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return out;
    }

    /** Pictures on the device: row i has _ID i + 1. */
    public static final List<String> PICTURES = new ArrayList<String>();

    /** Image rows with _ID above the one asked for, at most as many as the LIMIT of the sort order. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor rows = new MatrixCursor(projection);
        int limit = Integer.parseInt(sortOrder.replaceAll(".*LIMIT ", ""));
        for (int id = Integer.parseInt(selectionArgs[0]) + 1; id <= PICTURES.size() && limit-- > 0; id++) {
            rows.addRow(new Object[] {PICTURES.get(id - 1), id});
        }
        return rows;
    }
}
