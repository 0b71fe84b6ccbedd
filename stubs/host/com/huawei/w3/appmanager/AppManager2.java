/*
 * Stand-in for the host's app store and bundle manager com.huawei.w3.appmanager.AppManager2. The only bundle
 * installed here is this application (see BundleManager): its resources open, every other bundle answers
 * "not installed" (OpenResult.errorCode -2, AppState.NOT_INSTALLED, no AppInfo). There is no store catalogue:
 * an app's store id is its package name. Push switches come from the settings: push.<package>.enabled
 * (default true).
 */
package com.huawei.w3.appmanager;

import java.net.URI;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.huawei.w3.appmanager.model.AppInfo;
import com.huawei.w3.appmanager.model.AppPackageInfo;
import com.huawei.w3.appmanager.utils.BundleManager;
import com.huawei.w3.appmanager.utils.StoreUtility;
import com.huawei.w3.mobile.core.system.HostSettings;

public class AppManager2 {

    private static final int ERROR_NOT_INSTALLED = -2;

    private static final int ERROR_NO_RESOURCE = -1;

    /** The store bundle, which shows an app's details page; not installed here. */
    private static final String STORE_BUNDLE = "huawei.w3.appstore";

    /** Opens a bundle resource URI; a URI of only a package name opens that app. */
    public static OpenResult openResource(URI uri) {
        if (uri == null) {
            return null;
        }
        if (uri.getScheme() == null) {
            return openResource(uri.toString());
        }
        Context context = StoreUtility.getHostContext();
        OpenResult result = new OpenResult();
        if (!BundleManager.isInstalled(context, uri.getHost())) {
            result.errorCode = ERROR_NOT_INSTALLED;
            return result;
        }
        result.returnEntity = BundleManager.openResource(context, uri);
        result.isOpenSuccess = result.returnEntity != null;
        result.errorCode = result.isOpenSuccess ? 0 : ERROR_NO_RESOURCE;
        return result;
    }

    /** Opens the app of the package at its start screen. */
    public static OpenResult openResource(String packageName) {
        Context context = StoreUtility.getHostContext();
        OpenResult result = new OpenResult();
        if (!BundleManager.isInstalled(context, packageName)) {
            result.errorCode = ERROR_NOT_INSTALLED;
            return result;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            result.errorCode = ERROR_NO_RESOURCE;
            return result;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        result.isOpenSuccess = true;
        result.returnEntity = intent;
        return result;
    }

    public static AppInfo getAppInfoById(String appId) {
        return BundleManager.isInstalled(StoreUtility.getHostContext(), appId) ? new AppInfo(appId) : null;
    }

    public static AppPackageInfo getAppPackageInfo(String packageName) {
        return TextUtils.isEmpty(packageName) ? null : new AppPackageInfo(packageName, packageName);
    }

    public static AppPackageInfo getAppPackageInfoById(String appId) {
        return TextUtils.isEmpty(appId) ? null : new AppPackageInfo(appId, appId);
    }

    public static AppState getAppState(String packageName) {
        return BundleManager.isInstalled(StoreUtility.getHostContext(), packageName) ? AppState.INSTALLED
                : AppState.NOT_INSTALLED;
    }

    /** The store's details page of the app (a resource of the store bundle). */
    public static URI getAppDetailsURI(String appId) {
        return URI.create("activity://" + STORE_BUNDLE + "/appDetails?appId=" + Uri.encode(appId == null ? "" : appId));
    }

    public static boolean getBundleAppPushSwitch(String packageName) {
        String value = HostSettings.get("push." + packageName + ".enabled");
        return value == null || Boolean.parseBoolean(value.trim());
    }
}
