/*
 * Shows a group chat's detail screen: the member grid, the room name, a pin-to-top switch, and
 * entries for message search, chat pictures, rename, exit and disband. The chat id and a
 * serialized room entity arrive as arguments. A background thread re-reads the room from the
 * database and posts to mHandler, which redraws through fillDisplayData on the handler's thread.
 * Room-table changes reach mObserver, whose updateRoomVo re-reads the room, asks the server for
 * members when only one is recorded, and posts the same redraw. Exit and disband detach the
 * observer while their task runs and reattach it on failure.
 */
package com.huawei.it.w3m.im.chat.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.adapter.MemberAdapter;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.entity.Member;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.chat.handler.ConversationHandler;
import com.huawei.it.w3m.im.chat.task.DisbandTask;
import com.huawei.it.w3m.im.chat.task.ExitTask;
import com.huawei.it.w3m.im.chat.task.RequestRoomMemberRequest;
import com.huawei.it.w3m.im.chat.ui.ChatDetailInfoActivity;
import com.huawei.it.w3m.im.chat.ui.MultiImageChooserActivity;
import com.huawei.it.w3m.im.chat.ui.RenameActivity;
import com.huawei.it.w3m.im.chat.ui.SearchMsgsActivity;
import com.huawei.it.w3m.im.chat.ui.StartChatActivity;
import com.huawei.it.w3m.im.commom.IW3SRequestCallBack;
import com.huawei.it.w3m.im.commom.db.core.IMDbObserver;
import com.huawei.it.w3m.im.commom.db.core.IMObserverControll;
import com.huawei.it.w3m.im.commom.util.RLUtility;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.ui.VcardActivity;
import com.huawei.it.w3m.im.contact.widget.EntryView;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for view clicks and for grid item clicks and long presses, so
 * every click path goes through onClick, onItemClick or onItemLongClick.
 */
