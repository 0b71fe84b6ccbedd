/*
 * Stand-in for the host's bundle framework type com.huawei.w3.osgi.BundleTile: a bundle screen part (a tab
 * fragment, a page) that the host hands the activity it is shown in.
 */
package com.huawei.w3.osgi;

import android.app.Activity;

public interface BundleTile {

    void setBundleActivity(Activity activity);
}
