/*
 * Shows an EnterpriseSearchFragment in a container and gives it the activity's intent extras as
 * its arguments.
 */
package com.huawei.it.w3m.im.contact.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.contact.fragment.EnterpriseSearchFragment;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;

/**
 * 搜索结果Activity
 *
 */
public class ContactSearchResultActivity extends MPFragmentActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.w3s_fragment_layout);
        // On recreation the fragment manager restores the fragment itself; adding another here
        // would duplicate it.
        if (savedInstanceState != null) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        EnterpriseSearchFragment fragment = new EnterpriseSearchFragment();
        fragment.setArguments(getIntent().getExtras());
        // Tagged with its class name so it can be found again by tag.
        transaction.add(R.id.w3s_fragment_container, fragment, EnterpriseSearchFragment.class.getName());
        transaction.commit();
    }
}
