/*
 * Shows the group chat rooms stored in the local room database and lets the user open one or, when
 * a message id was passed in, forward that message to it. onCreate reads the intent, builds the
 * title bar and list, registers a room-table observer and starts RoomListAsyncTask, which queries
 * on a background thread and hands decorated entities to RoomListAdapter. Each observer callback
 * reruns the same query, while the icon-change broadcast and onResume only redraw the rows already
 * loaded. onDestroy undoes both registrations made in onCreate.
 */
package com.huawei.it.w3m.im.contact.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.chat.ui.ChatMsgActivity;
import com.huawei.it.w3m.im.chat.ui.StartChatActivity;
import com.huawei.it.w3m.im.commom.db.core.IMDbObserver;
import com.huawei.it.w3m.im.commom.db.core.IMObserverControll;
import com.huawei.it.w3m.im.commom.task.DBAsyncTask;
import com.huawei.it.w3m.im.contact.adapter.RoomListAdapter;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 好友群聊界面
 */
public class ContactGroupActivity extends MPFragmentActivity {

    private ListView groupListView;
    private RoomListAdapter roomListAdapter;
    private ConversationDbHelper chatsDataHelper;
    private Context mContext;
    /**
     * Message id from the intent; when non-empty the screen is in forward mode: the right title
     * button shows and taps go to TransmitActivity.
     */
    private String msgId;
    /**
     * Chooses the title text and is passed on to ChatMsgActivity.
     */
    private boolean fromSelectRoom;

