/*
 * Stand-in for the host framework: installed-package check.
 */
package com.huawei.w3.mobile.core.utility;

import android.content.pm.PackageManager;

public class PackageUtils {

    public static boolean isPackageIntalled(String packageName) {
        try {
            Commons.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
