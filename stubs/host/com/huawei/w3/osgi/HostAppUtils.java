/*
 * Stand-in for the host's com.huawei.w3.osgi.HostAppUtils: the host application's contexts and notification icons.
 * Host and bundle run as one Android application here, so the host's context is the application's and its icon
 * is the application's icon (the given default when the manifest names none).
 */
package com.huawei.w3.osgi;

import android.content.Context;

public class HostAppUtils {

    public static Context getHostApplicationContext(Context context) {
        return context.getApplicationContext();
    }

    /** A context that can start activities: the caller's own (an activity needs no proxy container here). */
    public static Context getProxyActivityContainerContext(Context context) {
        return context;
    }

    public static int getNotificationIcon(Context context, String name, int defaultIcon) {
        int icon = context.getApplicationInfo().icon;
        return icon != 0 ? icon : defaultIcon;
    }

    public static int getNotificationSmallIcon(Context context, int defaultIcon) {
        int icon = context.getApplicationInfo().icon;
        return icon != 0 ? icon : defaultIcon;
    }
}
