/*
 * Shows paged comments for one document and lets the user post a new one. Intent extras supply
 * msgId, url, docId and docName, and initData builds the adapter and requests the first page.
 * Paging uses maxDate as a cursor: each page appends its items and stores the date of its last
 * item, and the next request passes that value. Sending trims the input, refuses empty text or a
 * recalled message, locks the input behind a progress dialog and posts a JSON body; on success a
 * local entry is put on top and the count goes up. A shared-preference flag reset on open makes
 * only the first loaded page set the total count, and both HTTP tasks are cancelled before reissue
 * and in onDestroy.
 */
package com.huawei.it.w3m.im.subscription.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.util.SharedPreferencesUtils;
import com.huawei.it.w3m.im.commom.util.ToastFactory;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.widget.xlistview.XListView;
import com.huawei.it.w3m.im.subscription.adapter.PubsubCommentsAdapter;
import com.huawei.it.w3m.im.subscription.common.PubSubRecallUtil;
import com.huawei.it.w3m.im.subscription.entity.PubsubCommentEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubCommentsAndCountEntity;
import com.huawei.it.w3m.im.subscription.task.PubsubAddCommentTask;
import com.huawei.it.w3m.im.subscription.task.PubsubSearchCommentsTask;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.exception.MPHttpExceptionHandler;
import com.huawei.w3.mobile.core.http.exception.show.DefaultShowErrorPolicy;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MPUtils;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新闻评论列表页面
 */
@SuppressLint("HandlerLeak")
public class PubsubCommentsActivity extends MPFragmentActivity {

	/**
	 * Used only to log JSON errors in getJsonAddParams.
	 */
	private final String TAG = PubsubCommentsActivity.class.getName();

	private Context context;
	private EditText inputEt; // 发表评论的输入框
	private Button sendBtn; // 发送评论按钮
	private LinearLayout countLayout;
	private TextView countTv; // 评论数量
	private XListView commentsLv; // 评论内容列表

	private String msgId;
	private String url; // 添加评论时的url参数
	private String md5DocId; // 用于查询,添加评论时的DocId的参数
	private String docName; // 用于添加评论时传递的DocName的参数
	/**
	 * Trimmed text of the comment being sent; getJsonAddParams and refreshListViewAfterAddSuccess
	 * both read it after the send starts.
	 */
	private String content;
	/**
	 * Set when send is pressed and used as the date of the locally inserted comment; reset to -1
	 * after success or failure.
	 */
	private long sendTime;
	private Dialog progressDialog; // 发送评论加载框
	public List<PubsubCommentEntity> commentList = new ArrayList<PubsubCommentEntity>(); // 评论数据集
	/**
	 * -1 for the first request, then the date of the last comment loaded.
	 */
	private long maxDate = -1; // 最大时间,供分页
	/**
	 * Taken from the first page's count and then incremented locally on each successful add.
	 */
	private int allCount = 0; // 所有评论数量

