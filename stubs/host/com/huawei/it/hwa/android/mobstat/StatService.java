/*
 * Stand-in for the analytics SDK com.huawei.it.hwa.android.mobstat.StatService: events and page starts are written
 * to the log (tag StatService), nothing is sent anywhere.
 */
package com.huawei.it.hwa.android.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {

    private static final String TAG = "StatService";

    public static void onEvent(Context context, String eventId, String label, int count, String extra, boolean flag) {
        Log.i(TAG, "event " + eventId + " [" + label + "] x" + count + " " + extra);
    }

    public static void onPageStart(Context context, String pageName, String extra, boolean flag) {
        Log.i(TAG, "page " + pageName + " " + extra);
    }
}
