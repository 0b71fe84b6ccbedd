/*
 * Shows the user's conversation list with a search header, a title bar that follows the chat
 * connection status, and a drop-down menu under the right title button. Every load goes through
 * ConversationListAsyncTask. It always queries with the current searchKey and hands the rows to
 * LastMsgAdapter. Loads are started by onStart, by text changes and by the conversation observer.
 * Status changes come from XmppStatusListener, which posts them through handler to
 * showTitleStatus. mActivity must be set (onAttach or setBundleActivity) and the views built in
 * onCreateView before the title, list or popup helpers run.
 */
package com.huawei.it.w3m.im.chat.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.adapter.LastMsgAdapter;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.handler.ConversationHandler;
import com.huawei.it.w3m.im.chat.handler.MsgHandler;
import com.huawei.it.w3m.im.chat.ui.ChatMsgActivity;
import com.huawei.it.w3m.im.chat.ui.StartChatActivity;
import com.huawei.it.w3m.im.commom.db.core.IMDbObserver;
import com.huawei.it.w3m.im.commom.db.core.IMObserverControll;
import com.huawei.it.w3m.im.commom.handler.DbExceptionHandler;
import com.huawei.it.w3m.im.commom.task.DBAsyncTask;
import com.huawei.it.w3m.im.commom.util.Notifier;
import com.huawei.it.w3m.im.commom.util.initialize.GlobalInitializer;
import com.huawei.it.w3m.im.commom.widget.W3ContextMenuDialog;
import com.huawei.it.w3m.im.commom.widget.W3NetStateTipsBar;
import com.huawei.it.w3m.im.contact.ui.ContactAddFriendActivity;
import com.huawei.it.w3m.im.subscription.ui.ContactSearchPubsubActivity;
import com.huawei.it.w3m.im.subscription.ui.PublicNoChatListActivity;
import com.huawei.it.w3m.im.subscription.ui.PubsubRecommendActivity;
import com.huawei.it.w3m.im.xmpp.action.XmppAuthenticationAction;
import com.huawei.it.w3m.im.xmpp.entity.XmppStatus;
import com.huawei.it.w3m.im.xmpp.listener.XmppListenerManager;
import com.huawei.it.w3m.im.xmpp.listener.XmppStatusListener;
import com.huawei.w3.appmanager.AppManager2;
import com.huawei.w3.appmanager.AppState;
import com.huawei.w3.appmanager.OpenResult;
import com.huawei.w3.appmanager.model.AppPackageInfo;
import com.huawei.w3.mobile.core.autotab.AutoTabAction;
import com.huawei.w3.mobile.core.autotab.AutoTabFragment;
import com.huawei.w3.mobile.core.autotab.AutoTabInfo;
import com.huawei.w3.mobile.core.autotab.AutoTabUtils;
import com.huawei.w3.mobile.core.datastorage.database.exception.DbException;
import com.huawei.w3.mobile.core.edm.prepare.Prepare;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MPUtils;
import com.huawei.w3.mobile.core.utility.NetworkUtils;
import com.huawei.w3.mobile.core.widget.MPImageButton;
import com.huawei.w3.osgi.BundleTile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * The list view carries a search header at position 0, so every list position is one more than its
 * adapter index.
 */
public class ChatListFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, TextWatcher, BundleTile, AutoTabAction, AutoTabFragment {
	private View contentView;
	private final String TAG = "ChatListFragment";
	private Activity mActivity;
	/**
	 * Built once per instance from the proxy address current when the fragment is constructed;
	 * startRequestToken sends it.
	 */
	private final String TOKEN_REQUEST_URL = MPUtils.getProxy()
			+ "/m/Service/MEAPRESTServlet?service=mchatToken&soainfo";
	/**
	 * ALL_LOADER_ID and SEARCH_LOADER_ID are the task arguments; they only decide isFromSearch,
	 * since the query itself always uses searchKey.
	 */
	private static final int ALL_LOADER_ID = 11;
	private static final int SEARCH_LOADER_ID = 12;
	/**
	 * SEARCH_LOADER_EMPTY and SEARCH_LOADER_HAVE are only written into the what field of a message
	 * obtained in onPostExecute.
	 */
	private static final int SEARCH_LOADER_EMPTY = 20;
	private static final int SEARCH_LOADER_HAVE = 30;

