/*
 * Shows a paged list of MyDynamicEntity records read through MyDynamicDbHelper. The user can open
 * an item's resource by tapping it, delete one entry by long press, or clear all entries from the
 * title bar. onCreate builds the views, registers mObserver for MyDynamicEntity changes and starts
 * MyDynamicListAsyncTask. The task loads page * 10 rows, and its onPostExecute shows either the
 * list or emptyView. Pulling to load more raises page and reruns the same task, and database
 * changes rerun it through mObserver. onDestroy unregisters the observer before sending a sticky
 * broadcast.
 */
package com.huawei.it.w3m.im.chat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.adapter.MyDynamicAdapter;
import com.huawei.it.w3m.im.chat.db.MyDynamicDbHelper;
import com.huawei.it.w3m.im.chat.entity.MyDynamicEntity;
import com.huawei.it.w3m.im.commom.db.core.IMDbObserver;
import com.huawei.it.w3m.im.commom.db.core.IMObserverControll;
import com.huawei.it.w3m.im.commom.task.DBAsyncTask;
import com.huawei.it.w3m.im.commom.widget.W3ContextMenuDialog;
import com.huawei.it.w3m.im.commom.widget.xlistview.XListView;
import com.huawei.w3.appmanager.utils.BundleManager;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class MyDynamicActivity extends MPFragmentActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Value passed to the task. doInBackground only queries for this value and returns null for
     * any other, which onPostExecute treats as an empty result.
     */
    private static final int SEARCH_LOADER_ID = 12;

    private LinearLayout emptyView;
    private XListView mListView;
    private MyDynamicAdapter myDynamicAdapter;
    private MyDynamicListAsyncTask myDynamicListAsyncTask;

    private W3ContextMenuDialog dialog;
    /**
     * Page counter starting at 1. Each load asks for page * 10 rows from the start, so page 3
     * reloads the first 30 rows rather than only the next 10. Nothing in this class resets it.
     */
    private long page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_dynamic_activity_layout);
        initTitleBar();
        initView();
        // Registered before the first load so that single deletes made from this screen trigger a
        // reload. It must be matched by the unregister call in onDestroy.
        IMObserverControll.getInstance().registerObserver(MyDynamicEntity.class, mObserver);
        myDynamicListAsyncTask = new MyDynamicListAsyncTask();
        myDynamicListAsyncTask.execute(SEARCH_LOADER_ID);
    }

    /**
     * Runs when MyDynamicEntity data changes, such as after the delete in onCreateDialog. It
     * reloads with the current page size, so the list shrinks without resetting page.
     */
    IMDbObserver mObserver = new IMDbObserver() {

        @Override
        public void onChanged() {
            myDynamicListAsyncTask.execute(SEARCH_LOADER_ID);
        }
    };

    private void doSendBrocast() {
        Intent intent = new Intent("com.huawei.im.mydynamic.disable.redpoint");
        // The broadcast is sent as sticky, so the intent stays available to receivers that
        // register after this activity is gone.
        W3mApp.getInstance().sendStickyBroadcast(intent);
    }

    private void initView() {

        emptyView = (LinearLayout) findViewById(R.id.empty_view);

        myDynamicAdapter = new MyDynamicAdapter(this);
        mListView = (XListView) findViewById(R.id.my_dynamic_lv);
        mListView.setItemsCanFocus(false);
        // Load-more starts enabled. onPostExecute turns it off once a query returns fewer rows
        // than were asked for.
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(true);
        mListView.setAdapter(myDynamicAdapter);
        mListView.setXListViewListener(new XListView.IXListViewListener() {

            // Pull-to-refresh runs no query; it only ends both loading indicators.
            @Override
            public void onRefresh() {
                mListView.stopLoadMore();
                mListView.stopRefresh();
            }

            @Override
            public void onLoadMore() {
                // Raising page makes the next query return 10 more rows: going from page 1 to page
                // 2 raises the limit from 10 to 20.
                page++;
                myDynamicListAsyncTask.execute(SEARCH_LOADER_ID);
            }
        });
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
    }

    /**
     * Reuses one dialog but resets its items and listener on every call, so Delete acts on the
     * entity that was just long-pressed. The delete only touches MyDynamicDbHelper; the list
     * refreshes when mObserver fires.
     */
    public void onCreateDialog(final MyDynamicEntity dynamicEntity) {
        if (dialog == null) {
            dialog = new W3ContextMenuDialog(this);
        }
        String[] items = new String[] { getString(R.string.delete) };
        dialog.setItems(items);
        dialog.setItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (dynamicEntity != null) {
                    MyDynamicDbHelper.getInstance().delete(dynamicEntity);// 删除一条记录
                }
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void initTitleBar() {
        RelativeLayout mTitleBar = (RelativeLayout) this.findViewById(R.id.titleBar);
        mTitleBar.setBackgroundColor(0xfff8f8f8);
        MPImageButton mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
        MPImageButton mRightButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_right_button);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        mLeftButton.setVisibility(View.VISIBLE);
        mRightButton.setVisibility(View.VISIBLE);
        mRightButton.setTextSize(15);
        mRightButton.setPadding(0, 0, 28, 0);
        mRightButton.setBackgroundDrawable(null);
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyDynamicActivity.this.finish();
            }
        });
        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored records and then empties the adapter directly, so the list
                // empties without waiting for a reload.
                MyDynamicDbHelper.getInstance().deleteAll();
                myDynamicAdapter.clearData();
            }
        });
        TextView mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
        mTitleText.setText(W3mApp.getInstance().getResources().getString(R.string.my_dynamic_title_text));
        mRightButton.setText(W3mApp.getInstance().getResources().getString(R.string.clear_all));
    }

    @Override
    protected void onDestroy() {
        if (mObserver != null) {
            IMObserverControll.getInstance().unRegisterObserver(MyDynamicEntity.class, mObserver);
        }
        // The observer is removed first, so no reload is started during teardown. The broadcast
        // goes out before super.onDestroy.
        doSendBrocast();
        super.onDestroy();
    }

    private class MyDynamicListAsyncTask extends DBAsyncTask<Integer, Void, List<MyDynamicEntity>> {

        @Override
        protected List<MyDynamicEntity> doInBackground(Integer params) {
            List<MyDynamicEntity> list = null;
            switch (params) {
                case SEARCH_LOADER_ID:
                    // Limit is page * 10 cast to int; page 5 gives a limit of 50.
                    list = MyDynamicDbHelper.getInstance().queryAll((int) (page * 10));
                    break;

                default:
                    break;
            }

            return list;
        }

        @Override
        protected void onPostExecute(List<MyDynamicEntity> result) {
            if (result != null && result.size() != 0) {
                // A result shorter than the limit means no more rows exist. With page 2 (limit
                // 20), 13 rows disable load-more, while exactly 20 rows keep it on.
                if (result.size() < page * 10) {
                    mListView.setPullLoadEnable(false);
                } else {
                    mListView.setPullLoadEnable(true);
                }
                mListView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                myDynamicAdapter.setData(result);
                mListView.stopLoadMore();
                mListView.stopRefresh();
            } else {
                emptyView.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter index is position minus one, because the list's positions run one ahead of
        // the adapter's. Returning true consumes the long press, so onItemClick does not also
        // fire.
        MyDynamicEntity entity = myDynamicAdapter.getItem(position - 1);
        onCreateDialog(entity);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Parses the item's resourceUrlAndroid and hands it to BundleManager. A malformed
            // string only prints a stack trace and nothing opens.
            java.net.URI uri = new URI(myDynamicAdapter.getItem(position - 1).resourceUrlAndroid);
            BundleManager.openResource(this, uri);
        }
        catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

}
