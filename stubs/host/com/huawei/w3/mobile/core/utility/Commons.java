/*
 * Stand-in for the host framework: who is logged in and how the host runs, read from HostSettings
 * at each call (user.account, language, debug.mode, version.name), and the application Context.
 */
package com.huawei.w3.mobile.core.utility;

import android.content.Context;
import android.os.AsyncTask;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.w3.mobile.core.system.HostSettings;

public class Commons {

    /** The logged-in account; HostSettings.set may switch it at run time. */
    public static String getUserName() {
        return HostSettings.get("user.account");
    }

    /** "zh" or "en". */
    public static String getLanguage() {
        return HostSettings.get("language");
    }

    /** 11 UAT, 12 test, 13 production. */
    public static int getDebugMode() {
        return HostSettings.getInt("debug.mode");
    }

    public static String getVersionName() {
        return HostSettings.get("version.name");
    }

    public static Context getApplicationContext() {
        return W3mApp.getInstance();
    }

    public static void cancelAsyncTask(AsyncTask<?, ?, ?> task) {
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
    }
}
