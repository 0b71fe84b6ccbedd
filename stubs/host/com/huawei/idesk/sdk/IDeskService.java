/*
 * Stand-in for the device-security SDK's com.huawei.idesk.sdk.IDeskService: its encrypted-database factory, here
 * over Android's SQLite (the password is not used), and its viewer of protected files.
 */
package com.huawei.idesk.sdk;

import java.io.File;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.huawei.idesk.sdk.fsm.IFileViewUtil;
import com.huawei.svn.sdk.sqlite.SQLiteDatabase;

public class IDeskService {

    /** Opens (creating when missing) the database files of the SDK. */
    public interface ISqliteDatabaseFactory {

        SQLiteDatabase iOpenOrCreateDatabase(String password, File file, Object cursorFactory);
    }

    /** The office app that shows protected documents. */
    private static final String OFFICE_PACKAGE = "com.kingsoft.moffice_pro_hw";

    public static ISqliteDatabaseFactory iDeskSqliteDatebase(Context context) {
        return new ISqliteDatabaseFactory() {
            @Override
            public SQLiteDatabase iOpenOrCreateDatabase(String password, File file, Object cursorFactory) {
                return new SQLiteDatabase(file);
            }
        };
    }

    public static IFileViewUtil iDeskFileViewUtil() {
        return new IFileViewUtil() {
            @Override
            public void openEncryptedFileInWPS(Context context, String filePath, String callerPackageName) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(filePath)), "*/*");
                intent.setPackage(OFFICE_PACKAGE);
                intent.putExtra("caller", callerPackageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        };
    }
}
