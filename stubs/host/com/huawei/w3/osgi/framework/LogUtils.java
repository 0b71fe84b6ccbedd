/*
 * Stand-in for the host's bundle framework logger com.huawei.w3.osgi.framework.LogUtils; it writes through the
 * host framework's LogTools, so the same level switch applies.
 */
package com.huawei.w3.osgi.framework;

import com.huawei.w3.mobile.core.utility.LogTools;

public class LogUtils {

    public static void i(String tag, String msg) {
        LogTools.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        LogTools.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        LogTools.e(tag, msg);
    }
}
