/*
 * Shows the stored recommended subscription accounts in a list, reading them on a background task
 * ordered by recommend time. The list is reloaded in three ways: the first load-more started in
 * onCreate, every onResume, and every change notice for PubsubRecommendEntity. The observer for
 * those notices is registered in onCreate and unregistered in onDestroy. A tap opens the account's
 * details, and a long press offers a delete of that account from the recommend database. While
 * started, the activity marks the intent's chat id as the current chat and clears its unread
 * count.
 */
package com.huawei.it.w3m.im.subscription.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.commom.widget.W3ContextMenuDialog;
import com.huawei.it.w3m.im.commom.widget.xlistview.XListView;
import com.huawei.it.w3m.im.subscription.adapter.PubsubRecommendAdapter;
import com.huawei.it.w3m.im.subscription.db.PubsubRecommendDbHelper;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubRecommendEntity;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.datastorage.database.observe.MPDataSetObserver;
import com.huawei.w3.mobile.core.datastorage.database.observe.MPObserveControll;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.List;

/**
 * 推荐列表
 */
public class PubsubRecommendActivity extends MPFragmentActivity {


    /**
     * Pull-to-refresh stays off; load-more is enabled only until the first load result arrives.
     */
    private XListView listview;

    private PubsubRecommendAdapter adapter = null;

    /**
     * Holds only the most recently started task; earlier ones are not cancelled, so several loads
     * may overlap and each replaces the adapter data when it finishes.
     */
    private LoadDataTask mLoadDataTask = null;
    /**
     * Comes from the "chatId" intent extra and may be null; onStart then sets a null current chat
     * and skips clearing unread messages.
     */
    private String chatId = null;
    private MPDataSetObserver mDataSetObserver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pubsub_recommend);
        initViews();
        adapter = new PubsubRecommendAdapter(this);
        listview.setAdapter(adapter);

        listview.setPullLoadEnable(true);
        listview.setPullRefreshEnable(false);

        // Load-more starts a full reload rather than fetching a further page, because LoadDataTask
        // reads the whole table at once.
        listview.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                mLoadDataTask = new LoadDataTask();
                mLoadDataTask.execute();
            }
        });
        listview.setPullRefreshEnable(false);
        listview.setPullLoadEnable(true);
        // Starts the first load; the footer's loading state is stopped again in
        // LoadDataTask.onPostExecute.
        listview.startLoadMore();  //首次启动加载数据

        chatId = getIntent().getStringExtra("chatId");
        //注册自己关注的实体类
        mDataSetObserver = new MPDataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                mLoadDataTask = new LoadDataTask();
                mLoadDataTask.execute();
            }
        };
        // Each notice for PubsubRecommendEntity reloads the whole list; onDestroy must unregister
        // this same observer instance.
        MPObserveControll.getInstance().registerDataSetObserver(PubsubRecommendEntity.class, mDataSetObserver);
    }

    @Override
    protected void onDestroy() {
        MPObserveControll.getInstance().unregisterDataSetObserver(PubsubRecommendEntity.class, mDataSetObserver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //返回本页面时重新加载数据
        mLoadDataTask = new LoadDataTask();
        // onCreate has already started a load, so opening the screen starts two loads, each of
        // which refreshes the list.
        mLoadDataTask.execute();
    }
 
    private void initViews() {
        RelativeLayout mTitleBar = (RelativeLayout) findViewById(R.id.titleBar);
        MPImageButton mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
        mTitleText.setText(R.string.pubsub_new);



        listview = (XListView) findViewById(R.id.pull_searchpubsub_listview);
        listview.setDividerHeight(0);
        listview.setCacheColorHint(0);
        listview.setSelector(R.drawable.w3s_list_selector);
        listview.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //如果是LoadMoreView则会返回
                if (view == listview.getViewFooter()) {
                    // The load-more footer is also a list row, so taps on it must not open a
                    // details page.
                    return;
                }
                // Adapter indices exclude header rows: with one header, list position 3 maps to
                // adapter item 2.
                int index = position - listview.getHeaderViewsCount();
                PubsubEntity publicNoVo = adapter.getItem(index);
                Intent intent = new Intent(PubsubRecommendActivity.this, W3PubSubDetailsActivity.class);
                intent.putExtra("PUBSUB_OBJECT_VALUE", publicNoVo);
                startActivity(intent);


            }

        });

        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no item click follows it.
                int index = position - listview.getHeaderViewsCount();
                createDialog(index);
                return true;
            }
        });
    }

    /**
     * Reads every recommendation on a background thread and hands the list to the adapter on the
     * UI thread.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, List<PubsubRecommendEntity>> {
        @Override
        protected List<PubsubRecommendEntity> doInBackground(Void... params) {
            return PubsubRecommendDbHelper.getInstance().findAllOrderbyRecommendTime();
        }

        @Override
        protected void onPostExecute(List<PubsubRecommendEntity> result) {
            super.onPostExecute(result);
            listview.stopLoadMore();
            // Load-more is disabled after any result, because the full list is already loaded.
            listview.setPullLoadEnable(false);
            adapter.setData(result);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * position is the adapter index from the long-click listener; the menu has one entry, so which
     * is ignored.
     */
    private void createDialog(final int position) {
        final W3ContextMenuDialog dialog = new W3ContextMenuDialog(PubsubRecommendActivity.this);
        String[] items = {getString(R.string.delete)};
        dialog.setItems(items);
        dialog.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int which, long id) {
                PubsubRecommendEntity pubsubInfo = adapter.getItem(position);
                if (pubsubInfo != null && pubsubInfo.pubsubId != null) {
                    // Deletes only from the database; the adapter's data is replaced on the next
                    // LoadDataTask.
                    PubsubRecommendDbHelper.getInstance().deleteById(pubsubInfo.pubsubId);
                    adapter.notifyDataSetChanged();

                }

                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks this chat as current while the screen is visible; onStop resets it.
        W3mApp.getInstance().setCurChatId(chatId);
        if (null != chatId) {
            ConversationDbHelper.getInstance().clearUnreadMsgNumber(chatId);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        W3mApp.getInstance().resetCurChatId();
    }
}