	private ListView listView;
	private LinearLayout emptyView;
	private LastMsgAdapter listAdapter;
	private ImageView deleteview;
	private View balckring;

	private TextView cAlterText;
	private W3NetStateTipsBar w3NetStateTipsBar;
	/**
	 * Runs status updates on the thread that created this fragment, because statusListener may be
	 * called from elsewhere; a message without an object is ignored.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg != null) {
				showTitleStatus((XmppStatus) msg.obj);
			}
			return false;
		}
	});
	private W3ContextMenuDialog dialog;
	private MPImageButton mRightButton;
	private TextView mTitleText;
	private PopupWindow popupWin;
	/**
	 * Set once initTitleBar has found loadingview; onHiddenChanged checks it because
	 * setDrawableTitle uses loadingview without a null check.
	 */
	private boolean isInitTitleBar;
	/**
	 * Last status shown by initXmppStatusTitleBar, used to skip redrawing when nothing changed;
	 * updates arriving through statusListener do not change it.
	 */
	private XmppStatus xmppStatus;
	/**
	 * Trimmed search text; empty means the full list. It is read by the load task and the
	 * observer.
	 */
	private String searchKey = "";
	/**
	 * Set just before the delayed CONNECTION_SUCCESS that ends a loading flash, so that success
	 * does not schedule another LOADING.
	 */
	private boolean statusFromLoading = false;
	private ConversationListAsyncTask mConversationListAsyncTask;

	Animation mLeftAnimation = null;
	Animation mRightAnimation = null;
	Animation mPopwinDownAnimation = null;
	Animation mPopwinUpAnimation = null;
	private LinearLayout popwinButtons;
	/**
	 * Written by the load task (true for SEARCH_LOADER_ID) and sent as chatFrom when a plain chat
	 * is opened.
	 */
	private boolean isFromSearch = false;
	private ImageView loadingview;
	private AutoTabInfo tabObject;
	private XmppStatusListener statusListener = new XmppStatusListener() {
		public void onStatus(XmppStatus status) {
			Message msg = handler.obtainMessage();
			msg.obj = status;
			msg.sendToTarget();
		}
	};
	/**
	 * True from the start of the close animation until the popup is dismissed, so repeated close
	 * requests do not restart the animation.
	 */
	private boolean popupWinClosing;

	@Override
	public void onStart() {
		super.onStart();
		// The task is created lazily here or by the observer and then reused for every later load.
		if (mConversationListAsyncTask == null) {
			mConversationListAsyncTask = new ConversationListAsyncTask();
		}
		mConversationListAsyncTask.execute(ALL_LOADER_ID);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onDestroy; while registered, database changes to
		// conversations reload the list.
		IMObserverControll.getInstance().registerObserver(
				ConversationEntity.class, mObserver);
		Notifier.getInstance(mActivity).cancleAllNotification();
	}

	@Override
	public void onAttach(Activity activity) {
		// mActivity is only filled in here if setBundleActivity has not already set it, so an
		// activity passed in that way takes precedence.
		super.onAttach(activity);
		// 预先初始化Bundle对象
		GlobalInitializer.getInstance().initBundle();
		if (mActivity == null) {
			mActivity = getActivity();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The title bar must be set up before the status listener or initXmppStatusTitleBar can
		// call setDrawableTitle, which needs loadingview.
		contentView = inflater.inflate(R.layout.chat_list_fm, container, false);
		initTitleBar(contentView);

		cAlterText = (TextView) contentView.findViewById(R.id.chatalterid);
		cAlterText.setText(W3mApp.getInstance().getResources()
				.getString(R.string.chat_list_frist_empty));

		initListView();
		setListener();
		// The token request runs on its own thread so that the network call does not block view
		// creation.
		new Thread(new Runnable() {

			@Override
			public void run() {
				startRequestToken();
			}
		}).start();
		// Removed again in onDestroy. Added before the status is read, so a change in between is not missed.
		XmppListenerManager.getInstance().addXmppStatusListener(statusListener);
		// Shows the current status at once instead of waiting for the next change from the
		// listener.
		initXmppStatusTitleBar();
		initData();

		// 注册群icon头像变更广播接收者
		startRegisterRoomIconChangeReceiver();
		return contentView;
	}

	private void initTitleBar(View contentView) {
		RelativeLayout mTitleBar = (RelativeLayout) contentView.findViewById(R.id.titleBar);
		mRightButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_right_button);
		mRightButton.setVisibility(View.VISIBLE);
		mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
		mTitleText.setText(R.string.chat_list);
		loadingview = (ImageView) mTitleBar.findViewById(R.id.w3_progress_img);
		isInitTitleBar = true;
	}

