/*
 * Screen that searches the messages of one chat, whose id comes from the "chatId" intent extra. On
 * start it loads up to 1000 messages of that chat with a MsgListAsyncTask into a MsgAdapter, shown
 * behind a mask that swallows touches. Each non-blank query text swaps the list to a
 * ChatMsgSearchResultAdapter and fills it from a database query run on the calling thread.
 * Clearing the query reloads the full list and shows the mask again. Tapping a result opens
 * SearchMsgResultActivity with the chat id and the message's packetId, and the cancel view
 * finishes the screen.
 */
package com.huawei.it.w3m.im.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.chat.adapter.ChatMsgSearchResultAdapter;
import com.huawei.it.w3m.im.chat.adapter.MsgAdapter;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.task.DBAsyncTask;
import com.huawei.it.w3m.im.commom.widget.MPSearchView;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 类SearchMsgsActivity.java的实现描述：在列表界面点击搜索框后，搜索聊天记录
 * 
 */
public class SearchMsgsActivity extends MPFragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, MPSearchView.OnQueryTextListener {

	private static final int SEARCH_MSG = 8;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The task has to exist before init() runs, because init() executes it.
		mMsgListAsyncTask = new MsgListAsyncTask();
		init();
		setupViews();
	}

	private ListView listSearchResult;

	private Drawable listDiv;

	private MsgAdapter mMsgAdapter;

	private String mChatId;

	/** 匹配上的消息 */
	private ArrayList<MsgEntity> resultMsgs = new ArrayList<MsgEntity>();

	private ChatMsgSearchResultAdapter mMsgSearchResultAdapter;

	private void init() {
		handleIntent();

		mMsgListAsyncTask.execute(SEARCH_MSG);
	}

	private MsgListAsyncTask mMsgListAsyncTask;

	private class MsgListAsyncTask extends DBAsyncTask<Integer, Void, List<MsgEntity>> {

		@Override
		protected List<MsgEntity> doInBackground(Integer params) {
			// Fetches at most 1000 messages of mChatId through queryAllMsgBySendStateLimit.
			List<MsgEntity> msgs = MsgDbHelper.getInstance()
					.queryAllMsgBySendStateLimit(mChatId, 1000);
			return msgs;
		}

		@Override
		protected void onPostExecute(List<MsgEntity> result) {
			// A null or empty result leaves the adapter untouched, so after a clear() the list
			// simply stays empty.
			if (result != null && result.size() != 0) {
				mMsgAdapter.setData(result);

			}

		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the new intent so that handleIntent(), which reads getIntent(), picks up its
		// chatId; the message list is not reloaded here.
		setIntent(intent);
		handleIntent();
	}

	@Override
	public void onPause() {
		super.onPause();
		// 隐藏软键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Uses the decor view's window token so the soft keyboard is hidden when the screen is
		// left.
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void handleIntent() {
		Intent intent = getIntent();
		mChatId = intent.getStringExtra("chatId");
	}

	@Override
	public void onClick(View v) {
		finish();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position indexes resultMsgs, which runQuery fills in the same order as it hands to the
		// result adapter.
		MsgEntity msg = resultMsgs.get(position);
		Intent intent = new Intent(this, SearchMsgResultActivity.class);
		intent.putExtra("chatId", mChatId);
		intent.putExtra("msgId", msg.packetId);
		startActivity(intent);
	}

	/**
	 * 根据查询条件查询消息，保留有发送者的消息并刷新结果列表
	 * 
	 * @param constraint
	 *            查询条件
	 */
	public void runQuery(CharSequence constraint) {
		// Cleared first so no earlier matches remain. Matches with a null or empty msgSender are
		// dropped, so 3 hits where one lacks a sender give 2 rows.
		resultMsgs.clear();
		List<MsgEntity> msgs = MsgDbHelper.getInstance().queryMsgByConstraint(mChatId, constraint);
		if (msgs != null) {
			for (MsgEntity msg : msgs) {
				if (!TextUtils.isEmpty(msg.msgSender)) {
					resultMsgs.add(msg);
				}
			}
		}
		mMsgSearchResultAdapter.setData(resultMsgs);
	}

	@Override
	public void onQueryTextSubmit(CharSequence query) {

	}

	@Override
	public void onQueryTextChange(CharSequence newText) {
		// Whitespace is trimmed, so a query of "  " is treated as empty; the adapter is detached
		// before either branch attaches the right one.
		String query = newText.toString().trim();
		listSearchResult.setAdapter(null);
		if (TextUtils.isEmpty(query)) {

			// Empty query: clear and reload the full message list with a new task, show the mask,
			// and space rows 5px apart with no divider.
			mMsgAdapter.clear();
			mMsgListAsyncTask = new MsgListAsyncTask();
			mMsgListAsyncTask.execute(SEARCH_MSG);
			tvMask.setVisibility(View.VISIBLE);
			listSearchResult.setDivider(null);
			listSearchResult.setDividerHeight(5);
			listSearchResult.setAdapter(mMsgAdapter);
		} else {
			// Non-empty query: hide the mask, draw the divider drawable at 1px, and show the
			// matches that runQuery finds.
			tvMask.setVisibility(View.GONE);
			listSearchResult.setDivider(listDiv);
			listSearchResult.setDividerHeight(1);
			listSearchResult.setAdapter(mMsgSearchResultAdapter);
			runQuery(query);

		}

	}

	private void setupViews() {
		setContentView(R.layout.chat_list_search_msgs_activity);

		listDiv = getResources().getDrawable(R.drawable.collection_child_divider);

		// 初始化searchview
		MPSearchView mMPSearchView = (MPSearchView) findViewById(R.id.sv_searchView);
		mMPSearchView.setQueryHint(getString(R.string.chat_list_search_hint));
		mMPSearchView.setSearchLayoutVisibility(false);
		mMPSearchView.setQueryTextSize(16);
		mMPSearchView.setOnQueryTextListener(this);
		findViewById(R.id.tv_cancel).setOnClickListener(this);

		mMsgAdapter = new MsgAdapter(this);
		mMsgSearchResultAdapter = new ChatMsgSearchResultAdapter(this);
		listSearchResult = (ListView) findViewById(R.id.lv_searchresult);
		listSearchResult.setEmptyView(findViewById(R.id.w3_emptyview));
		tvMask = (TextView) findViewById(R.id.tv_mask);

		// Consuming every touch keeps taps from reaching the views beneath the mask while it is
		// visible.
		tvMask.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Starts on the full message list; the same item listener serves both adapters.
		listSearchResult.setAdapter(mMsgAdapter);
		listSearchResult.setOnItemClickListener(this);

	}

	private TextView tvMask;

}
