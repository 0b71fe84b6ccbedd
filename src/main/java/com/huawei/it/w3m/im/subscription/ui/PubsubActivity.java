/*
 * Shows the subscription accounts loaded through PubsubDBHelper, with a letter index for jumping
 * through them, and sends a tapped account to a chat screen or, in share mode, to a dialog that
 * shares it as a card. Before building any views, onCreate checks the incoming extras. When a
 * "pubsubId" is present and the network is available, it forwards to a details or chat screen and
 * finishes. The list is filled by PubsubTask, which runs on every onResume and refills
 * pubDataList, the same list instance the adapter holds. The isShare extra decides the title,
 * whether the right button shows, and what a tap does.
 */
package com.huawei.it.w3m.im.subscription.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.util.RLUtility;
import com.huawei.it.w3m.im.commom.util.Sort;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.widget.IMLetterView;
import com.huawei.it.w3m.im.commom.widget.dialog.IMDialogFactory;
import com.huawei.it.w3m.im.commom.widget.dialog.W3Dialog;
import com.huawei.it.w3m.im.contact.handler.ShareManager;
import com.huawei.it.w3m.im.subscription.adapter.PubsubAdapter;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;
import com.huawei.w3.mobile.core.utility.DisplayUtils;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 订阅号首页类
 */
