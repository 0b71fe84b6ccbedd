/*
 * Stand-in for the host framework: the base of the module's screens, a support FragmentActivity
 * (the screens lay out their own title bar). It remembers the screen in front, on which the
 * framework's context-free dialogs are shown.
 */
package com.huawei.w3.mobile.core.activity;

import java.lang.ref.WeakReference;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

public class MPFragmentActivity extends FragmentActivity {

    private static WeakReference<Activity> front = new WeakReference<Activity>(null);

    /** The resumed screen, or null when none is. */
    public static Activity getFrontActivity() {
        return front.get();
    }

    @Override
    protected void onResume() {
        super.onResume();
        front = new WeakReference<Activity>(this);
    }

    @Override
    protected void onPause() {
        if (front.get() == this) {
            front = new WeakReference<Activity>(null);
        }
        super.onPause();
    }
}
