/*
 * Resolves a picked Uri into a file-system path. getPath chooses a branch by scheme and, for
 * document Uris, by provider authority. The media, downloads and plain content branches all end in
 * getDataColumn, which reads the _data column of the first row the content resolver returns. Uris
 * it cannot map give null.
 */
package com.huawei.it.w3m.im.commom.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a picked Uri into a file path.
 */
public class UriUntils {

    /**
     * The file path of a file:// Uri, of an external-storage or media document, or of any content://
     * Uri that carries a _data column. Null when no path can be found.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // Document ids have the form "type:rest": "primary:DCIM/a.jpg" splits into the volume
            // and the path relative to that volume.
            String[] split = docId.split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Only the primary volume is mapped to a path; any other volume gives null.
                if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                Uri contentUri;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }
                // The part after the colon is the row id in the matching media table, and it is
                // passed as a bound argument for _id.
                return getDataColumn(context, contentUri, "_id=?", new String[] {split[1]});
            }
            if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                try {
                    // A downloads document id is parsed as a numeric row id and appended to the
                    // public downloads Uri; an id that is not a number gives null.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                            Long.parseLong(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = MediaStore.MediaColumns.DATA;
        try {
            // Only the _data column is requested. A null cursor, an empty result or a missing
            // column all fall through to null.
            cursor = context.getContentResolver().query(uri, new String[] {column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            // A resolver failure gives null instead of propagating, and the finally block still
            // closes the cursor.
            return null;
        } finally {
            Utils.closeCursor(cursor);
        }
        return null;
    }
}
