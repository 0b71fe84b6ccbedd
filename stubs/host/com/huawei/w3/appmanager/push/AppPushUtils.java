/*
 * Stand-in for the host's push settings com.huawei.w3.appmanager.push.AppPushUtils, read from the settings:
 * push.enabled (all pushes, default true) and push.nodisturb, the quiet window "HH:mm-HH:mm" (e.g. 22:00-07:30,
 * may cross midnight; none by default).
 */
package com.huawei.w3.appmanager.push;

import java.util.Calendar;

import com.huawei.w3.mobile.core.system.HostSettings;

public class AppPushUtils {

    public static boolean getAllSwitch() {
        String value = HostSettings.get("push.enabled");
        return value == null || Boolean.parseBoolean(value.trim());
    }

    /** {startHour, startMinute, endHour, endMinute}; all 0 (an empty window) when none is set. */
    public static int[] getNoDistrubTimeSetting() {
        int[] window = new int[4];
        String value = HostSettings.get("push.nodisturb");
        if (value != null && value.matches("\\s*\\d{1,2}:\\d{2}\\s*-\\s*\\d{1,2}:\\d{2}\\s*")) {
            String[] parts = value.trim().split("\\s*[-:]\\s*");
            for (int i = 0; i < 4; i++) {
                window[i] = Integer.parseInt(parts[i]);
            }
        }
        return window;
    }

    /** Whether now lies in the quiet window (start included, end not). */
    public static boolean inNoDisturbleTime() {
        int[] window = getNoDistrubTimeSetting();
        int start = window[0] * 60 + window[1];
        int end = window[2] * 60 + window[3];
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        if (start <= end) {
            return minute >= start && minute < end;
        }
        return minute >= start || minute < end;
    }
}
