/*
 * Shows the history messages of one subscription node, taken from the intent, and fetches them ten
 * per page from a server URL each time the list asks to load more. onCreate registers a recall
 * receiver, reads the node, builds the list and calls startLoadMore, whose onLoadMore listener
 * calls loadHistoryMsg. Each response's items are unwrapped from their payload text, rebuilt as
 * one history JSON batch and merged by JsonParse into the entity list the adapter shows. A Handler
 * turns result states into toasts and footer changes. Recall broadcasts remove the matching row
 * and set a flag that the next onStart consumes.
 */
package com.huawei.it.w3m.im.subscription.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.task.W3SBaseAsyncTask;
import com.huawei.it.w3m.im.commom.util.ContentType;
import com.huawei.it.w3m.im.commom.widget.dialog.IMDialogFactory;
import com.huawei.it.w3m.im.commom.widget.dialog.IW3Dialog;
import com.huawei.it.w3m.im.commom.widget.dialog.IW3ProgressDialog;
import com.huawei.it.w3m.im.commom.widget.xlistview.XListView;
import com.huawei.it.w3m.im.subscription.adapter.PubsubMessageAdapter;
import com.huawei.it.w3m.im.subscription.common.JsonParse;
import com.huawei.it.w3m.im.subscription.common.PubSubRecallUtil;
import com.huawei.it.w3m.im.subscription.common.PubSubUtil;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubMessageEntity;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.exception.MPHttpExceptionHandler;
import com.huawei.w3.mobile.core.http.exception.show.DefaultShowErrorPolicy;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.http.tool.JsonObjectRequest;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <ul>
 * <li>Title: 订阅历史消息记录Activity</li>
 * <li>Description: 订阅历史消息记录</li>
 * </ul>
 */
public class W3PubSubHistoryActivity extends MPFragmentActivity {

    private final String TAG = W3PubSubHistoryActivity.class.getSimpleName();

    /**
     * Codes for handler messages; each one picks a branch in handleMessage.
     */
    private final int TOAST_TIP_SHOW = 3;

    private final int SERVER_REQUEST_TIMEOUT = 4;

    private final int SET_SELECTION = 5;

    private XListView mListView;

    private List<PubsubMessageEntity> chatMsgEntityList = null;

    private PubsubMessageAdapter mAdapter = null;

    private PubsubEntity mSearchPubsubVO;

    /**
     * Page number sent in the next request, starting at 1. processResult increments it only after
     * a page with at least one item, so an empty, failed or error page is asked for again on the
     * next load.
     */
    private int mCurrentPage = 1;

    /**
     * Nothing here assigns it, so it stays 0 and getOffsetY always measures the child view at
     * index 1.
     */
    private int selectPosition = 0;

    /**
     * Pixel top of that child, captured just before a page is merged, and used afterwards to put
     * the scroll position back.
     */
    private int selectPositionY = 0;

    private String mNodeId;

    /**
     * Set by the recall receiver and cleared by onStart once it has acted on it.
     */
    private boolean isExistRecall;

    private PubReCallBroadCastReceiver mRecllBroadCastReceiver;

