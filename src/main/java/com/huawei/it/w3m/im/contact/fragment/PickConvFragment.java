/*
 * Lets the user pick a recent conversation to forward shared content to, or switch to choosing a
 * contact through the "new chat" entry. onCreateView builds the title bar and list, then starts
 * ConversationListAsyncTask. That task reads conversations from the local database, fixes up their
 * display names, drops rooms the user left or that were dismissed, and hands the result to the
 * adapter. A tapped row is passed to the host activity's shareByConversation. The host must be a
 * TransmitActivity, since both click handlers cast getActivity() to it.
 */
package com.huawei.it.w3m.im.contact.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.commom.task.DBAsyncTask;
import com.huawei.it.w3m.im.contact.adapter.SendToAdapter;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.ui.TransmitActivity;
import com.huawei.it.w3m.im.contact.widget.EntryView;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.ArrayList;
import java.util.List;

/**
 * 转选对话fragment,列出所有对话供用户选择
 */
public class PickConvFragment extends Fragment implements OnItemClickListener {

    /**
     * Shared by three places: setupView creates it, the task's onPostExecute fills it, and
     * onItemClick reads it. setupView must therefore run before the task starts.
     */
    private SendToAdapter sendToAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_tramsmit_conv_fragment, container, false);
        initTitleBar(view);
        setupView(view);
        // The argument 0 is not read by doInBackground. The list stays empty until the task
        // returns its result.
        new ConversationListAsyncTask().execute(0);
        return view;
    }

    private void initTitleBar(View view) {
        RelativeLayout mTitleBar = (RelativeLayout) view.findViewById(R.id.titleBar);
        MPImageButton mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
        TextView mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
        mTitleText.setText(getString(R.string.w3s_item_shared));
    }

    private void setupView(View root) {
        EntryView newContactView = (EntryView) root.findViewById(R.id.w3s_new_chat);
        ListView lastChatListView = (ListView) root.findViewById(R.id.w3s_listview);
        lastChatListView.setOnItemClickListener(this);
        sendToAdapter = new SendToAdapter();
        lastChatListView.setAdapter(sendToAdapter);
        newContactView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    ((TransmitActivity) activity).showContactFragment();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView lv = (ListView) parent;
            // ListView positions count header views, so the header count is subtracted to get the
            // adapter index. For example, with one header, position 1 becomes item 0. The range
            // check ignores taps on headers or footers.
            int mPostion = position - lv.getHeaderViewsCount();
            if (mPostion > -1 && mPostion < sendToAdapter.getCount()) {
                ConversationEntity entity = sendToAdapter.getItem(mPostion);
                ((TransmitActivity) getActivity()).shareByConversation(entity);
            }
        }
    }

    /**
     * 获取对话列表
     *
     */
    private class ConversationListAsyncTask extends DBAsyncTask<Integer, Void, List<ConversationEntity>> {

        /**
         * Resolved when the task object is built inside onCreateView, while the fragment is
         * attached and getResources() is usable.
         */
        private final String unrenamedRoomName = getResources().getString(R.string.chat_multi_unrename);

        @Override
        protected List<ConversationEntity> doInBackground(Integer params) {
            ConversationDbHelper dbHelper = ConversationDbHelper.getInstance();
            // Bound in order to the two publish/subscribe types below, so those conversations are
            // never queried.
            String where = "conversation_type <> ? and conversation_type <> ?";
            // Pinned conversations come first, then the newest, capped at 50 rows.
            String extra = "order by is_top desc,conversation_time desc limit 50";
            List<ConversationEntity> chats = dbHelper.findAll(where, extra, new String[] {ChatEntity.ChatType.PUBSUB,
                    ChatEntity.ChatType.PUBSUB_RECOMMEND });
            // Stays null when the query returns null or nothing. onPostExecute treats null and an
            // empty list the same way.
            List<ConversationEntity> tempChats = null;
            if (chats != null && !chats.isEmpty()) {
                tempChats = new ArrayList<ConversationEntity>();
                for (ConversationEntity entity : chats) {
                    // Only SINGLE and MULTI conversations are copied into tempChats; any other
                    // type is silently dropped.
                    if (ChatEntity.ChatType.SINGLE.equals(entity.conversationType)) {
                        // When the contact exists, its nickname replaces the stored conversation
                        // name; otherwise the stored name is kept.
                        ContactEntity contact = ContactDBHelper.getInstance().findByAccount(entity.conversationId);
                        if (contact != null) {
                            entity.conversationName = contact.nickName;
                        }
                        tempChats.add(entity);

                    } else if (ChatEntity.ChatType.MULTI.equals(entity.conversationType)) {
                        RoomEntity room = RoomDbHelper.getInstance().queryRoomInfoByRoomId(entity.conversationId);
                        if (room != null) {
                            entity.conversationName = room.roomName;
                        }
                        // Checked after the room name is copied in, so a room still carrying its
                        // default name is shown with the placeholder text instead.
                        if (XmppUtil.isDefaultRoomName(entity.conversationId, entity.conversationName)) {
                            entity.conversationName = unrenamedRoomName;
                        }
                        // A conversation with no local room record is still listed; only known
                        // kicked or dismissed rooms are skipped.
                        if (room != null) {
                            if (room.isKiched || room.isDismiss) {
                                // 如果被踢出群或者被解散，则不显示
                                continue;
                            }
                        }
                        tempChats.add(entity);
                    }
                }
            }
            return tempChats;
        }

        @Override
        protected void onPostExecute(List<ConversationEntity> result) {
            // 查询数据库之后刷新list显示
            if (result == null || result.size() == 0) {
                // An empty result is passed on as null.
                sendToAdapter.setDatas(null);
            } else {
                sendToAdapter.setDatas(result);
            }
        }

    }

}
