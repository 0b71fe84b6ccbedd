/*
 * Hosts SearchPubMsgDetailFragment for a searched subscription message and passes it the "chatId"
 * and "msgId" intent extras. The fragment is found by its class's simple name used as its tag. A
 * new fragment receives the ids as arguments and is added to the container. An existing one
 * receives them through setBundle and is shown.
 */
package com.huawei.it.w3m.im.subscription.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.huawei.it.w3m.im.R;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;

/**
 * 订阅号搜索的详细消息
 */

public class SearchPubMsgResultActivity extends MPFragmentActivity {

    private FragmentManager fragmentManager;

    private String mChatId = null;
    private String mMsgId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.w3s_fragment_layout);
        fragmentManager = getSupportFragmentManager();
        initData();
        showSearchDetailsFragment();
    }

    private void initData() {
        mChatId = getIntent().getStringExtra("chatId");
        mMsgId = getIntent().getStringExtra("msgId");
    }

    private void showSearchDetailsFragment() {
        //处理搜索消息详情页面
        FragmentTransaction trans = fragmentManager.beginTransaction();
        SearchPubMsgDetailFragment searchDetailFragment = (SearchPubMsgDetailFragment) fragmentManager
                .findFragmentByTag(SearchPubMsgDetailFragment.class.getSimpleName());
        // An existing fragment is found when the fragment manager has restored it, for example
        // after the activity is recreated.
        if (null == searchDetailFragment) {
            searchDetailFragment = new SearchPubMsgDetailFragment();
            Bundle mbundle = new Bundle();
            mbundle.putString("chatId", mChatId);
            mbundle.putString("msgId", mMsgId);
            searchDetailFragment.setArguments(mbundle);
            trans.add(R.id.w3s_fragment_container, searchDetailFragment, SearchPubMsgDetailFragment.class.getSimpleName());
        } else {
            Bundle mbundle = new Bundle();
            mbundle.putString("chatId", mChatId);
            mbundle.putString("msgId", mMsgId);
            searchDetailFragment.setBundle(mbundle);
            trans.show(searchDetailFragment);
        }
        // Commit schedules the transaction; the fragment's views are created after onCreate
        // returns.
        trans.commit();
    }

}
