/*
 * Stand-in for the host app store's com.huawei.w3.appmanager.model.AppInfo: an app the store knows on this device.
 */
package com.huawei.w3.appmanager.model;

public class AppInfo {

    private final String appId;

    public AppInfo(String appId) {
        this.appId = appId;
    }
}