public class ChatMultiDetailInfoFragment extends Fragment implements
		View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private GridView gvMember;// 群成员空间
	private EntryView roomName;// 群聊名称空间

	/**
	 * Created in setupViews only when the conversation exists; fillGridView and the item handlers
	 * use it without a null check.
	 */
	private MemberAdapter mAdapter;// Data Adapter
	private Drawable icSwitchBtnOn;
	private Drawable icSwitchBtnOff;

	private ImageView ivSetTop;// 置顶

	/**
	 * Mirrors the conversation's pin flag; handleButtonClick flips it before the database call and
	 * flips it back if the call fails.
	 */
	private boolean isTop;// 是否置顶标志变量

	private String mChatId;// 详情 群的 id
	private ConversationEntity mChat;// Chat 对应 的系下信息

	private ExitTask exitTask;
	private DisbandTask disbandTask;

	/**
	 * Replaced each time fillGridView parses the room's owner JSON; isOwer reads it, so before the
	 * first fill nobody counts as owner.
	 */
	private ArrayList<ContactEntity> owners = new ArrayList<ContactEntity>();// 群拥有者
	private RoomEntity mChatGroupInfo;// 群聊信息。
	private View downline;
	private Button dismissView;
	private View exitView;

	/**
	 * DB 更新时的 Handler
	 * <p>
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (isVisible()) {
				fillDisplayData();
			}
			return false;
		}
	});

	/**
	 * 其他对象 更新了 群聊信息。群员列表的时候 。执行 相关DB操作
	 * <p>
	 */
	IMDbObserver mObserver = new IMDbObserver() {

		@Override
		public void onChanged() {
			if (mChatGroupInfo != null) {
				updateRoomVo();
			}

		}

	};

	/**
	 * Stores the values under "chatId" and "vo", the keys initDate reads back; the room entity
	 * travels as a Serializable.
	 */
	public static ChatMultiDetailInfoFragment newInstance(String chatId,
			RoomEntity chatGroupVO) {
		ChatMultiDetailInfoFragment frag = new ChatMultiDetailInfoFragment();
		Bundle args = new Bundle();
		args.putString("chatId", chatId);
		args.putSerializable("vo", chatGroupVO);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.chat_multi_detailinfo_fm, container,
				false);
	}

	/**
	 * initDate must run first because setupViews needs mChat to create the adapter;
	 * fillDisplayData then draws the argument's room while the background reload may still be
	 * running.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initDate();
		setupViews();
		fillDisplayData();
	}

	private void initDate() {
		IMObserverControll.getInstance().registerObserver(RoomEntity.class, mObserver);
		mChatId = this.getArguments().getString("chatId");
		mChat = ConversationDbHelper.getInstance()
				.queryConversationInfoByConversationId(mChatId);
		mChatGroupInfo = (RoomEntity) this.getArguments().getSerializable("vo");

		// Until the thread's message arrives, the screen shows the room passed in the arguments.
		loadMsgFromLocal();

	}

	@Override
	public void onStart() {
		super.onStart();
		// Re-registers on every start, since exit and disband detach the observer while they run.
		registerObserver();
	}

	private void registerObserver() {
		IMObserverControll.getInstance().registerObserver(RoomEntity.class,
				mObserver);
	}

	private void unRegisterObserver() {
		if (mObserver != null) {
			IMObserverControll.getInstance().unRegisterObserver(
					RoomEntity.class, mObserver);
		}
	}

	/**
	 * Replaces mChatGroupInfo with the database copy on a worker thread and then posts a redraw;
	 * if the query returns null, the redraw shows the load-failure toast. With no conversation,
	 * nothing is reloaded or posted.
	 */
	private void loadMsgFromLocal() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (mChat != null) {

					mChatGroupInfo = RoomDbHelper.getInstance()
							.queryRoomInfoByRoomId(mChat.conversationId);
					mHandler.sendEmptyMessage(0);
				}

			}
		}).start();
	}

	private void setupViews() {
		View rootView = this.getView();
		icSwitchBtnOn = getResources().getDrawable(R.drawable.switchbtn_on);
		icSwitchBtnOff = getResources().getDrawable(R.drawable.switchbtn_off);

		gvMember = (GridView) rootView.findViewById(R.id.gv_member);

		if (mChat != null) {
			mAdapter = new MemberAdapter(getActivity(), mChat.conversationId,
					null);
			gvMember.setAdapter(mAdapter);
			gvMember.setOnItemClickListener(this);
			gvMember.setOnItemLongClickListener(this);
		}

		EntryView evSetTop = (EntryView) rootView
				.findViewById(R.id.ev_settings_top);

		roomName = (EntryView) rootView.findViewById(R.id.ev_multi_name);

		EntryView evFindMsg = (EntryView) rootView
				.findViewById(R.id.ev_find_msg);
		EntryView evCleanMsg = (EntryView) rootView
				.findViewById(R.id.ev_clean_msg);
		// The clean-messages entry is hidden, and its case in onClick does nothing.
		evCleanMsg.setVisibility(View.GONE);

		downline = rootView.findViewById(R.id.downlineid);
		dismissView = (Button) rootView.findViewById(R.id.ev_multi_dismiss);
		dismissView.setOnClickListener(this);
		exitView = rootView.findViewById(R.id.btn_exit);
		exitView.setOnClickListener(this);

		// The switch is the pin entry's trailing image; it has no case in onClick, so its clicks
		// reach handleButtonClick through the default branch.
		ivSetTop = evSetTop.getEntryNextView();
		ivSetTop.setOnClickListener(this);

		evFindMsg.setOnClickListener(this);
		evCleanMsg.setOnClickListener(this);
		roomName.setOnClickListener(this);

		rootView.findViewById(R.id.multi_picture).setOnClickListener(this);
	}

	/**
	 * 展示页面数据
	 * <p>
	 */
	private void fillDisplayData() {
		// With no room data, only the failure toast is shown and the views keep their current
		// state.
		if (null == mChatGroupInfo) {
			showNoticeToast(R.string.error_getgroupinfo_fail);
		} else {
			// 根据群聊ID 获取置顶标志
			ConversationEntity conversation = ConversationDbHelper.getInstance()
					.queryConversationInfoByConversationId(mChatId);
			// If the conversation is missing from the database, neither the name, the title nor
			// the grid is drawn.
			if (null != conversation) {
				isTop = (conversation.isTop);// 是否置顶
				setSwitchBtnBg(ivSetTop, isTop);
				// Both default temporary-group names, English and Chinese, show the localized
				// unrenamed text instead; reName applies the same rule.
				if ("Temporary Group".equals(mChatGroupInfo.roomName)
						|| "临时群".equals(mChatGroupInfo.roomName)) {
					roomName.setValueText(W3mApp.getInstance().getResources()
							.getString(R.string.chat_multi_unrename));
				} else {
					roomName.setValueText(mChatGroupInfo.roomName);
				}

				// 群聊 中包括了 群拥有着 。
				int userCount = mChatGroupInfo.roomCount;
				// The cast requires the host to be ChatDetailInfoActivity; any other host throws
				// ClassCastException. Example: roomCount 5 gives the title text followed by "(5)".
				ChatDetailInfoActivity activity = (ChatDetailInfoActivity) getActivity();
				activity.setTitle(getString(R.string.chat_multi_title) + "("
						+ userCount + ")");

				// With a count of zero, the grid is not refilled and keeps whatever it showed
				// before.
				if (mChatGroupInfo.roomCount > 0) // 如果群 大于 0
				{
					// 填充 群成员列表。
					fillGridView();
				}

			}

		}

	}

	/**
	 * 填充群成员列表
	 * <p>
	 */
	private void fillGridView() {
		// Builds the tiles in order: owners, then members, then a PLUS tile, then a DEDUCT tile
		// for owners. Example: the current user owns the room and there are two members, giving
		// owner, m1, m2, PLUS, DEDUCT; a non-owner sees the same list without DEDUCT.
		ArrayList<Member> membersList = new ArrayList<Member>();
		if (!TextUtils.isEmpty(mChatGroupInfo.roomOwners)) {
			// owners is replaced only when the owner JSON is non-empty, so an empty value leaves
			// the previous list in place for isOwer.
			owners = (ArrayList<ContactEntity>) JsonUtils.parseJson2List(
					mChatGroupInfo.roomOwners, ContactEntity.class);
			owners.trimToSize();
			for (ContactEntity owner : owners) {
				membersList.add(new Member(owner, Member.Type.USER));
			}
		}
		// Only an owner sees the disband button and its divider line.
		if (isOwer()) {
			dismissView.setVisibility(View.VISIBLE);
			downline.setVisibility(View.VISIBLE);
		} else {
			dismissView.setVisibility(View.GONE);
			downline.setVisibility(View.GONE);
		}

		ArrayList<ContactEntity> users = new ArrayList<ContactEntity>();
		if (!TextUtils.isEmpty(mChatGroupInfo.roomMenbers)) {
			users = (ArrayList<ContactEntity>) JsonUtils.parseJson2List(
					mChatGroupInfo.roomMenbers, ContactEntity.class);
			users.trimToSize();
		}
		// With no members, the exit button is hidden and showControlButton(true) is called, the
		// same call onItemClick uses to leave edit mode.
		if (users.isEmpty()) {
			exitView.setVisibility(View.GONE);
			mAdapter.showControlButton(true);
		} else {
			exitView.setVisibility(View.VISIBLE);
			for (ContactEntity user : users) {
				LogTools.d(JsonUtils.parseObject2Json(user));
				membersList.add(new Member(user, Member.Type.USER));
			}
		}

		// The add tile appears whenever at least one person was parsed.
		if ((owners.size() + users.size()) >= 1) {
			membersList.add(new Member(null, Member.Type.PLUS));
		}

		// An owner alone in the room gets no remove tile; at least two people are needed.
		if (isOwer() && ((owners.size() + users.size()) > 1)) {
			membersList.add(new Member(null, Member.Type.DEDUCT));
		}

		mAdapter.setData(membersList);

	}

	/**
	 * 判断是不是群主
	 * 
	 * @return
	 */
	private boolean isOwer() {
		// Compares each owner's contactsId with the signed-in user name, ignoring case; an owner
		// entry with a null contactsId throws NullPointerException.
		for (ContactEntity xmppUser : owners) {
			if (xmppUser.contactsId
					.equalsIgnoreCase(Commons.getUserName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 开关按钮选中图标更新
	 * <p>
	 * 
	 * @param view 要更新图标的按钮
	 * @param isOn 是否选中？
	 */
	private void setSwitchBtnBg(ImageView view, boolean isOn) {
		view.setBackgroundDrawable(isOn ? icSwitchBtnOn : icSwitchBtnOff);
	}

	/**
	 * 点击事件触发函数
	 * <p>
	 * 
	 * @param v 点击的控件
	 */
	@Override
	public void onClick(View v) {
		// Dispatches on the view id; views without a case, such as the pin switch, go to
		// handleButtonClick.
		int id = v.getId();
		switch (id) {
		case R.id.ev_find_msg:// 查找消息记录
			findHistoryMsg();
			break;
		case R.id.ev_clean_msg:// 清空消息记录
			break;
		case R.id.ev_multi_name:// 群聊改名
			reName();
			break;
		case R.id.multi_picture: // 进入群聊讨论组图片页面
			goToRoomTalkPicture();
			break;
		case R.id.btn_exit:// 退出群聊
			exitRoom();
			break;
		case R.id.ev_multi_dismiss:
			dismissRoom();
			break;
		default:
			handleButtonClick(v);
			break;
		}
	}

	private void handleButtonClick(View v) {
		// Flips the flag, loads the conversation or creates one through ConversationHandler, and
		// asks it to store the new state. Example: isTop false becomes true; if setConversationTop
		// returns false, the "pin list full" toast shows and isTop returns to false. Unpinning
		// failures restore the flag without a toast.
		if (v == ivSetTop) {
			isTop = !isTop;// 取反操作
			ConversationEntity conversationEntity = ConversationDbHelper
					.getInstance().queryConversationInfoByConversationId(
							mChatId);
			if (conversationEntity == null) {
				conversationEntity = ConversationHandler.getInstance().getChat(
						mChatId, ChatEntity.ChatType.MULTI);
			}
			if (ConversationHandler.getInstance().setConversationTop(
					conversationEntity, isTop)) {
				// Even after a successful save, the switch image is updated only when mChat
				// exists.
				if (mChat != null) {
					mChat.isTop = (isTop);
					setSwitchBtnBg(ivSetTop, isTop);
				}
			} else {
				if (isTop) {
					showNoticeToast(R.string.set_top_full_prompt);
				}
				isTop = !isTop;

			}

		}
	}

	/**
	 * 退出群聊
	 * <p>
	 * 如果是群拥有着 则退出并 解散 不是群拥有这只退出。
	 */
	private synchronized void exitRoom() {
		// Needs a network connection. The observer is detached first so room changes made during
		// the exit do not reload and redraw this screen. Owners hand off to
		// StartChatActivity.owerExitRoom and the observer is not reattached here; other users run
		// ExitTask, whose failure reattaches it.
		if (isConnectAvailable()) {
			unRegisterObserver(); // 注销 监听对象。
			if (isOwer()) {
				StartChatActivity.owerExitRoom(
						getActivity(), mChatId, mChatGroupInfo.roomId);
			} else { // 不是群拥有者 则直接退出。
				exitTask = new ExitTask(getActivity(), mChatGroupInfo.roomId,
						new IW3SRequestCallBack() {

							@Override
							public void onSuccess(Object object) {
								doAfterDismissOrExitRoom();
							}

							@Override
							public void onFailed(Object object) {
								registerObserver();
								showNoticeToast(R.string.error_exit_group_fail);
							}
						});
				exitTask.execute();
			}

		}
	}

	/**
	 * 退出或解散群聊 之后的 操作。
	 * <p>
	 */
	private void doAfterDismissOrExitRoom() {
		// When the fragment is detached, getActivity returns null and nothing happens; otherwise a
		// local broadcast with the close-chat action goes out before the host activity finishes.
		Activity activity = getActivity();
		if (null != activity) {
			LocalBroadcastManager.getInstance(activity).sendBroadcast(
					new Intent("com.huawei.close.chat"));
			if (!activity.isFinishing()) {
				activity.finish();
			}

		}

	}

	/**
	 * 解散群聊
	 * <p>
	 */
	private synchronized void dismissRoom() {
		// Follows the same pattern as the non-owner exit path, passing the room id and the chat id
		// to DisbandTask.
		if (isConnectAvailable()) {
			unRegisterObserver(); // 注销监听
			disbandTask = new DisbandTask(getActivity(),
					mChatGroupInfo.roomId, mChatId, new IW3SRequestCallBack() {

						@Override
						public void onSuccess(Object object) {
							doAfterDismissOrExitRoom();
						}

						@Override
						public void onFailed(Object object) {
							registerObserver();
							showNoticeToast(R.string.error_disband_group_fail);
						}
					});
			disbandTask.execute();

		}
	}

	/**
	 * 为群起名字
	 * <p>
	 */
	private void reName() {
		// Needs both network and a conversation; the rename screen gets the conversation id as
		// "jid" and the displayed name, with default names swapped as in fillDisplayData.
		if (isConnectAvailable()) {

			Intent reNameIntent = new Intent(getActivity(),
					RenameActivity.class);
			if (mChat != null) {
				reNameIntent.putExtra("jid", mChat.conversationId);
				if ("Temporary Group".equals(mChatGroupInfo.roomName)
						|| "临时群".equals(mChatGroupInfo.roomName)) {
					reNameIntent.putExtra(
							"name",
							W3mApp.getInstance().getResources()
									.getString(R.string.chat_multi_unrename));
				} else {
					reNameIntent.putExtra("name", mChatGroupInfo.roomName);
				}
				getActivity().startActivity(reNameIntent);
			}

		}

	}

	/**
	 * 显示无网络情况下的 提示
	 * <p>
	 * 
	 * @return
	 */
	private boolean isConnectAvailable() {
		// Shows the no-network toast itself, so callers only need to check the result and return.
		boolean available = RLUtility
				.isConnectivityAvailable(getActivity());
		if (!available) {
			showNoticeToast(R.string.error_network_disconnected);
		}
		return available;
	}

	/**
	 * 查找历史消息
	 */
	private void findHistoryMsg() {
		// Unlike rename and exit, message search opens without a network check.
		Intent findHistoryIntent = new Intent(getActivity(),
				SearchMsgsActivity.class);
		findHistoryIntent.putExtra("chatId", mChatId);
		getActivity().startActivity(findHistoryIntent);
	}

	/**
	 * 进入聊天图片页面
	 * <p>
	 * 
	 */
	private void goToRoomTalkPicture() {
		// 进入群聊讨论组图片页面
		Intent intent = new Intent(getActivity(),
				MultiImageChooserActivity.class);
		intent.putExtra("multiimage", "History");
		intent.putExtra("chatId", mChatId);
		getActivity().startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Acts on the tapped tile's type. When getFlag is true, a user tile deletes that member by
		// contactsId and every other tile leaves edit mode. Otherwise a user tile opens the
		// contact card, PLUS starts adding members and DEDUCT enters edit mode.
		MemberAdapter adapter = (MemberAdapter) parent.getAdapter();
		Member member = adapter.getItem(position);
		switch (member.getType()) {
		case USER:
			if (mAdapter.getFlag()) {
				mAdapter.deleteMember(member.getUser().contactsId);
			} else {
				Intent siVcard = new Intent(getActivity(), VcardActivity.class);
				siVcard.putExtra("w3account", member.getUser().contactsId);
				getActivity().startActivity(siVcard);
			}
			break;
		case PLUS:
			if (mAdapter.getFlag()) {
				// Exit edit more
				mAdapter.showControlButton(true);
			} else {
				addMember();
			}
			break;
		case DEDUCT:
			if (mAdapter.getFlag()) {
				// Exit edit more
				mAdapter.showControlButton(true);
			} else {
				adapter.showControlButton(false);
			}
			break;
		case NONE:
			if (mAdapter.getFlag()) {
				// Exit edit more
				mAdapter.showControlButton(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 添加并不是 直接向群里加入成员。 而是 打开另一个 activity 来完成
	 * <p>
	 */
	private void addMember() {
		// The member cap is checked against the stored count: 199 still opens the add screen,
		// while 200 or more only shows the "group full" toast.
		if (mChatGroupInfo.roomCount >= 200) {
			Toast.makeText(
					getActivity(),
					getActivity().getResources().getString(
							R.string.chat_multi_member_full),
					Toast.LENGTH_SHORT).show();
		} else {
			StartChatActivity.launchAddMember(getActivity(), mChatId);
		}
	}

	/**
	 * 向用户显示提示信息 ， 提示信息 通过 参数 ResId 来 进行。
	 * <p>
	 * 
	 * @param resid
	 */
	private void showNoticeToast(int resid) {
		// Uses the application context, so the toast still works after the fragment has left its
		// activity.
		Toast toast = Toast.makeText(W3mApp.getInstance(), resid,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	/*
	 * 对于长时间 点击的的 回调
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Only owners enter edit mode by long press; returning true consumes the press for
		// everyone, so no item click follows it.
		if (isOwer()) {
			mAdapter.showControlButton(false);
		}
		return true;
	}

	/**
	 * 更新群聊详细信息，传入的是json字符串，
	 * 
	 * @param json
	 */
	private void doUpdateRoomMember(String json) {

		// Expects a JSON array of members. An empty string or an empty array changes nothing, and
		// malformed JSON is logged and dropped. The stored room is read by roomId, updated in
		// place and written back to the room table.
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONArray jsonArray = new JSONArray(json);
				if (jsonArray.length() != 0) {
					RoomEntity chatGroupVO = RoomDbHelper.getInstance()
							.queryRoomInfoByLanguage(mChatGroupInfo.roomId);
					if (chatGroupVO != null) {
						chatGroupVO = parseAndFillData(jsonArray, chatGroupVO);
						// 更新RoomInfo表
						RoomDbHelper.getInstance().updateRoomInfo(chatGroupVO);
					}
				}
			} catch (JSONException e) {
				LogTools.e(e);
			}
		}

	}

	/**
	 * 更改 VO 属性
	 * <p>
	 * 
	 * @param jsonArray
	 * @param roomInfo
	 * @return
	 * @throws JSONException
	 */
	private RoomEntity parseAndFillData(JSONArray jsonArray,
			RoomEntity roomInfo) throws JSONException {
		// Fills the room passed in and returns it. Each entry's userName is looked up in contacts;
		// unknown accounts get a new entity with that id and a generated icon URL. Entries whose
		// userType is "admin", in any case, become owners. Example: three entries with one admin
		// give one owner, two members and a roomCount of 3.
		RoomEntity chatGroupVO = roomInfo;
		int length = jsonArray.length();
		ArrayList<ContactEntity> memberList = new ArrayList<ContactEntity>();
		ArrayList<ContactEntity> owerList = new ArrayList<ContactEntity>();
		for (int i = 0; i < length; i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			ContactEntity xmppUser = new ContactEntity();
			String account = jsonObject.optString("userName");
			jsonObject.optString("jid");

			ContactEntity vo = ContactDBHelper.getInstance().findByAccount(
					account);
			if (vo == null) {
				xmppUser.contactsId = (account);
				xmppUser.generateIconUrl();
			} else {
				xmppUser = vo;
			}
			String userType = jsonObject.optString("userType");
			if ("admin".equalsIgnoreCase(userType)) {
				owerList.add(xmppUser);
			} else {
				memberList.add(xmppUser);
			}
		}
		// Members are overwritten when any non-admin was found or the stored count is 1; owners
		// are overwritten only when an admin was found. The count is always recomputed from the
		// parsed lists.
		if (memberList.size() != 0 || 1 == chatGroupVO.roomCount) {
			chatGroupVO.roomMenbers = JsonUtils.parseObject2Json(memberList);
		}
		if (owerList.size() != 0) {
			chatGroupVO.roomOwners = JsonUtils.parseObject2Json(owerList);
		}

		chatGroupVO.roomCount = memberList.size() + owerList.size();
		return chatGroupVO;
	}

	/**
	 * 在后台线程更新RoomVo
	 * <p>
	 */
	private void updateRoomVo() {
		// Runs on a new thread and re-reads the room from the database. When the stored count is
		// 1, it makes a synchronous request for the member list and saves it through
		// doUpdateRoomMember.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (mChatGroupInfo != null) {

					if (mChat != null) {
						mChatGroupInfo = RoomDbHelper.getInstance()
								.queryRoomInfoByRoomId(mChat.conversationId);

						// 群成员数为1时向服务器请求群成员，以更新群信息
						if (mChatGroupInfo != null && mChatGroupInfo.roomCount == 1) {
							String requestUrl = RequestRoomMemberRequest
									.getRoomMemberUrl(XmppUtil
											.format2Account(mChat.conversationId));
							RequestRoomMemberRequest requestRoomMemberRequest = new RequestRoomMemberRequest(
									requestUrl, null);
							MPHttpResult httpResult = MPHttpManager
									.syncRequest(requestRoomMemberRequest);
							// A result without a body only logs the error, if there is one; a null
							// result is ignored.
							if (null != httpResult) {
								if (null == httpResult.getResult()) {
									String errorMsg = "";
									if (httpResult.getError() != null) {
										errorMsg = String.valueOf(httpResult.getError());
										LogTools.e(
												"RequestRoomInfoRequest",
												errorMsg);
									}
								} else {
									if (httpResult.getResult() != null) {
										doUpdateRoomMember(httpResult
												.getResult());
									}
								}
							}
						}
						// The redraw is posted whether or not the member request succeeded, so the
						// screen shows whatever the database holds by then.
						mHandler.sendEmptyMessage(0);
					}

				}

			}
		}).start();
	}

	@Override
	public void onDestroy() {
		// 去除 同步任务。
		Commons.cancelAsyncTask(exitTask);
		Commons.cancelAsyncTask(disbandTask);
		// The observer stays set after an exit or disband started, so it is detached here in
		// every case.
		if (mObserver != null) {
			IMObserverControll.getInstance().unRegisterObserver(
					RoomEntity.class, mObserver);
		}
		super.onDestroy();
	}

}