	// 查询评论的访问类
	private PubsubSearchCommentsTask pubsubSearchCommentsTask;
	// 添加评论的访问类
	private PubsubAddCommentTask pubsubAddCommentTask;
	// 评论列表的适配器
	private PubsubCommentsAdapter commentsAdapter;
	// 标题栏
	private RelativeLayout mTitleBar;
	// 标题栏-左侧按钮
	private MPImageButton mLeftButton;
	private SharedPreferencesUtils spUtils;
	/**
	 * DOC_ID, URL, DOCNAME and MSG_ID are intent extra keys; the rest are JSON keys and fixed
	 * values for the add request body.
	 */
	private final String DOC_ID = "docId";
	private final String URL = "url";
	private final String DOCNAME = "docName";
	private final String CONTENT = "content";
	private final String FROM = "from";
	private final String LEPUS = "lepus";
	private final String APPID = "appId";
	private final String MODULEID = "moduleId";
	private final String MS = "3ms";
	private final String MS_HI = "3ms-hi";
	private final String MSG_ID = "msgId";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pubsub_comment_activity);
		initView();
		initTitleBar();
		initData();
		registerListers();
	}

	private void initView() {
		// Assigned here because initData and the callbacks use this field, and initView runs
		// first.
		context = this;
		countLayout = (LinearLayout) findViewById(R.id.comments_count_layout);
		countTv = (TextView) findViewById(R.id.comments_count_tv);
		countLayout.setVisibility(View.GONE);
		inputEt = (EditText) findViewById(R.id.input);
		sendBtn = (Button) findViewById(R.id.send_btn);
		commentsLv = (XListView) findViewById(R.id.pubsub_Comments_lv);
		commentsLv.setFadingEdgeLength(1);
		// Only load-more is enabled; the footer is made non-clickable so loading is triggered
		// through the listener, and startLoadMore shows the loading state while initData fetches
		// the first page.
		commentsLv.setPullRefreshEnable(false);
		commentsLv.setPullLoadEnable(true);
		commentsLv.getViewFooter().setBackgroundColor(getResources().getColor(R.color.pubsub_comment_bg_color));
		commentsLv.getViewFooter().setClickable(false);
		commentsLv.startLoadMore();
	}

	private void initTitleBar() {
		// 标题栏
		mTitleBar = (RelativeLayout) findViewById(R.id.titleBar);
		mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
		mTitleText.setText(R.string.pubsub_search_comment);
	}

	private void initData() {
		msgId = getIntent().getStringExtra(MSG_ID);
		url = getIntent().getStringExtra(URL);
		md5DocId = getIntent().getStringExtra(DOC_ID);
		docName = getIntent().getStringExtra(DOCNAME);

		commentsAdapter = new PubsubCommentsAdapter(context);
		commentsLv.setAdapter(commentsAdapter);

		spUtils = SharedPreferencesUtils.getInstance();
		// Reset to false so the first page that loads sets the total count.
		spUtils.putBoolean("isFirstTimeSearchComments", false);

		loadMoreComments();
	}

	private void registerListers() {
		commentsLv.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {

			}

			@Override
			public void onLoadMore() {
				// The footer is shown again because a small total hides it after a load.
				commentsLv.getViewFooter().setVisibility(View.VISIBLE);
				loadMoreComments();
			}
		});

		// Sends on ACTION_DOWN, not on click; returning false leaves the event unconsumed, so the
		// button still gets its normal touch handling.
		sendBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					doOnClickSendBtn();
				}
				return false;
			}
		});
	}

	private void doOnClickSendBtn() {
		content = inputEt.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			Utils.showToast(context, getString(R.string.pubsub_input_comment));
		} else {
			// A recalled message blocks commenting with a toast, and the input stays enabled.
			boolean isReCall = PubSubRecallUtil.newInstance().isRecallMsg("" + msgId);
			if (isReCall) {
				Utils.showToast(context, getString(R.string.pub_sub_server_recall_tosat));
				return;
			} else {
				sendTime = System.currentTimeMillis();
				updateViewOnSendComment();
				reallySendComment();
			}
		}
	}

	private void updateViewOnSendComment() {
		// Disabling both controls blocks a second send until a callback enables them again.
		sendBtn.setEnabled(false);
		inputEt.setEnabled(false);
		// 显示一个加载框
		progressDialog = new Dialog(this, R.style.pub_news_common_stytle);
		// The dialog can be cancelled, but that only closes it; the request goes on and its
		// callback still enables the input again.
		progressDialog.setCancelable(true);
		progressDialog.setContentView(R.layout.pub_news_common_send_progress);
		progressDialog.show();
	}

	private void reallySendComment() {
		// Any pending add request is cancelled before a new one is created.
		MPHttpManager.cancel(pubsubAddCommentTask);
		pubsubAddCommentTask = new PubsubAddCommentTask(getJsonAddParams(), md5DocId, context);
		MPHttpManager.asyncRequest(pubsubAddCommentTask, new Callback() {

			@Override
			public void onResponse(MPHttpResult result) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				doOnAddSuccess();
			}

			@Override
			public void onFailure(Request<?> request, MPHttpException error) {
				MPHttpExceptionHandler mpExceptionFilter = new MPHttpExceptionHandler(new DefaultShowErrorPolicy(context));
				mpExceptionFilter.dealException(request, error);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				doOnAddFail();
			}
		});
	}

	/**
	 * 查询成功后刷新评论列表
	 * @param commentsAndCount 查询结果
	 */
	private void refreshAfterSearch(PubsubCommentsAndCountEntity commentsAndCount) {
		// A null result or empty page returns early, leaving maxDate, the list and the count
		// unchanged.
		if (commentsAndCount == null) {
			return;
		}
		final List<PubsubCommentEntity> tempList = commentsAndCount.pubsubComments;
		if (tempList == null || tempList.size() == 0) {
			return;
		}
		boolean isLastPage = commentsAndCount.isLastPage;
		if (isLastPage) {
			// On the last page the footer is hidden.
			commentsLv.getViewFooter().hide();
		}
		commentList.addAll(tempList);
		// The last item's date becomes the next cursor; if this page ends at 5000, the next
		// request passes 5000.
		maxDate = tempList.get(tempList.size() - 1).date;
		commentsAdapter.setItems(commentList);
		// 评论列表只有第一次刷新时才会判断是否显示评论数
		if (!spUtils.getBoolean("isFirstTimeSearchComments")) {
			if (!countLayout.isShown()) {
				countLayout.setVisibility(View.VISIBLE);
			}
			allCount = commentsAndCount.count;
			countTv.setText(String.valueOf(allCount));
			spUtils.putBoolean("isFirstTimeSearchComments", true);
		}
	}

	/**
	 * 添加评论成功
	 */
	private void doOnAddSuccess() {
		sendBtn.setEnabled(true);
		inputEt.setEnabled(true);
		Utils.showToast(context, getString(R.string.pubsub_comment_success));
		// The count is incremented locally rather than reloaded, for example 12 becomes 13.
		allCount++;
		countLayout.setVisibility(View.VISIBLE);
		countTv.setText(String.valueOf(allCount));
		// Must run before content is cleared, because it copies content into the new entry.
		refreshListViewAfterAddSuccess();
		content = ""; // 发送成功后，把当前信息清空
		inputEt.setText(content);
		sendTime = -1;
		spUtils.putBoolean("isAddCommentSuccess", true);
	}

	/**
	 * 评论添加成功后，刷新评论列表
	 */
	private void refreshListViewAfterAddSuccess() {
		List<PubsubCommentEntity> comments = commentsAdapter.getItems();
		// The new entry is built from the sent text and the current user, then inserted at index 0
		// of the adapter's items so it shows first.
		PubsubCommentEntity comment = new PubsubCommentEntity();
		comment.content = content;
		comment.userName = MPUtils.getCurrentENName(context);
		comment.employeeNumber = MPUtils.getCurrentUserNum(context);
		// Uses the local time from when send was pressed, not a server time.
		comment.date = sendTime;
		comments.add(0, comment);
		commentsAdapter.setItems(comments);
		commentsLv.setSmoothScrollbarEnabled(true);
		commentsLv.setSelection(0);
	}

	private void doOnAddFail() {
		// 发送失败后，把当前信息清空
		content = "";
		sendTime = -1;
		sendBtn.setEnabled(true);
		inputEt.setEnabled(true);
		Utils.showToast(context, getString(R.string.pubsub_comment_fail));
	}

	/**
	 * 分页加载查询评论
	 */
	private void loadMoreComments() {
		MPHttpManager.cancel(pubsubSearchCommentsTask);
		// The parameter map is empty; the document id and the maxDate cursor choose the page.
		pubsubSearchCommentsTask = new PubsubSearchCommentsTask(new HashMap<String, String>(), md5DocId, maxDate, context);
		MPHttpManager.asyncRequest(pubsubSearchCommentsTask, new Callback() {

			@Override
			public void onResponse(MPHttpResult result) {
				commentsLv.stopRefresh();
				commentsLv.stopLoadMore();
				PubsubCommentsAndCountEntity vo = null;
				if (result != null) {
					vo = (PubsubCommentsAndCountEntity) result.getEntity();
					if (vo != null) {
						refreshAfterSearch(vo);
					} else {
						ToastFactory.makeText(PubsubCommentsActivity.this, R.string.w3s_no_msg).show();
					}
				} else {
					ToastFactory.makeText(PubsubCommentsActivity.this, R.string.w3s_no_msg).show();
				}

				// Load-more is enabled only when the adapter holds items.
				if (commentsAdapter.getCount() > 0) { // 有数据时才能设置
					commentsLv.setPullLoadEnable(true);
				} else {
					commentsLv.setPullLoadEnable(false);
				}

				// 总评论数过少，不满1页显示的内容，则不按分页加载处理
				if (vo != null && vo.count < 10) {
					commentsLv.getViewFooter().setVisibility(View.GONE);
					commentsLv.setPullLoadEnable(false);
				}

			}

			@Override
			public void onFailure(Request<?> request, MPHttpException error) {
				MPHttpExceptionHandler mpExceptionFilter = new MPHttpExceptionHandler(new DefaultShowErrorPolicy(context));
				mpExceptionFilter.dealException(request, error);
				// On failure maxDate is unchanged, so the next load-more asks for the same page
				// again.
				commentsLv.stopLoadMore();
			}
		});
	}

	/**
	 * If a put fails, the error is logged and the body is built from the keys added before it.
	 */
	private String getJsonAddParams() {
		JSONObject params = new JSONObject();
		try {
			params.put(CONTENT, content);
			params.put(URL, url);
			params.put(FROM, LEPUS);
			params.put(APPID, MS);
			params.put(MODULEID, MS_HI);
			params.put(DOCNAME, docName);
		} catch (JSONException e) {
			LogTools.e(TAG, e.getMessage());
		}
		return params.toString();
	}

	@Override
	protected void onDestroy() {
		// Cancels both requests and dismisses the dialog before the activity is torn down.
		MPHttpManager.cancel(pubsubAddCommentTask);
		MPHttpManager.cancel(pubsubSearchCommentsTask);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
}