    /**
     * Request code for RoomListAsyncTask; any other value makes doInBackground return null.
     */
    private final int QUERY_ROOM_LIST = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_group_activity);
        // Registered before anything else and unregistered in onDestroy.
        startRegisterRoomIconChangeReceiver();

        // Must run before setupViews, because initTitleBar reads msgId and fromSelectRoom and the
        // adapter is built with mContext.
        initData();
        setupViews();
        setListeners();
        // From here on every change to RoomEntity data reruns the full room query through
        // mObserver.
        IMObserverControll.getInstance().registerObserver(RoomEntity.class, mObserver);
        new RoomListAsyncTask().execute(QUERY_ROOM_LIST);
    }

    private void startRegisterRoomIconChangeReceiver() {
        // 注册receiver
        IntentFilter filter = new IntentFilter("W3_ROOM_ICON_CHANG_BROADCASE");
        registerReceiver(mRoomIconChangeReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only redraws the current rows; no new query is made.
        if (roomListAdapter != null) {
            roomListAdapter.notifyDataSetChanged();
        }
    }

    private void initTitleBar() {
        RelativeLayout mTitleBar = (RelativeLayout)findViewById(R.id.titleBar);
        MPImageButton mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        MPImageButton mRightButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_right_button);
        // The right button is made visible only in forward mode; otherwise it keeps its layout
        // visibility.
        if (!TextUtils.isEmpty(msgId)) {
            mRightButton.setVisibility(View.VISIBLE);
            mRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(ContactGroupActivity.this, StartChatActivity.class);
                    startActivity(in);
                }
            });
        }
        TextView mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
        if (fromSelectRoom) {
            mTitleText.setText(getString(R.string.select_room_chat));
        } else {
            mTitleText.setText(getString(R.string.contact_group));
        }
    }

    private void setListeners() {
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // ListView positions count header views, so they are subtracted; with one header,
                // tapping position 1 yields adapter item 0.
                RoomEntity chatGroupVO = roomListAdapter.getItem(pos - groupListView.getHeaderViewsCount());
                if (TextUtils.isEmpty(msgId)) {
                    goChatGroupActivity(chatGroupVO);
                } else {
                    goSendToActivity(chatGroupVO);
                }

            }
        });
    }

    private void goChatGroupActivity(RoomEntity room) {
        // The chat id is looked up from the room id as a MULTI chat, so the chat screen opens the
        // group conversation.
        String chatId = chatsDataHelper.getChatId(room.roomId, ChatEntity.ChatType.MULTI);
        Intent intent = new Intent(mContext, ChatMsgActivity.class);
        intent.putExtra("chatId", chatId);
        intent.putExtra("fromSelectRoom", fromSelectRoom);
        startActivity(intent);
    }

    private void goSendToActivity(RoomEntity chatGroupVO) {
        // Passes msgId, the room name and the room's MULTI chat id to TransmitActivity.
        ConversationDbHelper chatsHelper = ConversationDbHelper.getInstance();
        String chatId = chatsHelper.getChatId(chatGroupVO.roomId, ChatEntity.ChatType.MULTI);
        String nickName = chatGroupVO.roomName;

        Intent intent = new Intent(ContactGroupActivity.this, TransmitActivity.class);
        intent.putExtra("msgId", msgId);
        intent.putExtra("nickName", nickName);
        intent.putExtra("chatId", chatId);
        startActivity(intent);
    }

    private void initData() {
        mContext = this;
        chatsDataHelper = ConversationDbHelper.getInstance();

        handleIntent();
    }

    private void handleIntent() {
        // Null when the extra is absent; TextUtils.isEmpty treats null and "" the same.
        msgId = getIntent().getStringExtra("msgId");
        fromSelectRoom = getIntent().getBooleanExtra("fromSelectRoom", false);
    }

    private void setupViews() {
        initTitleBar();
        groupListView = (ListView)findViewById(R.id.w3s_group_listView);
        roomListAdapter = new RoomListAdapter(mContext);
        groupListView.setAdapter(roomListAdapter);
    }

    // 查询群列表的异步任务
    private class RoomListAsyncTask extends DBAsyncTask<Integer, Void, List<RoomEntity>> {

        @Override
        protected List<RoomEntity> doInBackground(Integer params) {
            // Stays null for any request code other than QUERY_ROOM_LIST.
            List<RoomEntity> data = null;
            RoomDbHelper dbHelper = RoomDbHelper.getInstance();
            switch (params) {
                case QUERY_ROOM_LIST:
                    // Keeps rooms whose is_dismiss, is_kiched and is_quit are all 0 and whose
                    // language_type equals the current language; the four arguments bind in this
                    // order.
                    String selection = "is_dismiss = ? and is_kiched = ? and is_quit = ? and language_type = ?";
                    // Newest rooms by creation time come first.
                    String sortOrder = "order by room_create_time desc";
                    data = dbHelper.findAll(selection, sortOrder, new String[] {
                            "0", "0", "0", Commons.getLanguage()
                    });
                    break;
                default:
                    break;
            }
            return data;
        }

        @Override
        protected void onPostExecute(List<RoomEntity> result) {
            // Set here, so the empty placeholder appears only after a query has finished, not
            // while loading.
            groupListView.setEmptyView(findViewById(R.id.w3_emptyview));
            // A null result leaves whatever list is already shown.
            if (result == null || roomListAdapter == null) {
                return;
            }

            List<RoomEntity> chatGroupVOs = new ArrayList<RoomEntity>();
            if (result.size() > 0) {
                boolean isDefaultName;
                for (RoomEntity roomEntity : result) {
                    // Flag and count text are computed once here for the adapter; a roomCount of 5
                    // becomes "( 5 )".
                    isDefaultName = XmppUtil.isDefaultRoomName(roomEntity.roomId, roomEntity.roomName);
                    roomEntity.isDefaultRoomName = isDefaultName;
                    roomEntity.roomCountText = "( " + roomEntity.roomCount + " )";
                    chatGroupVOs.add(roomEntity);
                }
            }

            // An empty list lets the ListView show the empty view set above.
            roomListAdapter.setChatGroupVOs(chatGroupVOs);
        }
    }

    IMDbObserver mObserver = new IMDbObserver() {
        @Override
        public void onChanged() {
            // Each change starts a new task, so several queries may run one after another.
            new RoomListAsyncTask().execute(QUERY_ROOM_LIST);
        }
    };

    @Override
    protected void onDestroy() {
        // Both registrations are undone so no callback reaches the destroyed activity.
        super.onDestroy();
        if (mObserver != null) {
            IMObserverControll.getInstance().unRegisterObserver(RoomEntity.class, mObserver);
        }

        if (mRoomIconChangeReceiver != null) {
            unregisterReceiver(mRoomIconChangeReceiver);
        }
    }

    // 收到群头像变更广播时刷新群列表
    private BroadcastReceiver mRoomIconChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // An icon change does not alter the room list, so rows are only redrawn.
            if (roomListAdapter != null) {
                roomListAdapter.notifyDataSetChanged();
            }
        }
    };
}
