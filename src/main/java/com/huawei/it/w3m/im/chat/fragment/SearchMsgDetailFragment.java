/*
 * Shows the whole message history of one conversation and scrolls to a message found by search.
 * Arguments "chatId" and "msgId" select the conversation and the target message; initData sets the
 * title by conversation type, registers a message observer for that chat and attaches the adapter,
 * after which an async task loads the messages and positions the list. The observer removes
 * deleted messages from the adapter and reloads on new messages, and it is unregistered in
 * onDestroyView; voice playback stops on pause.
 */
package com.huawei.it.w3m.im.chat.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.chat.adapter.MsgAdapter;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.task.DBAsyncTask;
import com.huawei.it.w3m.im.commom.voice.Common;
import com.huawei.it.w3m.im.commom.voice.VoicePlay;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.observe.MsgObserveControll;
import com.huawei.it.w3m.im.contact.observe.MsgObserver;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Class description: 查看搜索消息
 */
public class SearchMsgDetailFragment extends Fragment {
    /**
     * 聊天ID
     */
    private String mChatId;

    /**
     * Packet id of the message to scroll to; empty or null means no target, so the list starts at
     * position 0.
     */
    private String msgId = "";

    /**
     * title
     */
    private RelativeLayout mTitleBar;

    /**
     * 左边按钮
     */
    private MPImageButton mLeftButton;

    /**
     * title
     */
    private TextView mTitleText;

    /**
     * 消息ListView
     */
    private ListView listView;

    /**
     * 消息适配器
     */
    private MsgAdapter msgAdapter;

    /**
     * 消息List
     */
    private ArrayList<MsgEntity> msgList = new ArrayList<MsgEntity>();

    /**
     * 消息异步任务
     */
    private MsgListAsyncTask mMsgListAsyncTask;

    /**
     * 消息查询任务的参数
     */
    private static final int SEARCH_MSG = 8;

    private String id;

    /**
     * 消息观察者
     */
    private MyMsgObserver observer;

    /**
     * 初始化时消息列表的显示位置（正数）
     */
    private int currMsgPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before initData, which attaches the adapter to listView, and
        // initTitleBar before initData, which writes the title text.
        View view = inflater.inflate(R.layout.search_msg_detail_fm, null);
        initView(view);
        initTitleBar(view);
        initData();
        // do locate msg action first
        mMsgListAsyncTask = new MsgListAsyncTask();
        // The task runs last so the adapter exists when results arrive; the SEARCH_MSG argument is
        // ignored by the query.
        mMsgListAsyncTask.execute(SEARCH_MSG);

        return view;
    }

    /**
     * 初始化标题栏，显示左边按钮，设置title按钮监听
     */
    private void initTitleBar(View view) {
        mTitleBar = (RelativeLayout) view.findViewById(R.id.titleBar);
        mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);

        // title 的点击监听
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (observer != null) {
            // Unregistering here stops the observer from touching the adapter after the view is
            // gone.
            MsgObserveControll.getInstance().unregisterObserver(observer);
        }
    }

    @Override
    public void onPause() {
        // Stops any voice message still playing when the screen leaves the foreground.
        VoicePlay.getInstance(Common.getVoiceType()).stop();
        super.onPause();
    }

    private void initData() {
        // getArguments must be non-null; because these fields are read from arguments here, values
        // stored earlier through setBundle are replaced.
        mChatId = getArguments().getString("chatId");
        msgId = getArguments().getString("msgId");

        ConversationEntity mChat = ConversationDbHelper.getInstance().queryConversationInfoByConversationId(
                mChatId);
        // If the conversation is not found, or its type is neither single nor multi, id stays null
        // and no title is set, but the observer and loading still proceed.
        if (mChat != null) {
            String type = mChat.conversationType;

            if (ChatEntity.ChatType.SINGLE.equals(type)) {
                // Single chats convert the conversation id to an account for the contact lookup;
                // multi chats use it directly as the room id.
                id = XmppUtil.format2Account(mChat.conversationId);
                setSingleChatTitleName();
            }
            else if (ChatEntity.ChatType.MULTI.equals(type)) {
                id = mChat.conversationId;
                setMultiChatTitleName();
            }
        }

        observer = new MyMsgObserver();
        MsgObserveControll.getInstance().registerObserver(mChatId, observer);

        msgAdapter = new MsgAdapter(getActivity());
        listView.setAdapter(msgAdapter);
    }

    /**
     * 标题设置群聊名称
     */
    private void setMultiChatTitleName() {
        RoomEntity chatGroupVO = RoomDbHelper.getInstance().queryRoomInfoByRoomId(id);
        if (chatGroupVO != null) {
            String name = chatGroupVO.roomName;
            if (XmppUtil.isDefaultRoomName(chatGroupVO.roomId, name)) {
                mTitleText.setText(R.string.chat_multi_unrename);
            }
            else {
                mTitleText.setText(name);
            }
        }
        else {
            // An unknown room closes the hosting activity instead of showing a title.
            getActivity().finish();
        }
    }

    /**
     * 标题设置单聊名称
     */
    private void setSingleChatTitleName() {
        ContactEntity contactVO = ContactDBHelper.getInstance().findByAccount(id);
        // Falls back to the account id as the title when no contact is found.
        String title = id;
        if (contactVO != null) {
            title = contactVO.nickName;
        }

        mTitleText.setText(title);
    }

    private void initView(View view) {
        listView = (ListView) view.findViewById(R.id.chat_lv_msg);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 消息异步任务
     */
    private class MsgListAsyncTask extends DBAsyncTask<Integer, Void, List<MsgEntity>> {
        @Override
        protected List<MsgEntity> doInBackground(Integer limit) {
            // Loads every message of the chat by chat id alone; the limit parameter is not passed
            // on.
            return MsgDbHelper.getInstance().queryAllMsgBySendState(mChatId);
        }

        @Override
        protected void onPostExecute(List<MsgEntity> result) {
            if (result != null) {
                // The list is cleared before refilling, so a reload after a new message does not
                // duplicate entries.
                msgList.clear();

                for (int i = 0; i < result.size(); i++) {
                    msgList.add(result.get(i));
                    // 记录搜索到的消息所在位置
                    if (!TextUtils.isEmpty(msgId) && result.get(i).packetId.equals(msgId)) {
                        currMsgPosition = i;
                    }
                }

                if (msgAdapter != null) {
                    msgAdapter.setData(msgList);
                    listView.setSelection(currMsgPosition);
                }
            }
        }
    }

    /**
     * 监听当前聊天的消息删除与接收
     * 
     */
    private class MyMsgObserver extends MsgObserver {

        @Override
        public void onDeletMsg(MsgEntity msg) {
            super.onDeletMsg(msg);
            // Deleted messages are removed from the adapter directly, without a database reload.
            msgAdapter.remove(msg);
        }

        @Override
        public void onReceiveMsg(MsgEntity msg) {
            super.onReceiveMsg(msg);
            mMsgListAsyncTask.execute(SEARCH_MSG);
        }
    }

    /**
     * Stores the ids directly; initData later overwrites them with the values from getArguments.
     */
    public void setBundle(Bundle bundle) {
        if (bundle != null) {
            this.mChatId = bundle.getString("chatId");
            this.msgId = bundle.getString("msgId");
        }
    }
}
