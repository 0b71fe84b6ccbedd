/*
 * Lets the user search subscription accounts through paged HTTP requests and shows the results in
 * an XListView. At creation it shows a cached copy of the unfiltered list at once and refreshes
 * it, or shows a spinner and fetches page 1 when no cache exists. Submitting a query, or clearing
 * the query text, empties the list and requests page 1, while load-more requests the page held in
 * currPage. requestPubSubPData records currPage and isLoadMore for doResponse to read: page 1
 * replaces the list, later pages are appended with the scroll position kept, and the footer is
 * hidden once a page has fewer than 15 rows. Tapping a row opens the details screen and remembers
 * that row, and each later onResume re-reads its subscription flag from the local database on a
 * worker thread and redraws through mHandler.
 */
package com.huawei.it.w3m.im.subscription.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.util.ToastFactory;
import com.huawei.it.w3m.im.commom.widget.MPSearchView;
import com.huawei.it.w3m.im.commom.widget.dialog.IMDialogFactory;
import com.huawei.it.w3m.im.commom.widget.dialog.IW3Dialog;
import com.huawei.it.w3m.im.commom.widget.dialog.IW3ProgressDialog;
import com.huawei.it.w3m.im.commom.widget.xlistview.XListView;
import com.huawei.it.w3m.im.subscription.adapter.SearchPubSubListAdapter;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.task.PubSubPullToRefreshRequest;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.core.cache.MPCache;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.exception.MPHttpExceptionHandler;
import com.huawei.w3.mobile.core.http.exception.show.DefaultShowErrorPolicy;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 搜索订阅号
 * 
 */
public class ContactSearchPubsubActivity extends MPFragmentActivity {

    /**
     * Message code that UpdatePubItemTask posts to mHandler once it has updated the remembered
     * row.
     */
    public static final int SUCCESS = 1;

    //查询结果列表
    private XListView listview;
    
    //查询结果adapter
    private SearchPubSubListAdapter listAdapter;

    //进度对话框
    private IW3Dialog dialog;
    
    //查询请求
    private PubSubPullToRefreshRequest w3SPubSubPullToRefreshRequest;

    //输入查询条件输入框
    private MPSearchView searchView;

    /**
     * Cache key for the unfiltered first page; doResponse writes it only when searchKey is empty,
     * and getCacheData reads it on start-up.
     */
    private final String PUBSUB_LIST_CACHE = "pubsub list cache";

    //搜索条件
    private String searchKey = "";

    //存储选择的订阅号信息
    private PubsubEntity entity = null;
    
    //当前最后页面
    private int currPage = 1;
    
    //当前是否为加载更多操作
    private boolean isLoadMore = false;
    
    private boolean isSearchBtn = false;