    /**
     * Called from initParams during onCreate and undone in onDestroy, so the receiver listens for
     * the whole life of the activity.
     */
    private void registerBoradCastReceiver() {
        IntentFilter filterRecall = new IntentFilter();
        filterRecall.addAction("com.huawei.online.recall.history_action");// 监听撤回消息
        mRecllBroadCastReceiver = new PubReCallBroadCastReceiver();
        this.registerReceiver(mRecllBroadCastReceiver, filterRecall);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If a recall arrived since the last start, all entries held by the PubSubRecallUtil
        // instance are cleared once, and the flag is reset so later starts skip this.
        if (isExistRecall) {
            PubSubRecallUtil.newInstance().removeAll();
            isExistRecall = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check and reset keep unregisterReceiver from running twice for the same
        // receiver, which Android rejects with an IllegalArgumentException.
        if (mRecllBroadCastReceiver != null) {
            this.unregisterReceiver(mRecllBroadCastReceiver);
            mRecllBroadCastReceiver = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pubsub_history_page);
        // initParams must run before initView because the adapter is given mSearchPubsubVO; the
        // receiver is therefore live before the list exists, which upateRecallListItemState
        // tolerates through its null check.
        initParams();
        initView();
        initTitleBar();
    }

    private void initTitleBar() {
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
        mTitle.setText(R.string.pubsub_history_page_title);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The footer is shown for every message; the toast and timeout branches hide it again,
            // so only SET_SELECTION and unknown codes leave it visible.
            mListView.getViewFooter().setVisibility(View.VISIBLE);
            switch (msg.what) {
                case TOAST_TIP_SHOW:
                    mListView.getViewFooter().setVisibility(View.GONE);
                    if (msg.obj != null) {
                        Toast.makeText(W3PubSubHistoryActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case SERVER_REQUEST_TIMEOUT:
                    mListView.getViewFooter().setVisibility(View.GONE);
                    if (msg.obj != null) {
                        // The request cancelled is the one in mW3SHistoryMessageAsyncTask, not
                        // msg.obj itself; nothing is cancelled or shown when obj is null.
                        // parseJsonObjectRequestResult removes pending messages of this code once
                        // a response is parsed.
                        if (msg.obj instanceof W3SBaseAsyncTask) {
                            MPHttpManager.cancel(mW3SHistoryMessageAsyncTask);
                        }
                        Toast.makeText(W3PubSubHistoryActivity.this, R.string.pubsub_request_time_out,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case SET_SELECTION:
                    mListView.setPullRefreshEnable(false);
                    break;
                default:
                    break;
            }
        }
    };

    private void initParams() {
        registerBoradCastReceiver();
        // The intent must carry a PubsubEntity under this key; without it the next line throws a
        // NullPointerException.
        mSearchPubsubVO = (PubsubEntity) this.getIntent().getSerializableExtra("PUBSUB_OBJECT_VALUE");
        mNodeId = mSearchPubsubVO.pubsubId;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initView() {
        mListView = (XListView) findViewById(R.id.history_chat_list);
        chatMsgEntityList = new ArrayList<PubsubMessageEntity>();

        mAdapter = new PubsubMessageAdapter(W3PubSubHistoryActivity.this, chatMsgEntityList);
        // The adapter also gets the node entity, the current user's icon URL and the list view
        // itself.
        mAdapter.setOtherData(mSearchPubsubVO, W3mApp.getInstance().getCurrentUser().iconUrl, mListView);
        mListView.setAdapter(mAdapter);
        mListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                loadHistoryMsg();
            }
        });
        // Pull-to-refresh stays off, so new pages come only from load-more at the list's end.
        mListView.setPullRefreshEnable(false);
        mListView.setPullLoadEnable(true);
        mListView.startLoadMore();
    }

    private void loadHistoryMsg() {
        // Query parameters are appended directly to the base URL; for node "n1" on page 2 the tail
        // is "nodeId=n1&currPage=2&pageSize=10".
        String requestURL = PubSubUtil.getHistoryMessageUrl(this)
                + "nodeId" + "=" + mNodeId + "&" + "currPage" + "=" + mCurrentPage + "&"
                + "pageSize" + "=" + 10;
        LogTools.p(TAG, "loadHistoryMsg : " + requestURL);

        final IW3Dialog dialog = IMDialogFactory.getInstance().createProgressDialog(this, IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
        // Kept in a field so the timeout branch of the handler can cancel it; each load replaces
        // the previous task.
        mW3SHistoryMessageAsyncTask = new W3SHistoryMessageAsyncTask(requestURL, null);
        MPHttpManager.asyncRequest(mW3SHistoryMessageAsyncTask, new Callback() {
            @Override
            public void onResponse(MPHttpResult result) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                mListView.stopLoadMore();
                // With no entity, the load-more state is stopped but nothing is merged and the
                // page number stays the same.
                if (result.getEntity() != null) {
                    JSONObject jsonObj = (JSONObject) result.getEntity();
                    // Measured before processResult changes the adapter data, so it reflects the
                    // layout from before the merge.
                    selectPositionY = getOffsetY();

                    processResult(jsonObj);
                }
            }

            @Override
            public void onFailure(Request<?> request, MPHttpException error) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                mListView.stopLoadMore();

                // Failures are passed to the library's exception handler, which reports them
                // through the default show-error policy.
                MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(
                        new DefaultShowErrorPolicy(W3PubSubHistoryActivity.this));
                errorHandler.dealException(request, error);
            }
        });
    }

    private W3SHistoryMessageAsyncTask mW3SHistoryMessageAsyncTask;

    class W3SHistoryMessageAsyncTask extends JsonObjectRequest<Object> {
        public W3SHistoryMessageAsyncTask(String requestURL, Object requestEntity) {
            // Returning the JSON object unchanged from the parse step makes it the result entity
            // that onResponse casts back to JSONObject.
            super(1, requestURL, requestEntity);
        }

        @Override
        public Object parseJsonObjectRequestResult(JSONObject obj) throws JSONException {
            LogTools.d(TAG, "[Method:parseRequestResult] --->");
            handler.removeMessages(SERVER_REQUEST_TIMEOUT);
            return obj;
        }
    }

    /**
     * Keeps the text from the first '{' to the last '}' inclusive, so "x{\"a\":1}y" becomes
     * "{\"a\":1}". Returns "" when there is no '{' or no '}' after index 0; processResult skips
     * such items.
     */
    private String getMsgResultInfo(String preHandleInfo) {
        int start = preHandleInfo.indexOf('{');
        int end = preHandleInfo.lastIndexOf('}');
        if (start >= 0 && end > 0) {
            return preHandleInfo.substring(start, end + 1);
        } else {
            return "";
        }
    }

    /**
     * Handles three cases: a non-empty "items" array is merged into the list, an empty or
     * unreadable one gives a no-message toast, and an "errorInfo" field gives an error toast. Any
     * other object is ignored.
     */
    private void processResult(JSONObject jsonObj) {
        if (jsonObj != null && jsonObj.has("items")) {
            JSONObject resultJSONObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            JSONArray itemsArray = null;
            try {
                itemsArray = jsonObj.getJSONArray("items");
            }
            catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (itemsArray != null && itemsArray.length() > 0) {
                for (int i = 0; i < itemsArray.length(); i++) {
                    String content;
                    JSONObject historyMsg;
                    try {
                        JSONObject itemObject = (JSONObject) itemsArray.get(i);
                        content = getMsgResultInfo(itemObject.getString("payload"));
                        // An item with no braces in its payload is skipped; a JSON error drops
                        // only that item, and the loop carries on with the rest.
                        if (content.equalsIgnoreCase(""))
                            continue;
                        Log.i(TAG, "#############msgJson:" + content);
                        historyMsg = new JSONObject(content);
                        // Each message is tagged as incoming text, stamped with the item's
                        // creationDate and given the node id as sender, so the list parser treats
                        // it as a received message.
                        historyMsg.put("contentType", ContentType.TEXT_FROM);
                        historyMsg.put("CreateTime", itemObject.getString("creationDate"));
                        historyMsg.put("msgSender", mNodeId);
                        jsonArray.put(historyMsg);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    resultJSONObject.put("messagesType", "history");
                    resultJSONObject.put("messages", jsonArray);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "resultJSONObject" + resultJSONObject.toString());
                // The batch is wrapped as {"messagesType":"history","messages":[...]} and merged
                // in "insertToListViewFooter" mode; the returned list replaces the field and is
                // handed to the adapter.
                chatMsgEntityList = JsonParse.jsonParseForChatList("insertToListViewFooter", chatMsgEntityList,
                        resultJSONObject.toString());
                mAdapter.setData(chatMsgEntityList);
                mListView.setSmoothScrollbarEnabled(true);
                // Moves to the row after the first visible one at the saved pixel offset, so the
                // view stays near where it was after new rows are added.
                mListView.setSelectionFromTop(mListView.getFirstVisiblePosition() + 1, selectPositionY);
                // The only place the page advances, and only after a non-empty items array.
                mCurrentPage++;
            }
            else {
                Message msg = Message.obtain();
                msg.what = TOAST_TIP_SHOW;
                msg.obj = getResources().getString(R.string.w3s_no_msg);
                handler.sendMessage(msg);
            }
        }
        else if (jsonObj != null && jsonObj.has("errorInfo")) {
            Message msg = Message.obtain();
            msg.what = TOAST_TIP_SHOW;
            try {
                msg.obj = "errorInfo" + " : " + jsonObj.getString("errorInfo");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            handler.sendMessage(msg);
        }
    }

    /**
     * Returns the top of child view selectPosition + 1 relative to the list, or 0 when fewer rows
     * are laid out than that.
     */
    private int getOffsetY() {
        View firstVisibleItem = mListView.getChildAt(selectPosition + 1);
        int y = 0;
        if (firstVisibleItem != null) {
            y = firstVisibleItem.getTop();
        }
        return y;
    }

    class PubReCallBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "content" extra is turned into a MsgEntity by PubSubUtil.getMsg; the flag is set
            // even when no row matches.
            if ("com.huawei.online.recall.history_action".equals(intent.getAction())) {
                String content = intent.getStringExtra("content");
                LogTools.d(TAG, "content=" + content);
                MsgEntity msg = PubSubUtil.getMsg(content);
                upateRecallListItemState(msg);
                isExistRecall = true;
            }
        }

    }

    /**
     * Reads "MsgId" from the message content as JSON. If that fails, msgId stays null, and since
     * equals(null) is false and empty ids are skipped, no row is removed. Only the first matching
     * row is removed, and the method returns at once, so the loop never goes on with its stale
     * size.
     */
    private void upateRecallListItemState(MsgEntity msg) {
        if (chatMsgEntityList == null || msg == null) {
            return;
        }

        String content = msg.msgContent;
        String msgId = null;
        try {
            msgId = new JSONObject(content).getString("MsgId");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        int size = chatMsgEntityList.size();
        for (int i = 0; i < size; i++) {
            PubsubMessageEntity pubMsg = chatMsgEntityList.get(i);
            String tempMsgId = pubMsg.msgId;
            if (!TextUtils.isEmpty(tempMsgId) && tempMsgId.equals(msgId)) {
                chatMsgEntityList.remove(pubMsg);
                mAdapter.setData(chatMsgEntityList);
                mAdapter.notifyDataSetChanged();
                return;
            }
        }
    }
}
