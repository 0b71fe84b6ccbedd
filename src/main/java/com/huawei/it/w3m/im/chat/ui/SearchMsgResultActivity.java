/*
 * Hosts SearchMsgDetailFragment in the container and passes it the chatId and msgId extras. The
 * fragment is looked up by its class's simple name used as a tag. If none is found, a new one is
 * added with the values as arguments. If one exists, such as one restored by the FragmentManager,
 * it gets the values through setBundle and is shown. Either way the container holds one tagged
 * instance.
 */
package com.huawei.it.w3m.im.chat.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.chat.fragment.SearchMsgDetailFragment;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;

public class SearchMsgResultActivity extends MPFragmentActivity {

    private FragmentManager fragmentManager;
    /**
     * These empty defaults are replaced in initData; getStringExtra returns null when an extra is
     * absent.
     */
    private String mChatId ="";
    private String mMsgId = "";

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
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        SearchMsgDetailFragment frag = (SearchMsgDetailFragment) fragmentManager.findFragmentByTag(SearchMsgDetailFragment.class.getSimpleName());
        Bundle args = new Bundle();
        args.putString("chatId",mChatId);
        args.putString("msgId",mMsgId);
        if (frag == null) {
            frag = new SearchMsgDetailFragment();
            frag.setArguments(args);
            transaction.add(R.id.w3s_fragment_container, frag, SearchMsgDetailFragment.class.getSimpleName());
        } else {
            frag.setBundle(args);
            transaction.show(frag);
        }
        transaction.commit();
    }

}
