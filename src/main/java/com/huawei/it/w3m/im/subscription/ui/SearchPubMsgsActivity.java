/*
 * Lets the user search the messages of one public-account conversation, whose id comes from the
 * "chatId" intent extra. On start, a background task loads up to COUNT_PER_PAGE recent messages
 * into PubsubMessageAdapter, and a mask over the list blocks touches. Typing a query switches the
 * list to PubMsgSearchResultAdapter and filters database matches by parsing each message's JSON
 * content. Clearing the query restores and reloads the plain list. Tapping a result opens
 * SearchPubMsgResultActivity with the chat id and the message's packet id.
 */
package com.huawei.it.w3m.im.subscription.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.widget.MPSearchView;
import com.huawei.it.w3m.im.subscription.adapter.PubMsgSearchResultAdapter;
import com.huawei.it.w3m.im.subscription.adapter.PubsubMessageAdapter;
import com.huawei.it.w3m.im.subscription.common.PubSubUtil;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubMessageEntity;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公号消息列表搜索页面
 */
public class SearchPubMsgsActivity extends MPFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        MPSearchView.OnQueryTextListener {

    /**
     * Row limit passed to the background load of the unfiltered message list.
     */
    public static final int COUNT_PER_PAGE = 1000;

    /**
     * Divider shown only while search results are listed; the plain message list has none.
     */
    private Drawable listDiv;
    private MPSearchView searchView;
    private ListView listSearchResult;

    private PubsubMessageAdapter mMsgAdapter;
    private PubMsgSearchResultAdapter mPubMsgSearchResultAdapter;

    private TextView tvMask;
    private String mChatId;

    /**
     * Filtered results for the current query, filled by runQuery and setNewsToMsg and read by
     * onItemClick, so list positions map straight to entries here.
     */
    private List<MsgEntity> resultMsgs = new ArrayList<MsgEntity>();

    private MsgDbHelper mMsgsHelper;

    /**
     * 入口
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run first so mChatId is set before setupViews looks up the conversation with
        // it.
        init();
        setupViews();
    }

    /**
     * 页面初始化
     */
    private void init() {
        handleIntent(getIntent());
        mMsgsHelper = MsgDbHelper.getInstance();
        // onPostExecute runs on the main thread only after onCreate returns, so mMsgAdapter,
        // created in setupViews, exists by then.
        new PubsubTask().execute();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen leaves the foreground.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 恢复run query
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is null when setupViews stopped early for an unknown conversation; otherwise
        // a non-empty query is run again so results reflect the current database.
        if (mPubMsgSearchResultAdapter != null && !TextUtils.isEmpty(searchView.getQueryText())) {
            runQuery(searchView.getQueryText());
        }
    }

    /**
     * 解析intent
     *
     * @param intent
     */
    private void handleIntent(Intent intent) {
        // Reads from getIntent(); onNewIntent calls setIntent first, so the latest extra is the
        // one seen.
        mChatId = getIntent().getStringExtra("chatId");
    }

    @Override
    public void onClick(View v) {
        // Only the cancel view registers this listener, so any click here closes the screen.
        finish();
    }

    /**
     * item点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
        // Position indexes resultMsgs; a news message with several matching articles appears once
        // per article, each clone with the same packetId.
        MsgEntity msg = resultMsgs.get(position);
        Intent intent = new Intent(this, SearchPubMsgResultActivity.class);
        intent.putExtra("chatId", mChatId);
        intent.putExtra("msgId", msg.packetId);
        startActivity(intent);
    }

    /**
     * 数据得到
     *
     * @param constraint
     */
    public void runQuery(CharSequence constraint) {
        // Must be cleared first because setNewsToMsg appends to resultMsgs while the loop below
        // runs.
        resultMsgs.clear();
        List<MsgEntity> msgLists = new ArrayList<MsgEntity>();
        // The loop below re-checks each row against parsed JSON fields rather than the raw stored
        // text.
        List<MsgEntity> msgListsDb = mMsgsHelper.queryMsgByConstraint(String.valueOf(mChatId), constraint);
        for (MsgEntity msg : msgListsDb) {
            // Messages with an empty sender are skipped entirely.
            if (!TextUtils.isEmpty(msg.msgSender)) {
                if (isMsgScreen(msg, constraint)) {
                    resultMsgs.add(msg);
                }
            }
        }
        // Appending "" turns the CharSequence into a String for the adapter.
        mPubMsgSearchResultAdapter.setSearchTxt(constraint + "");
        // The cast holds because resultMsgs is created as an ArrayList.
        mPubMsgSearchResultAdapter.setData((ArrayList<MsgEntity>) resultMsgs);
    }

