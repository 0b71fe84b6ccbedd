/*
 * Stand-in for the host app store's com.huawei.w3.appmanager.utils.StoreUtility: the host's context, which is the
 * application's here (host and bundle are one application).
 */
package com.huawei.w3.appmanager.utils;

import android.content.Context;

import com.huawei.w3.mobile.core.utility.Commons;

public class StoreUtility {

    public static Context getHostContext() {
        return Commons.getApplicationContext();
    }
}
