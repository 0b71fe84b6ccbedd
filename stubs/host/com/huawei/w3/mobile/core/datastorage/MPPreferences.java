/*
 * Stand-in for the host framework: named preference files of the app (SharedPreferences).
 */
package com.huawei.w3.mobile.core.datastorage;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.w3.mobile.core.utility.Commons;

public class MPPreferences {

    public static SharedPreferences getSharedPreferences(String fileName) {
        return Commons.getApplicationContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static void save(String fileName, String key, long value) {
        getSharedPreferences(fileName).edit().putLong(key, value).apply();
    }
}