	private void startRequestToken() {
		Prepare prepare = new Prepare(TOKEN_REQUEST_URL);
		// An MPHttpException is only printed, so a failed token request leaves the screen working
		// without a retry.
		try {
			prepare.execute();
		} catch (MPHttpException e) {
			e.printStackTrace();
		}
	}

	// 处理xmpp连接状态
	public void showTitleStatus(XmppStatus state) {
		// Maps a status to a title and spinner state. Failure, no-network and conflict states are
		// shown as success while the user is still authenticated. A success starts a short loading
		// flash: after 10 ms LOADING shows the spinner, and 100 ms later a success with
		// statusFromLoading set restores the plain title without scheduling another flash. A null
		// status changes nothing.
		if (state != null) {
			switch (state) {
			case CONNECTING:
				this.setDrawableTitle(R.string.w3s_connecting, 0, true);
				break;
			case CONNECTION_FAILURE:
			case NETWORK_UNAVAILABLE:
			case CONNECTION_CONFLICT:
				if (XmppAuthenticationAction.getInstance().isAuthenticated()) {
					showTitleStatus(XmppStatus.CONNECTION_SUCCESS);
				} else {
					this.setDrawableTitle(R.string.w3s_connect_fail, 0, false);
				}
				break;
			case CONNECTION_SUCCESS:
				this.setDrawableTitle(R.string.chat_list, 0, false);
				if (!statusFromLoading) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							showTitleStatus(XmppStatus.LOADING);
						}
					}, 10);
				}
				// Cleared after every success, so only the success posted from LOADING skips the
				// next flash.
				statusFromLoading = false;
				break;
			case LOADING:
				this.setDrawableTitle(R.string.w3s_loading, 0, true);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						statusFromLoading = true;
						showTitleStatus(XmppStatus.CONNECTION_SUCCESS);
					}

				}, 100);
				break;
			case NETWORK_AVAILABLE:
				// On network return the status is read again from the authentication action, not
				// taken from the event.
				initXmppStatusTitleBar();
				break;

			default:
				this.setDrawableTitle(R.string.chat_list, 0, false);
				break;
			}
		}
	}

	/**
	 * 设置标题
	 */
	private void setDrawableTitle(int textId, int drawableId, boolean isAnim) {
		// Does nothing while the activity is missing or finishing. Otherwise it sets the title
		// text and either starts the rotating spinner or stops and hides it; drawableId is not
		// used.
		if (mActivity != null && !mActivity.isFinishing()) {
			if (mTitleText != null) {
				mTitleText.setText(textId);
			}
			// The animation is loaded again on every call and gets a linear interpolator so the
			// spinner turns at an even speed.
			Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.connecting);
			LinearInterpolator lir = new LinearInterpolator();
			animation.setInterpolator(lir);
			if (isAnim) {
				loadingview.startAnimation(animation);
				loadingview.setVisibility(View.VISIBLE);
			} else {
				loadingview.clearAnimation();
				loadingview.setVisibility(View.GONE);
			}
		}
	}

	private View initListView() {
		// The search field and clear icon live in the header view, which is why list positions are
		// offset by one.
		View headerview = View.inflate(mActivity, R.layout.chat_search_header, null);
		w3NetStateTipsBar = new W3NetStateTipsBar(mActivity, contentView);
		emptyView = (LinearLayout) contentView.findViewById(R.id.chat_list_emptyid);
		balckring = (View) contentView.findViewById(R.id.chat_balckringid);
		listView = (ListView) contentView.findViewById(R.id.chat_list_lv);
		listView.addHeaderView(headerview);
		deleteview = (ImageView) headerview.findViewById(R.id.deleteimageid);
		myAutoCompleteTextView = (AutoCompleteTextView) headerview.findViewById(R.id.chat_list_searchView);
		myAutoCompleteTextView.setFocusable(true);// 添加焦点
		myAutoCompleteTextView.requestFocus();
		// Uses the application context, so the adapter does not keep a reference to the activity.
		listAdapter = new LastMsgAdapter(W3mApp.getInstance());

		listView.setAdapter(listAdapter);

		return contentView;
	}

	private void setListener() {
		// Each click source goes to onClick, which tells them apart by view id.
		deleteview.setOnClickListener(this);
		mRightButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		myAutoCompleteTextView.addTextChangedListener(this);
	}

	private void cancelPubTop(ConversationEntity conversationEntity) {
		// The flag is cleared in memory only if the handler reports that the top setting was
		// removed, so a failed update leaves the entity as it was.
		boolean isTop = conversationEntity.isTop;// 是否置顶
		if (isTop) {
			boolean isTopcan = ConversationHandler.getInstance().setConversationTop(conversationEntity, false);
			if (isTopcan) {// 操作成功
				conversationEntity.isTop = false;
			}
		}
	}

	/**
	 * Reuses one dialog instance and resets its single item and click listener on each long press,
	 * so the listener always refers to the entity just pressed.
	 */
	public void onCreateDialog(final ConversationEntity conversationEntity) {
		if (dialog == null) {
			dialog = new W3ContextMenuDialog(mActivity);
		}
		String items[] = new String[] { mActivity.getString(R.string.chat_list_delete_lastmsg_menu) };
		dialog.setItems(items);
		dialog.setItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (conversationEntity != null) {
					// The pin is removed before the messages. Single chats go through DeleteAllMsg
					// and all other types through updateDeleteAllMsg; the dialog closes whatever
					// the entity holds.
					cancelPubTop(conversationEntity);// 取消置顶
					if (ChatEntity.ChatType.SINGLE.equals(conversationEntity.conversationType)) {
						MsgHandler.getInstance().DeleteAllMsg(conversationEntity.conversationId);// 删除单聊消息
					} else {
						MsgHandler.getInstance().updateDeleteAllMsg(conversationEntity.conversationId);
					}
				}
				dialog.dismiss();
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	public ChatListFragment() {
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears the closing flag because the popup is dismissed below without waiting for the
		// close animation.
		popupWinClosing = false;
		if (mRightButton != null) {
			mRightButton.clearAnimation();
		}
		// Only animations that have already ended are cancelled and reset here, so a running one
		// is left alone.
		if (mPopwinDownAnimation != null && mPopwinDownAnimation.hasEnded()) {
			mPopwinDownAnimation.cancel();
			mPopwinDownAnimation.reset();
		}
		if (mPopwinUpAnimation != null && mPopwinUpAnimation.hasEnded()) {
			mPopwinUpAnimation.cancel();
			mPopwinUpAnimation.reset();
		}
		if (popupWin != null && popupWin.isShowing()) {
			popupWin.dismiss();
			mRightButton.setSelected(false);
		}
	}

	private void initData() {
		mLeftAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.retaterleft);
		// Fill-after keeps the right button at its rotated angle once the turn animation ends.
		mLeftAnimation.setFillAfter(true);
		mRightAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.retaterright);
		mRightAnimation.setFillAfter(true);
		mPopwinDownAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.chatlist_popwindow_down);
		mPopwinUpAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.chatlist_popwindow_up);
		// Dismissal waits for the close animation to finish. It is posted to handler so the popup
		// is not dismissed from inside the animation callback, and the flag is cleared so the menu
		// can be closed again next time.
		mPopwinUpAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						popupWin.dismiss();
						mRightButton.setSelected(false);
						popupWinClosing = false;
					}
				});
			}
		});
	}

	// PopupWindow
	private void initPopupWin() {
		// The popup and its buttons are built once and reused; later calls only show it again and
		// replay the opening animation.
		if (popupWin == null) {
			View view = View.inflate(mActivity, R.layout.chat_popup_menu, null);// 加载布局文件
			view.setContentDescription(mActivity.getString(R.string.app_name));
			// The window fills the parent so any touch outside the buttons lands on the content
			// view and closes the menu.
			popupWin = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
			// 绑定组件，同时设置监听器
			popwinButtons = (LinearLayout) view.findViewById(R.id.pop_buntons);
			Button startChatBtn = (Button) view.findViewById(R.id.start_chat);// 创建群聊
			Button addContactBtn = (Button) view.findViewById(R.id.add_contact);// 添加联系人
			Button addPubsubBtn = (Button) view.findViewById(R.id.add_pubsub);// 添加公共号
			Button startScanBtn = (Button) view.findViewById(R.id.start_scan);// 扫一扫

			startChatBtn.setOnClickListener(this);
			addContactBtn.setOnClickListener(this);
			addPubsubBtn.setOnClickListener(this);
			startScanBtn.setOnClickListener(this);
		}
		popupWin.setAnimationStyle(0);
		// The content background is set on each open because closePopupWin replaces it when the
		// menu starts to close.
		popupWin.getContentView().setBackgroundColor(0x66000000);
		popupWin.showAsDropDown(balckring, 0, 0); // 设置layout在PopupWindow中显示的位置
		popwinButtons.startAnimation(mPopwinDownAnimation);
		// 设置监听器，实现点击阴影区域关闭菜单，点击菜单内容区域不关闭菜单。
		setPopupWinListener();
	}

	public void closePopupWin() {
		// Starts the close animation only if the menu is showing and not already closing; the
		// actual dismiss happens in the close animation's end listener set up in initData.
		if (popupWin != null && popupWin.isShowing() && !popupWinClosing) {
			popupWin.getContentView().setBackgroundColor(0x00FFFFFF);
			popwinButtons.startAnimation(mPopwinUpAnimation);
			mRightButton.startAnimation(mLeftAnimation);
			popupWinClosing = true;
		}
	}

	private void setPopupWinListener() {
		popupWin.getContentView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consumes every touch on the backdrop; taps on the buttons reach their own click
				// listeners first.
				closePopupWin();
				return true;
			}
		});
	}

	@Override
	public void onAutoTabClick() {
		// 关闭全部通知栏的消息
		W3mApp.getInstance().clearAllNotification();
	}

	private ArrayList<ConversationEntity> cursorToConversation(Cursor cursor) {
		// A null cursor gives null, not an empty list; the load task checks the cursor before
		// calling this.
		if (cursor == null) {
			return null;
		}
		ArrayList<ConversationEntity> conversations = new ArrayList<ConversationEntity>();
		while (cursor.moveToNext()) {
			ConversationEntity conversationEntity = new ConversationEntity();
			conversationEntity.conversationId = cursor.getString(cursor.getColumnIndex("conversation_id"));
			conversationEntity.conversationType = cursor.getString(cursor.getColumnIndex("conversation_type"));
			conversationEntity.conversationIconUrl = cursor.getString(cursor.getColumnIndex("conversation_icon_url"));
			conversationEntity.conversationName = cursor.getString(cursor.getColumnIndex("_name"));
			// Group chats with either built-in temporary group name or no name get a localized
			// placeholder name.
			if (ChatEntity.ChatType.MULTI.equals(conversationEntity.conversationType)) {
				if ("Temporary Group".equals(conversationEntity.conversationName)
						|| "临时群".equals(conversationEntity.conversationName)
						|| TextUtils.isEmpty(conversationEntity.conversationName)) {
					conversationEntity.conversationName = mActivity.getResources().getString(
							R.string.chat_multi_unrename);
				}
			} else {
				// Unnamed single chats fall back to the conversation id, and unnamed public
				// accounts to the conversation_name column; other types keep the empty name.
				if (TextUtils.isEmpty(conversationEntity.conversationName)) {
					if (ChatEntity.ChatType.SINGLE.equals(conversationEntity.conversationType)) {
						conversationEntity.conversationName = conversationEntity.conversationId;
					}else if (ChatEntity.ChatType.PUBSUB.equals(conversationEntity.conversationType)){
						conversationEntity.conversationName = cursor.getString(cursor.getColumnIndex("conversation_name"));
					}
				}
			}

			String isTop = cursor.getString(cursor.getColumnIndex("is_top"));
			// Any value but "0" counts as true, so "1" and a null column both mark the
			// conversation as pinned; the notice flag below is read the same way.
			conversationEntity.isTop = !"0".equals(isTop);

			conversationEntity.topTime = cursor.getString(cursor.getColumnIndex("top_time"));

			String isNotice = cursor.getString(cursor.getColumnIndex("notice"));
			conversationEntity.isNotice = !"0".equals(isNotice);
			conversationEntity.packetId = cursor.getString(cursor.getColumnIndex("packet_id"));
			conversationEntity.conversationContent = cursor.getString(cursor.getColumnIndex("conversation_content"));
			conversationEntity.conversationTime = cursor.getString(cursor.getColumnIndex("conversation_time"));
			conversationEntity.unreadCount = cursor.getInt(cursor.getColumnIndex("unread_count"));
			conversationEntity.conversationContentType = cursor.getString(cursor.getColumnIndex("conversation_content_type"));
			conversations.add(conversationEntity);
		}
		return conversations;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (w3NetStateTipsBar != null) {
			if (NetworkUtils.isConnectivityAvailable()) {
				w3NetStateTipsBar.setVisibility(View.GONE);
			} else {
				w3NetStateTipsBar.setVisibility(View.VISIBLE);
			}
		}
		if (isInitTitleBar) {
			initXmppStatusTitleBar();
		}
	}

	private void initXmppStatusTitleBar() {
		XmppStatus mActive = XmppAuthenticationAction.getInstance().getXmppStatus();
		// Comparing with the cached status avoids restarting the title animation when the status
		// is unchanged.
		if (mActive != xmppStatus) {// 连接状态有变化，就更新界面
			showTitleStatus(mActive);
			xmppStatus = mActive;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases what onCreateView and onResume registered: the tips bar receiver, the status
		// listener, the icon broadcast receiver and the database observer.
		if (w3NetStateTipsBar != null) {
			w3NetStateTipsBar.unregisterReceiver();
		}
		if (statusListener != null) {
			XmppListenerManager.getInstance().removeXmppStatusListener(statusListener);
		}

		if (mRoomIconChangeReceiver != null) {
			mActivity.unregisterReceiver(mRoomIconChangeReceiver);
		}
		if (mObserver != null) {
			IMObserverControll.getInstance().unRegisterObserver(ConversationEntity.class, mObserver);
		}
	}

	/**
	 * Returns true to consume Back only while the popup menu is showing, which closes it; every
	 * other key returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (popupWin != null && popupWin.isShowing()) {
				closePopupWin();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Menu entries start their screen and then close the popup; the scan entry starts its
		// screen by explicit package and class name.
		switch (v.getId()) {
		case R.id.start_chat:
			StartChatActivity.launchSingleAndMulti(mActivity);
			closePopupWin();
			break;
		case R.id.add_contact:
			Intent intent = new Intent(mActivity, ContactAddFriendActivity.class);
			this.startActivity(intent);
			closePopupWin();
			break;
		case R.id.add_pubsub:
			Intent searchIntent = new Intent(mActivity, ContactSearchPubsubActivity.class);
			this.startActivity(searchIntent);
			break;
		case R.id.start_scan:
			Intent captureIntent = new Intent();
			captureIntent.setClassName("huawei.w3.discover",
					"huawei.w3.discover.qrcode.ui.CaptureActivity");
			startActivity(captureIntent);
			closePopupWin();
			break;
		case R.id.deleteimageid:
			myAutoCompleteTextView.setText("");
			break;
		case R.id.w3_right_button:
			// The button toggles the menu, turning one way on open and back on close; selected
			// state is cleared when the popup is dismissed.
			if (popupWin != null && popupWin.isShowing()) {
				mRightButton.startAnimation(mLeftAnimation);
				closePopupWin();
			} else {
				// 开始菜单向右旋转
				mRightButton.startAnimation(mRightAnimation);
				mRightButton.setSelected(true);
				initPopupWin();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The header row is not consumed, so a long press on the search field keeps its normal
		// behaviour.
		if (position == 0) {
			return false;
		}
		// The adapter index is the list position minus the header, so position 3 opens the menu
		// for item 2.
		onCreateDialog(listAdapter.getItem(position - 1));
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0) {
			return;
		}
		ConversationEntity conEntity = listAdapter.getItem(position - 1);

		// Public-account chats with common content open directly; other content types first need
		// the business view resource to open.
		if (ChatEntity.ChatType.PUBSUB.equals(conEntity.conversationType)) {// 回话类型为公共号
			if (ChatEntity.ConversationContentType.COMMON.equals(conEntity.conversationContentType)) {// 如果会话内容类型为普通
				Intent intent = new Intent(mActivity, PublicNoChatListActivity.class);
				intent.putExtra("chatId", conEntity.conversationId);
				intent.putExtra("into_pub_chat_param_tag", "message_pubsub_chat");
				startActivity(intent);
			}else{
				checkBundleInstall(conEntity);
			}

		} else if (ChatEntity.ChatType.PUBSUB_RECOMMEND.equals(conEntity.conversationType)) { // 会话类型为推荐公共号
			Intent intent = new Intent(mActivity, PubsubRecommendActivity.class);
			intent.putExtra("chatId", conEntity.conversationId);
			startActivity(intent);
		} else {
			Intent intent = new Intent(mActivity, ChatMsgActivity.class);
			intent.putExtra("chatId", conEntity.conversationId);
			// Tells the chat screen whether the list was last loaded for a search.
			intent.putExtra("chatFrom", isFromSearch);
			startActivity(intent);
		}
	}

	private void checkBundleInstall(ConversationEntity conEntity) {
		// ret stays null if the URI fails to parse or the open call returns null; both cases are
		// logged and nothing opens.
		OpenResult ret = null;
		try {
			ret = AppManager2.openResource(new URI("view://com.huawei.businessview/businessPubView"));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		if (ret == null) {
			LogTools.e(TAG, "[gotoHandleMessagePage] AppManager2.openResource return null! ");
			return;
		}
		if (!ret.isOpenSuccess) {
			// Only error code -2 leads to a package state check. A missing install or a forced
			// upgrade opens the app details page, and every other state or code is only logged.
			if (ret.errorCode == -2) {
				AppPackageInfo appPushInfo = AppManager2.getAppPackageInfo("com.huawei.businessview");
				AppState appState = AppManager2.getAppState(appPushInfo.getPackageName());
				if (appState == AppState.NOT_INSTALLED || appState == AppState.UPGRADE_FORCE) {
					AppManager2.openResource(AppManager2.getAppDetailsURI(appPushInfo.getAppId()));
				}else{
					LogTools.e(TAG, "[gotoHandleMessagePage] appState = " + appState);
				}
			} else {
				LogTools.e(TAG, "[gotoHandleMessagePage] errorCode = " + ret.errorCode);
			}
		} else {
			// Opening the resource succeeded, so the same public-account screen as for common
			// content is started.
			Intent intent = new Intent(mActivity, PublicNoChatListActivity.class);
			intent.putExtra("chatId", conEntity.conversationId);
			intent.putExtra("into_pub_chat_param_tag", "message_pubsub_chat");
			startActivity(intent);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Trimmed before testing, so text of only spaces reloads the full list; "  ab " searches
		// for "ab".
		searchKey = s.toString().trim();
		if (!TextUtils.isEmpty(searchKey)) {
			// The empty-list hint changes between the no-results text and the first-use text to
			// match the mode.
			cAlterText.setText(mActivity.getResources().getString(R.string.chat_list_empty));
			deleteview.setVisibility(View.VISIBLE);
			mConversationListAsyncTask.execute(SEARCH_LOADER_ID);
		} else {
			cAlterText.setText(mActivity.getResources().getString(R.string.chat_list_frist_empty));
			deleteview.setVisibility(View.GONE);
			mConversationListAsyncTask.execute(ALL_LOADER_ID);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private BroadcastReceiver mRoomIconChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A room icon broadcast only redraws the current rows; no new database query is made.
			if(null!=listAdapter){
				listAdapter.notifyDataSetChanged();
			}
		}
	};
	private AutoCompleteTextView myAutoCompleteTextView;

	IMDbObserver mObserver = new IMDbObserver() {

		@Override
		public void onChanged() {
			// Uses the shared tab object, creating one from TAG if initAutoTab has not run.
			tabObject = getTabObject();
			if (mConversationListAsyncTask == null) {
				mConversationListAsyncTask = new ConversationListAsyncTask();
			}
			// Reloads in the current mode so that an active search stays filtered after a database
			// change.
			mConversationListAsyncTask.execute(TextUtils.isEmpty(searchKey)?ALL_LOADER_ID:SEARCH_LOADER_ID);
			if (tabObject != null) {
				// The badge count is pushed to the tab bar on every change, including zero, so the
				// badge also clears.
				int count = ConversationHandler.getInstance().getRedPoint();
				tabObject.setCount(count);
				if (count > 0) {
					tabObject.setVisiable(true);
				} else {
					tabObject.setVisiable(false);
				}
				AutoTabUtils.sendRedPointHit(mActivity, tabObject);
			}
		}

	};

	private void startRegisterRoomIconChangeReceiver() {
		// Registered with the activity; onDestroy unregisters it from the same activity.
		IntentFilter filter = new IntentFilter("W3_ROOM_ICON_CHANG_BROADCASE");
		mActivity.registerReceiver(mRoomIconChangeReceiver, filter);
	}

	public void initAutoTab(int index) {
		tabObject = new AutoTabInfo(index);
		Context context=W3mApp.getInstance();
		tabObject.setNormalDrawable(context.getResources().getDrawable(R.drawable.tab_chat_narmal));
		tabObject.setSelectedDrawable(context.getResources().getDrawable(R.drawable.tab_chat_selected));
		// The red point count is read on a low-priority thread. Unlike the observer, it sends the
		// tab hint only when the count is above zero.
		new Thread() {
			@Override
			public void run() {
				Thread.currentThread().setPriority(3);
				tabObject.setClassName(TAG);
				int count = ConversationHandler.getInstance().getRedPoint();
				tabObject.setCount(count);
				if (count > 0) {
					tabObject.setVisiable(true);
					AutoTabUtils.sendRedPointHit(mActivity, tabObject);
				} else {
					tabObject.setVisiable(false);
				}
			};
		}.start();
		// Runs right after starting the count thread, without waiting for it.
		GlobalInitializer.getInstance().onMainLoading();
	}

	public AutoTabInfo getTabObject() {
		if (tabObject == null) {
			tabObject = new AutoTabInfo(TAG);
		}
		return tabObject;
	}
	/**
	 * 设置activity
	 * 
	 * @param activity
	 */
	public void setBundleActivity(Activity activity) {
		mActivity = activity;
	}

	@Override
	public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
		// Inflates with the activity given through setBundleActivity or onAttach when one is set,
		// and otherwise uses the fragment default.
		return mActivity != null ? LayoutInflater.from(mActivity) : super.getLayoutInflater(savedInstanceState);
	}

	private class ConversationListAsyncTask extends DBAsyncTask<Integer, Void , List<ConversationEntity>>{

		@Override
		protected List<ConversationEntity> doInBackground(Integer params) {
			// Starting with an empty list means a DbException or a null cursor yields an empty
			// result, not null.
			ArrayList<ConversationEntity> searchResults = new ArrayList<ConversationEntity>();
			Cursor cursor=null;
			
			switch (params) {
			
			case SEARCH_LOADER_ID:
				// This flag is the only thing the loader id changes.
				isFromSearch = true;
				break;
			default:
				isFromSearch = false;
				break;
			}
			
			try {
				// The same query serves both modes; an empty searchKey is expected to return the
				// full list.
				cursor = ConversationDbHelper.getInstance().getConversationListBySearch(searchKey);
				if(cursor!=null){
					searchResults = cursorToConversation(cursor);
				}
			} catch (DbException e) {
				DbExceptionHandler.Handle(TAG, e);
			
			}finally{
				// Closed in finally so the cursor is released even when reading it throws.
				if(cursor!=null){
					cursor.close();
				}
			}
			
			return searchResults;
			
		}

		@Override
		protected void onPostExecute(List<ConversationEntity> result) {
			Message mess = handler.obtainMessage();
			// A null or empty result shows the empty view; the adapter keeps its old rows when the
			// result is null.
			if (result != null && result.size() > 0) {// 如果查询结果不为0
				mess.what = SEARCH_LOADER_HAVE;
				if (emptyView != null) {
					emptyView.setVisibility(View.GONE);
				}
			} else {
				mess.what = SEARCH_LOADER_EMPTY;
				if (emptyView != null) {
					emptyView.setVisibility(View.VISIBLE);
				}
			}
			
			if (listAdapter != null && result != null) {
				listAdapter.setDatas(result);
			}
		}
		
	}

}