    /**
     * 筛选符合条件的消息，因为有图文消息，不能直接比较content的内容
     *
     * @param msg
     * @param constraint
     * @return
     */
    private boolean isMsgScreen(MsgEntity msg, CharSequence constraint) {
        // True only for text messages whose Content, or other non-news, non-image types whose
        // Title, contains the constraint; news and image types always return false.
        boolean ifscreen = false;
        if (msg != null) {
            JSONObject objMsg;
            try {
                // A missing MsgType, Content or Title key throws JSONException, which is logged
                // and leaves the result false.
                objMsg = new JSONObject(msg.msgContent);
                String msgType = objMsg.getString("MsgType");

                if ("text".equals(msgType)) {
                    String content = objMsg.getString("Content");
                    if (!TextUtils.isEmpty(content)) {
                        if (content.contains(constraint)) {
                            ifscreen = true;
                        }
                    }
                } else if ("news".equals(msgType)) {
                    // Matching news articles are added inside setNewsToMsg, one clone each, so
                    // returning false stops runQuery from also adding the original.
                    setNewsToMsg(msg, objMsg, constraint);
                } else if ("image".equals(msgType)) {
                    ifscreen = false;
                } else {
                    String title = objMsg.getString("Title");
                    if (!TextUtils.isEmpty(title)) {
                        if (title.contains(constraint)) {
                            ifscreen = true;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
            }
        }
        return ifscreen;
    }

    /**
     * 设置图文消息
     * @param msg
     * @param objMsg
     * @param constraint
     * @throws JSONException
     * @throws CloneNotSupportedException
     */
    private void setNewsToMsg(MsgEntity msg, JSONObject objMsg, CharSequence constraint) throws JSONException, CloneNotSupportedException {
        // Example: three articles where items 0 and 2 have titles containing "abc" yield two
        // clones, each whose Articles array holds only its own item.
        String items = objMsg.getString("Articles");
        JSONArray jsonItems = new JSONArray(items);
        for (int k_item = 0; k_item < jsonItems.length(); k_item++)
        {
            // Each entry needs an "item" object with a "Title"; otherwise JSONException ends this
            // message's loop, keeping clones already added.
            String title = ((JSONObject) jsonItems.get(k_item)).getJSONObject("item").getString("Title");
            if (!TextUtils.isEmpty(title) && title.contains(constraint)) {
                MsgEntity msgClone = (MsgEntity) msg.clone();
                JSONArray newitem = new JSONArray();
                newitem.put(jsonItems.get(k_item));
                // objMsg is overwritten on every match, but toString() snapshots it into the clone
                // at once, and jsonItems is a separate parsed array, so the loop still visits
                // every original item.
                objMsg.put("Articles", newitem);
                msgClone.msgContent = objMsg.toString();
                resultMsgs.add(msgClone);
            }
        }
    }

    /**
     * 当点击键盘上的搜索按钮时触发(未使用)
     */
    @Override
    public void onQueryTextSubmit(CharSequence query) {
    }

    /**
     * 当输入框发生改变时触发
     */
    @Override
    public void onQueryTextChange(CharSequence newText) {
        // listSearchResult stays null when setupViews stopped early for an unknown conversation,
        // so typing then does nothing.
        if (listSearchResult == null) {
            return;
        }

        // Trimming makes whitespace-only input count as empty.
        String searchStr = newText.toString().trim();
        listSearchResult.setAdapter(null);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) listSearchResult.getLayoutParams();

        if (TextUtils.isEmpty(searchStr)) {
            // Empty query: reloads the full list and shows the mask, which swallows touches over
            // it.
            new PubsubTask().execute();
            tvMask.setVisibility(View.VISIBLE);
            listSearchResult.setDivider(null);
            listSearchResult.setDividerHeight(0);
            listSearchResult.setAdapter(mMsgAdapter);

            layoutParams.setMargins(0, 0, 0, 0);
        } else {
            tvMask.setVisibility(View.GONE);
            listSearchResult.setDivider(listDiv);
            listSearchResult.setDividerHeight(1);
            listSearchResult.setAdapter(mPubMsgSearchResultAdapter);
            runQuery(searchStr);
            // Results are inset 28 pixels on the left; the plain list has no margin.
            layoutParams.setMargins(28, 0, 0, 0);
        }
        // Setting the params again applies the changed margins.
        listSearchResult.setLayoutParams(layoutParams);
    }

    private void setupViews() {
        setContentView(R.layout.pubsub_list_search_msgs_activity);

        listDiv = getResources().getDrawable(R.drawable.collection_child_divider);
        searchView = (MPSearchView) findViewById(R.id.sv_searchView);
        searchView.setQueryHint(getString(R.string.chat_list_search_hint));
        searchView.setQueryTextSize(15);
        searchView.setOnQueryTextListener(this);
        searchView.setSearchLayoutVisibility(false);
        View vCancel = findViewById(R.id.tv_cancel);
        vCancel.setOnClickListener(this);

        mMsgAdapter = new PubsubMessageAdapter(this);

        // Without a stored conversation for mChatId, setup stops here and the result adapter, list
        // view and mask stay null; onResume and onQueryTextChange check for that.
        ConversationEntity mChat = ConversationDbHelper.getInstance().queryConversationInfoByConversationId(mChatId);
        if (mChat != null) {
            PubsubEntity pubVo = PubsubDBHelper.getInstance().findById(mChat.conversationId);
            mMsgAdapter.setOtherData(pubVo, W3mApp.getInstance().getCurrentUser().iconUrl);
        } else {
            return;
        }

        mPubMsgSearchResultAdapter = new PubMsgSearchResultAdapter(this);
        listSearchResult = (ListView) findViewById(R.id.lv_searchresult);
        listSearchResult.setEmptyView(findViewById(R.id.w3_emptyview));
        tvMask = (TextView) findViewById(R.id.tv_mask);
        // Returning true consumes every touch on the mask, so nothing beneath it reacts while it
        // is visible.
        tvMask.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        listSearchResult.setAdapter(mMsgAdapter);
        listSearchResult.setOnItemClickListener(this);
    }

    /**
     * Loads up to COUNT_PER_PAGE messages of the conversation off the main thread, converts each
     * to a PubsubMessageEntity and hands them to mMsgAdapter.
     */
    private class PubsubTask extends AsyncTask<Void, Void, List<MsgEntity>> {
        @Override
        protected List<MsgEntity> doInBackground(Void... params) {
            return MsgDbHelper.getInstance().queryAllMsgBySendStateLimit(mChatId, COUNT_PER_PAGE);
        }

        @Override
        protected void onPostExecute(List<MsgEntity> result) {
            // A null or empty result leaves the adapter's earlier data unchanged.
            if (result != null && result.size() != 0) {
                ArrayList<PubsubMessageEntity> pubMsgs = new ArrayList<PubsubMessageEntity>(result.size());
                for (int i = 0; i < result.size(); i++) {
                    MsgEntity msg = result.get(i);
                    pubMsgs.add(PubSubUtil.msgToPublicNoMsg(msg));
                }
                mMsgAdapter.setData(pubMsgs);
                mMsgAdapter.notifyDataSetChanged();
            }
        }
    }
}
