/*
 * Stand-in for the host framework: the red point (unread badge) of a tab of the host main screen.
 * The last count per tab index is kept here (getRedPoint), and each hit is announced with a local
 * broadcast ACTION_RED_POINT carrying the tab index, the count shown (0 when hidden) and the
 * fragment class name, which the main activity listens for. Callable from any thread.
 */
package com.huawei.w3.mobile.core.autotab;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class AutoTabUtils {

    public static final String ACTION_RED_POINT = "huawei.w3.REDPOINT";

    public static final String EXTRA_INDEX = "index";

    public static final String EXTRA_COUNT = "count";

    public static final String EXTRA_CLASS_NAME = "className";

    private static final Map<Integer, Integer> COUNTS = new HashMap<Integer, Integer>();

    public static void sendRedPointHit(Context context, AutoTabInfo info) {
        int count = info.isVisiable() ? info.getCount() : 0;
        synchronized (COUNTS) {
            COUNTS.put(info.getIndex(), count);
        }
        Intent intent = new Intent(ACTION_RED_POINT);
        intent.putExtra(EXTRA_INDEX, info.getIndex());
        intent.putExtra(EXTRA_COUNT, count);
        intent.putExtra(EXTRA_CLASS_NAME, info.getClassName());
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /** The last count sent for the tab, 0 when none was. */
    public static int getRedPoint(int index) {
        synchronized (COUNTS) {
            Integer count = COUNTS.get(index);
            return count == null ? 0 : count;
        }
    }
}