public class PubsubActivity extends MPFragmentActivity implements AdapterView.OnItemClickListener {
	private ListView pubsubListView; // 所有关注的订阅号显示列表
	private PubsubAdapter pubsubAdapter;
	/**
	 * Created in onCreate before initViews hands it to the adapter, and later refilled in place
	 * rather than reassigned, so the adapter keeps seeing the same instance.
	 */
	private List<PubsubEntity> pubDataList = null;
	private MPImageButton mRightButton;
	private IMLetterView letterView;
	/**
	 * False when the "isShare" extra is absent, and read by initTitleBar and onItemClick.
	 */
	private boolean isShare;
	private W3Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView; even when it calls finish, the rest of onCreate still runs
		// and builds the views.
		interruptIntent();
		setContentView(R.layout.w3s_pubsub_activity);
		isShare = getIntent().getBooleanExtra("isShare", false);
		// Must exist before initViews, because the adapter is built around this instance.
		pubDataList = new ArrayList<PubsubEntity>();
		initViews();
		initTitleBar();
		setListener();
	}

	// 页面直接拦截处理传入的Intent
	private void interruptIntent() {
		String pubsubId = null;
		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey("w3_bundle_args")) {
				// The "w3_bundle_args" value is cast to a HashMap and converted to a
				// String-to-String map; pubsubId stays null when any level is missing.
				HashMap<?, ?> mHashMap = (HashMap<?, ?>) b.get("w3_bundle_args");
				Map<String, String> dataMap = Utils.convertObjectMapByClass(mHashMap, String.class, String.class);
				if (dataMap != null && dataMap.containsKey("pubsubId")) {
					pubsubId = dataMap.get("pubsubId");
				}
			}
		}

		// Without connectivity no redirect happens and this list screen is shown instead; with
		// connectivity, an id with no local record goes to the details screen and a known one goes
		// to the chat list.
		if (pubsubId != null) {
			PubsubEntity entity = PubsubDBHelper.getInstance().findById(pubsubId);
			if (RLUtility.isConnectivityAvailable(this)) {
				if (entity == null) {
					Intent intent = new Intent();
					intent.setClass(this, W3PubSubDetailsActivity.class);
					intent.putExtra("PUBSUB_NODE_ID", pubsubId);
					startActivity(intent);
					this.finish();
				} else {
					Intent intent = new Intent();
					intent.setClass(this, PublicNoChatListActivity.class);
					intent.putExtra("chatId", pubsubId);
					startActivity(intent);
					this.finish();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// Reloads on every resume, so changes made on screens opened from here show on return.
		new PubsubTask().execute();
		super.onResume();
	}

	private void initViews() {
		pubsubListView = (ListView) findViewById(R.id.pubsubListView);
		pubsubListView.setEmptyView(findViewById(R.id.w3_emptyview));
		pubsubListView.setOnItemClickListener(this);
		pubsubAdapter = new PubsubAdapter(PubsubActivity.this, pubDataList);
		pubsubListView.setAdapter(pubsubAdapter);
		// 订阅号列表右侧字母导航
		letterView = (IMLetterView) findViewById(R.id.letterView);
		letterView.setTextContent(Sort.getInstance().getLetters());
		letterView.setTextSize(DisplayUtils.sp2px(this, 13));
		letterView.setTextColor(Color.parseColor("#808790"));
		letterView.setLetterViewBackgroundColor(Color.parseColor("#40000000"));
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
		mRightButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_right_button);
		TextView mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
		if (isShare) {
			mTitleText.setText(R.string.share_select_card);
			mRightButton.setVisibility(View.INVISIBLE);
		} else {
			mTitleText.setText(R.string.w3s_pubsub);
			mRightButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 注册监听器
	 */
	public void setListener() {
		pubsubListView.setOnItemClickListener(this);
		mRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PubsubActivity.this, ContactSearchPubsubActivity.class);
				PubsubActivity.this.startActivity(intent);
			}
		});
		//字母导航搜索
		letterView.setOnLetterListener(new IMLetterView.LetterListener() {
			@Override
			public void onTouchPosition(String string) {
				// A negative position means no entry for that letter; header rows are added so the
				// adapter position maps to the ListView row.
				int position = pubsubAdapter.getPositionForSection(string);
				if (position > -1) {
					pubsubListView.setSelection(pubsubListView.getHeaderViewsCount() + position);
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PubsubEntity pubsubVO = pubsubAdapter.getItem(position);
		if (pubsubVO != null) {
			if (isShare) {
				String chatId = getIntent().getStringExtra("chatId");
				// Share mode serializes the tapped entity to JSON and takes the target
				// conversation from the "chatId" extra.
				showShareCardDialog(chatId, JsonUtils.parseObject2Json(pubsubVO));
			} else {
				Intent i = new Intent();
				i.setClass(this, PublicNoChatListActivity.class);
				i.putExtra("chatId", pubsubVO.pubsubId);
				i.putExtra("into_pub_chat_param_tag", "follow_list_pubsub_chat");
				startActivity(i);
			}
		}
	}

	// 显示分享名片提示框
	private void showShareCardDialog(final String chatId, final String json) {
		// The dialog is created once and reused; its title, body and buttons are set again on
		// every call.
		if (dialog == null) {
			dialog = (W3Dialog) IMDialogFactory.getInstance().createDialog(this);
		}
		// The JSON is parsed back only to get the account name for the body text.
		PubsubEntity pubsubEntity = PubsubEntity.fromJson(json);
		dialog.setTitleVisibility(View.VISIBLE);
		dialog.setTitleText(getText(R.string.share_dialog_attention));
		dialog.setBodyText(String.format(getResources().getString(R.string.share_card_dialog_title),
				pubsubEntity.getPubsubName()));
		dialog.setRightButton(getText(R.string.w3s_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (!isShare) {
					finish();
				} else {
					ShareManager shareManager = new ShareManager(PubsubActivity.this, chatId);
					// Shares the card JSON into chatId and returns RESULT_OK to the caller before
					// closing.
					shareManager.shareCard(json, 2);
					setResult(RESULT_OK);
					finish();
				}

			}
		});
		dialog.setLeftButton(getText(R.string.w3s_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private class PubsubTask extends AsyncTask<Void, Void, List<PubsubEntity>> {
		@Override
		protected List<PubsubEntity> doInBackground(Void... params) {
			return PubsubDBHelper.getInstance().findAllCommonTypePubsub();
		}

		@Override
		protected void onPostExecute(List<PubsubEntity> result) {
			// A null result leaves the previous list in place and only refreshes the adapter.
			if (result == null) {
				pubsubAdapter.notifyDataSetChanged();
				return;
			}
			// Clearing and refilling the same list, instead of assigning a new one, keeps the
			// adapter's reference valid.
			pubDataList.clear();
			pubDataList.addAll(result);
			pubsubAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (letterView != null) {
			// The letter view's overlay is removed when the activity is destroyed.
			letterView.removeOverLay();
		}
		pubsubListView = null;
	}
}
