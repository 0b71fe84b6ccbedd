/*
 * Activity that hosts a single YellowPageSearchFragment in its container layout and finds it again
 * by a fixed tag. On creation it shows the search fragment, adding it the first time and only
 * re-showing it when it already exists. showAddFriendFragment hides a visible instance and pops
 * the back stack.
 */
package com.huawei.it.w3m.im.contact.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.contact.fragment.YellowPageSearchFragment;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;

public class ContactAddFriendActivity extends MPFragmentActivity {

    private static final String YELLOWPAGE_TAG = "yellowPageTag";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.w3s_fragment_layout);
        showYellowPageSearchFragment();
    }

    public void showAddFriendFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        YellowPageSearchFragment fragment = (YellowPageSearchFragment) fm.findFragmentByTag(YELLOWPAGE_TAG);
        if (fragment != null && fragment.isVisible()) {
            transaction.hide(fragment);
        }

        // popBackStack is queued by the FragmentManager and runs later, not inside the transaction
        // committed below.
        fm.popBackStack();
        transaction.commit();
    }

    /*
     * 显示黄页查询页面
     */
    public void showYellowPageSearchFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        YellowPageSearchFragment fragment = (YellowPageSearchFragment) fm.findFragmentByTag(YELLOWPAGE_TAG);
        // Looking the fragment up by tag first avoids adding a second copy, for example when the
        // FragmentManager has already restored one.
        if (fragment == null) {
            fragment = new YellowPageSearchFragment();
            transaction.add(R.id.w3s_fragment_container, fragment, YELLOWPAGE_TAG);
        } else {
            transaction.show(fragment);
        }
        transaction.commit();
    }
}
