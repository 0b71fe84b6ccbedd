/*
 * Stand-in for the host framework: the run configuration: the debug mode (HostSettings
 * debug.mode) and the switch for encrypting every request.
 */
package com.huawei.w3.mobile.core.system;

import com.huawei.w3.mobile.core.utility.Commons;

public class AppConfiguration {

    private static final AppConfiguration INSTANCE = new AppConfiguration();

    public static AppConfiguration getInstance() {
        return INSTANCE;
    }

    public int getDebugMode() {
        return Commons.getDebugMode();
    }

    /**
     * The gateway here takes plain requests only, so MPHttpManager never encrypts; the module
     * switches encryption off, which is therefore already the case.
     */
    public static void setEncryptAllRequest(boolean encrypt) {
    }
}
