/*
 * Stand-in for the host framework: facts about the host app.
 */
package com.huawei.w3.mobile.core.system;

import com.huawei.w3.mobile.core.utility.Commons;

public class Environment {

    /** The package of the host app, which holds huawei.w3.MainActivity. */
    public static String getW3mobilePackageName() {
        return Commons.getApplicationContext().getPackageName();
    }
}
