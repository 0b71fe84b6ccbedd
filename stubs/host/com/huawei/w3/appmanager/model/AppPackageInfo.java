/*
 * Stand-in for the host app store's com.huawei.w3.appmanager.model.AppPackageInfo: a bundle's store id and package.
 */
package com.huawei.w3.appmanager.model;

public class AppPackageInfo {

    private final String appId;

    private final String packageName;

    public AppPackageInfo(String appId, String packageName) {
        this.appId = appId;
        this.packageName = packageName;
    }

    public String getAppId() {
        return appId;
    }

    public String getPackageName() {
        return packageName;
    }
}
