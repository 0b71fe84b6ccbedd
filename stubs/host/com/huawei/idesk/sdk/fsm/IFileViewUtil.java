/*
 * Stand-in for the device-security SDK's com.huawei.idesk.sdk.fsm.IFileViewUtil: opens a protected document in the
 * office app; fails (ActivityNotFoundException) when that app is missing.
 */
package com.huawei.idesk.sdk.fsm;

import android.content.Context;

public interface IFileViewUtil {

    void openEncryptedFileInWPS(Context context, String filePath, String callerPackageName);
}