    //处理是否订阅结果
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is built on the main thread, so the adapter refresh that the worker
            // thread asks for runs where views may be touched.
            switch (msg.what) {
            case SUCCESS:
                listAdapter.notifyDataSetChanged();
                break;
            }
        };
    };

    /*
     * (non-Javadoc)
     * @see com.huawei.w3.mobile.core.activity.MPFragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_search_pubsub);
        initViews();
        setListeners();
        // The adapter must exist before getCacheData runs, because that method may fill it with
        // cached rows straight away.
        listAdapter = new SearchPubSubListAdapter(this, new ArrayList<PubsubEntity>());
        listview.setAdapter(listAdapter);
        // Load-more stays off until doResponse sees rows in the adapter.
        listview.setPullLoadEnable(false);
        //获取缓存数据
        getCacheData();
    }

    /*
     * (non-Javadoc)
     * @see com.huawei.w3.mobile.core.activity.MPFragmentActivity#onResume()
     */
    @Override
    protected void onResume() {
        // entity is set only when a row is tapped, so this refresh runs on every resume after the
        // first tap, never before.
        if (entity != null && listAdapter != null) 
        {
            UpdatePubItemTask updatePubItemTask = new UpdatePubItemTask();
            new Thread(updatePubItemTask).start();
        }
        
        super.onResume();
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        //初始化导航条
        RelativeLayout mTitleBar = (RelativeLayout) findViewById(R.id.titleBar);
        MPImageButton mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });

        TextView mTitle = (TextView) mTitleBar.findViewById(R.id.w3_title);
        mTitle.setText(R.string.w3s_search_pubsub);

        //搜索框
        searchView = (MPSearchView) findViewById(R.id.search_pubsub_view);
        //查询结果列表
        listview = (XListView) findViewById(R.id.pull_searchpubsub_listview);
        listview.setDividerHeight(0);
        listview.setCacheColorHint(0);
        listview.setSelector(R.drawable.w3s_list_selector);
        listview.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
    }

    /**
     * 设置事件监听器
     */
    private void setListeners() {

        //搜索按钮点击事件监听器
        searchView.setQueryTextSize(16.0f);
        searchView.setQueryHint(getResources().getString(R.string.w3s_search));
        searchView.setOnQueryTextListener(new MPSearchView.OnQueryTextListener() {
            @Override
            public void onQueryTextSubmit(CharSequence query) {
                // A submit always restarts from page 1 on an emptied list, behind the shared
                // progress dialog, which is created lazily once.
                isSearchBtn = true;
                listAdapter.getListItems().clear();
                listAdapter.notifyDataSetChanged();
                searchKey = query.toString();
                if (dialog == null) {
                    dialog = IMDialogFactory.getInstance().createProgressDialog(ContactSearchPubsubActivity.this,
                            IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
                }
                dialog.show();
                listview.getViewFooter().setVisibility(View.GONE);
                requestPubSubPData(searchKey, 1);
            }

            @Override
            public void onQueryTextChange(CharSequence newText) {
                // Only a change down to empty text starts a request, reloading the unfiltered
                // list; other edits wait for a submit.
                if (newText.toString().length() == 0) {
                    listAdapter.getListItems().clear();
                    listAdapter.notifyDataSetChanged();
                    searchKey = "";
                    if (dialog == null) {
                        dialog = IMDialogFactory.getInstance().createProgressDialog(ContactSearchPubsubActivity.this,
                                IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
                    }
                    dialog.show();
                    listview.getViewFooter().setVisibility(View.GONE);
                    requestPubSubPData(searchKey, 1);
                }

            }

        });

        //查询结果列表：刷新、加载更多，点击跳至订阅号详情界面
        listview.setPullRefreshEnable(false);
        listview.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                //onRefresh事件触发时需要的动作
                requestPubSubPData(searchKey, 1);

            }

            // currPage has already been advanced past the last page received, so this asks for the
            // next one.
            @Override
            public void onLoadMore() {
                listview.getViewFooter().setVisibility(View.VISIBLE);
                requestPubSubPData(searchKey, currPage);
            }

        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // 点击“加载更多”按钮
                if (view == listview.getViewFooter()) {
                    // A tap on the footer works the same as pull-to-load-more.
                    requestPubSubPData(searchKey, currPage);
                } else {
                    //进入订阅号详情界面
                    PubsubEntity item = (PubsubEntity) listAdapter.getItem(position - listview.getHeaderViewsCount());
                    // Kept so onResume can refresh this row's subscription flag after the details
                    // screen returns.
                    entity = item;
                    Intent intent = new Intent(ContactSearchPubsubActivity.this, W3PubSubDetailsActivity.class);
                    intent.putExtra("PUBSUB_OBJECT_VALUE", item);
                    startActivity(intent);
                }

            }
        });
    }

    /**
     * 
     * 查询订阅号
     * 
     * @param query
     * @param page
     */
    protected void requestPubSubPData(String query, int page) {
        // These fields are set when the request is sent and read by doResponse; page 1 means
        // replace the list, any other page means append.
        currPage = page;
        isLoadMore = page == 1 ? false : true;
        String searchAllParamsJSONObj = PubSubPullToRefreshRequest.getSearchParamsByJSON(query, page);
        // The previous request in the field is cancelled before the field is replaced, so
        // onDestroy only needs to cancel the latest one.
        MPHttpManager.cancel(w3SPubSubPullToRefreshRequest);
        w3SPubSubPullToRefreshRequest = new PubSubPullToRefreshRequest(this, searchAllParamsJSONObj);
        w3SPubSubPullToRefreshRequest.setRequestContentTypeJson();
        MPHttpManager.asyncRequest(w3SPubSubPullToRefreshRequest, new com.huawei.w3.mobile.core.http.Callback() {

            @Override
            public void onResponse(MPHttpResult result) {

                // The dialog is dismissed after the list is updated on success; on failure
                // doFailure also dismisses it itself.
                doResponse(result);
                if (null != dialog) {
                    dialog.dismiss();
                }

            }

            @Override
            public void onFailure(Request<?> request, MPHttpException error) {
                doFailure(request, error);
                if (null != dialog) {
                    dialog.dismiss();
                }

            }
        });

    }

    /**
     * 
     * 查询成功
     * 
     * @param result
     */
    private void doResponse(MPHttpResult result) {
        listview.stopRefresh();
        listview.stopLoadMore();
        // The entity may be null; each branch below checks for null before using it.
        List<PubsubEntity> resultData = (List<PubsubEntity>) result.getEntity();
        if (isLoadMore) {
            if (resultData != null && resultData.size() > 0) {
                //获取当前adapter的条数
                int adaptercount = listAdapter.getCount();
                /*当前列表中的头headerView数*/
                int headersCount = listview.getHeaderViewsCount();
                /*可视区域的第一条记录*/
                int firstVisible = listview.getFirstVisiblePosition();
                /*新的数据集还处于第一条可视，重新设置*/
                int position2Show = getPositionInNewCursor(listAdapter.getListItems().size(), firstVisible, adaptercount);
                // Both values are taken before appendData changes the adapter. When the adapter
                // count equals the item list size the difference term is zero: with firstVisible 5
                // and one header, position2Show is 5 + 0 - 1 = 4, and the offset is the current
                // top of child 0.
                int offset = getOffsetY(firstVisible, position2Show);
                /*更新数据集*/
                listAdapter.appendData(resultData);
                /*显示指定位置的某一项*/
                if (listAdapter.getListItems().size() > 0) {
                    // Adding the headers back gives 4 + 1 = 5, so the row that was at the top
                    // stays in place, at the same pixel offset.
                    listview.setSelectionFromTop(position2Show + headersCount, offset);
                }
            } else if (resultData != null && resultData.size() == 0) {
                // An empty later page means the end was passed; a null page shows nothing.
                Toast.makeText(this, getString(R.string.pull_to_refresh_already_lastpage), Toast.LENGTH_SHORT).show();
            }
        } else {
            // An empty first page leaves any rows already shown (for example the cached list) in
            // place.
            if (resultData == null || resultData.isEmpty()) {
                ToastFactory.makeText(ContactSearchPubsubActivity.this, R.string.w3s_no_result).show();
                isSearchBtn = false;
            } else {
                if (TextUtils.isEmpty(searchKey)) {
                    // Only the unfiltered list is cached, so a search never replaces what the next
                    // start-up shows.
                    MPCache.saveCache(this, PUBSUB_LIST_CACHE, resultData);
                }
                listAdapter.updateListData(resultData);
                if (listAdapter.getListItems().size() > 0) {
                    listview.setSelection(0);
                }
            }
        }
        if (resultData != null && resultData.size() > 0) {
            // The page counter advances only when a page brought rows: page 1 with 15 rows makes
            // currPage 2, and the next load-more requests page 2.
            currPage += 1;
        }
        //判断加载更多按钮的可用性
        if (listAdapter.getCount() > 0) {
            // This is overridden below when the page just received was short.
            listview.setPullLoadEnable(true);
        } else {
            listview.setPullLoadEnable(false);
        }
        // A page under 15 rows is taken as the last: 10 rows hide the footer and turn off
        // load-more, while exactly 15 keep the footer for another request.
        if (resultData != null && resultData.size() < 15) 
        {
            listview.getViewFooter().setVisibility(View.GONE);
            listview.setPullLoadEnable(false);
        } else 
        {
            listview.getViewFooter().setVisibility(View.VISIBLE);
        }
    }

    /**
     * 查询失败
     * 
     * @param request
     * @param error
     */
    private void doFailure(Request<?> request, MPHttpException error) {
        if (null != dialog) {
            dialog.dismiss();
        }
        // The error is reported through the default display policy before the list state is reset.
        MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(new DefaultShowErrorPolicy(this));
        errorHandler.dealException(request, error);
        if (listview != null) {
            listview.stopRefresh();
            listview.stopLoadMore();
            //判断加载更多按钮的可用性
            if (listAdapter.getCount() > 0) {
                listview.setPullLoadEnable(true);
            } else {
                listview.setPullLoadEnable(false);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        //关闭进度对话框
        if (null != dialog) {
            dialog.dismiss();
        }

        //取消获取订阅号列表请求
        MPHttpManager.cancel(w3SPubSubPullToRefreshRequest);
        super.onDestroy();
    }

    /**
     * 
     * 获取选中行在新数据集中的位置
     * 
     * @param count
     * @param positionobj
     * @param oldCount
     * @return
     */
    private int getPositionInNewCursor(int count, int positionobj, int oldCount) {

        // 第一个可见位置为0时按1处理
        if (positionobj == 0) {
            // A first visible position of 0 counts as 1, matching getOffsetY, which then measures
            // child 1 instead of child 0.
            positionobj = positionobj + 1;
        }
        int count_dis = 0;
        // New item count minus old count, plus the first visible position, minus the headers: with
        // 30 and 30, position 3 and one header, the result is 2.
        count_dis = count - oldCount + positionobj - listview.getHeaderViewsCount();
        return count_dis;

    }

    /**
     * 
     * 获取偏移量
     * 
     * @param PositionObj
     * @param NewPosition
     * @return
     */
    private int getOffsetY(int PositionObj, int NewPosition) {
        int item_top = 0;
        View childView = null;
        // Children are indexed from the first visible view, so child 1 is the row next to the
        // topmost one.
        if (PositionObj == 0) {
            childView = listview.getChildAt(1);
        } else {
            childView = listview.getChildAt(0);
        }
        if (childView != null) {
            item_top = childView.getTop();
        }
        // The top in pixels of the chosen child, possibly negative when it is partly scrolled off;
        // 0 when there is no such child.
        return item_top;
    }

    /**
     * 
     * 获取缓存数据
     * 
     */
    private void getCacheData() {
        // The class loader is passed so the cached entity list can be rebuilt.
        Object obj = MPCache.getCache(this, PUBSUB_LIST_CACHE, getClassLoader());
        if (obj == null) {

            // With no cache the user waits behind the spinner; searchKey is still empty here, so
            // the unfiltered first page is requested.
            if (dialog == null) {
                dialog = IMDialogFactory.getInstance().createProgressDialog(this, IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
            }
            dialog.show();
            requestPubSubPData(this.searchKey, 1);
        } else {
            List<PubsubEntity> resultData = (List<PubsubEntity>) obj;
            // Cached rows are shown at once and then refreshed from the server without a dialog.
            listAdapter.updateListData(resultData);
            requestPubSubPData("", 1);
        }
    }

    /**
     * Runs on a worker thread, writing into the entity object shared with the adapter, and leaves
     * the redraw to mHandler on the main thread.
     */
    public class UpdatePubItemTask implements Runnable {
        private PubsubDBHelper w3sPubsubManager;

        @Override
        public void run() {
            w3sPubsubManager = PubsubDBHelper.getInstance();
            // Looks up the stored copy of the tapped account by its id.
            PubsubEntity entityTemp = w3sPubsubManager.findById(entity.pubsubId);
            if (null != entityTemp) {
                entity.isSubscribed = entityTemp.isSubscribed;
            }
            else
            {
                // An account missing from the local database is shown as not subscribed.
                entity.isSubscribed = false;
            }
            mHandler.sendEmptyMessage(SUCCESS);
        }

    }
}
