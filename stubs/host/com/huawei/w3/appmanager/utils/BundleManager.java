/*
 * Stand-in for the host's bundle resource opener com.huawei.w3.appmanager.utils.BundleManager. A resource is
 * "activity://<bundle>/<alias>?<k>=<v>&..." (a bundle screen, started with the query as the HashMap<String,String>
 * extra "w3_bundle_args") or "view://<bundle>/<name>?..." (a view lent to the caller). The only bundle here is this
 * application (its package name); its screens are its manifest's activities, an alias naming the activity's class
 * (case aside, e.g. pubsubActivity -> PubsubActivity). It lends no views. Anything else opens nothing (null).
 */
package com.huawei.w3.appmanager.utils;

import java.net.URI;
import java.util.HashMap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

public class BundleManager {

    private static final String TAG = "BundleManager";

    /** The Intent started for an activity resource; null when nothing was opened. */
    public static Object openResource(Context context, URI uri) {
        Intent intent = resolve(context, uri);
        if (intent == null) {
            Log.w(TAG, "no bundle resource here for " + uri);
            return null;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return intent;
    }

    /** Whether the bundle is installed here. */
    public static boolean isInstalled(Context context, String bundle) {
        return context != null && context.getPackageName().equals(bundle);
    }

    private static Intent resolve(Context context, URI uri) {
        if (uri == null || !"activity".equals(uri.getScheme()) || !isInstalled(context, uri.getHost())
                || uri.getPath() == null) {
            return null;
        }
        String alias = uri.getPath().startsWith("/") ? uri.getPath().substring(1) : uri.getPath();
        ActivityInfo[] activities;
        try {
            activities = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (activities == null) {
            return null;
        }
        for (ActivityInfo activity : activities) {
            String simpleName = activity.name.substring(activity.name.lastIndexOf('.') + 1);
            if (simpleName.equalsIgnoreCase(alias)) {
                Intent intent = new Intent();
                intent.setClassName(context, activity.name);
                intent.putExtra("w3_bundle_args", queryArgs(uri.getRawQuery()));
                return intent;
            }
        }
        return null;
    }

    /** The query's parameters; values are taken as written (Base64 keeps its '+'), %XX escapes decoded. */
    private static HashMap<String, String> queryArgs(String rawQuery) {
        HashMap<String, String> args = new HashMap<String, String>();
        if (rawQuery == null) {
            return args;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                args.put(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
            } else if (pair.length() > 0) {
                args.put(Uri.decode(pair), "");
            }
        }
        return args;
    }
}
