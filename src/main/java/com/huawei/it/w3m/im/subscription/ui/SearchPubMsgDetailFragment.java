/*
 * Shows the successfully sent, not soft-deleted messages of one subscription conversation and
 * scrolls to the message found by a search. onCreateView wires the views and the title bar, then
 * reads the "chatId" and "msgId" arguments in initData and starts PubsubTask. PubsubTask queries
 * the messages in ascending _id order on a background thread, converts them into msgList and
 * selects the searched row. msgList is shared with doDelete, which removes an entry only after the
 * stored message is found and marked deleted. Of the menu actions, only delete and copy do
 * anything.
 */
package com.huawei.it.w3m.im.subscription.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.handler.MsgHandler;
import com.huawei.it.w3m.im.commom.db.MsgDbHelper;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.State;
import com.huawei.it.w3m.im.contact.observe.MsgObservable;
import com.huawei.it.w3m.im.contact.observe.MsgObserveControll;
import com.huawei.it.w3m.im.subscription.adapter.PubsubMessageAdapter;
import com.huawei.it.w3m.im.subscription.common.PubSubUtil;
import com.huawei.it.w3m.im.subscription.connector.IMenuDialogAction;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubMessageEntity;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.ArrayList;
import java.util.List;

public class SearchPubMsgDetailFragment extends Fragment implements IMenuDialogAction {

    private ListView listView;

    private ClipboardManager mClipboardManager;
    private String mChatId;

    private PubsubEntity pubVo;

    private PubsubMessageAdapter msgAdapter;
    private ConversationDbHelper mChatHelper;
    private TextView mTitleText;
    private RelativeLayout mTitleBar;
    /**
     * When null, no row is searched for and the list is scrolled to the top.
     */
    private String msgId = null; //该消息表示搜索的消息的packet的id
    private ArrayList<PubsubMessageEntity> msgList = new ArrayList<PubsubMessageEntity>();//信息列表
    /**
     * Indexes msgList, which matches the query result index because every result row is converted
     * in order.
     */
    private int currMsgPosition = 0; //该值表示搜索的消息在消息列表中的位置,初始化时为0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_msg_detail_fm, container, false);

        initView(rootView);

        mTitleBar = (RelativeLayout) rootView.findViewById(R.id.titleBar);
        mTitleBar.setVisibility(View.VISIBLE);
        // Must run before initData, which writes the account name into the mTitleText assigned
        // here.
        initTitleBar();

        initData();

        //获取消息
        new PubsubTask().execute();
        return rootView;
    }


    private void initTitleBar() {
        MPImageButton mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        MPImageButton rightButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_right_button);
        rightButton.setVisibility(View.GONE);
        mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    private void initData() {
        Bundle bundle = getArguments();
        // The hosting activity sets these arguments when it creates the fragment.
        mChatId = bundle.getString("chatId");
        msgId = bundle.getString("msgId");
        //查询数据库获取订阅号实体
        mChatHelper = ConversationDbHelper.getInstance();
        String titileName = "";
        ConversationEntity mChat = mChatHelper.queryConversationInfoByConversationId(mChatId);
        if (mChat != null) {
            pubVo = PubsubDBHelper.getInstance().findById(
                    mChat.conversationId);
            String type = mChat.conversationType;
            // The title is set only for a PUBSUB conversation whose account is found; otherwise
            // the layout's own title text remains.
            if (ChatEntity.ChatType.PUBSUB.equals(type) && pubVo != null) {
                titileName = pubVo.getPubsubName();
                if (!TextUtils.isEmpty(titileName)) {
                    mTitleText.setText(titileName);
                }
            }
        }
        msgAdapter = new PubsubMessageAdapter((MPFragmentActivity) getActivity());
        // pubVo is still null here when the conversation or its account was not found.
        msgAdapter.setOtherData(pubVo, W3mApp.getInstance().getCurrentUser().iconUrl);
        msgAdapter.setMenuDialogAction(this);
        //为listview设置adapter
        listView.setAdapter(msgAdapter);
    }

    private void initView(View rootView) {
        mClipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        listView = (ListView) rootView.findViewById(R.id.chat_lv_msg);
        listView.setEmptyView(rootView.findViewById(R.id.w3_emptyview));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mChatHelper = null;
    }

    /**
     * Only replaces the two ids and starts no reload; a later initData reads the arguments again
     * and overwrites them.
     */
    public void setBundle(Bundle b) {
        Bundle bundle = b;
        if (bundle != null) {
            mChatId = bundle.getString("chatId");
            msgId = bundle.getString("msgId");
        }
    }

    @Override
    public void doDelete(PubsubMessageEntity publicNoMsg) {
        boolean isSuccess = false;
        // The entry's msgId is the packet id of the stored message.
        MsgEntity msgVo = MsgDbHelper.getInstance().queryMsgByPacketId(publicNoMsg.msgId);
        if (msgVo != null) {
            // Marks the stored message deleted, then broadcasts a DELETE_MSG change to message
            // observers.
            MsgHandler.getInstance().updateDeleteRoomMsg(msgVo);
            msgVo.handlerMsgType = MsgObservable.HandlerMsgType.DELETE_MSG;
            MsgObserveControll.getInstance().notifyChange(msgVo);
            isSuccess = true;
        }

        if (isSuccess) {
            // The break is needed: removing from the ArrayList while its for-each keeps iterating
            // would throw ConcurrentModificationException.
            for (PubsubMessageEntity msgItem : msgList) {
                if (!TextUtils.isEmpty(msgItem.msgId)) {
                    if (msgItem.msgId.equals(publicNoMsg.msgId)) {
                        msgList.remove(msgItem);
                        break;
                    }
                }
            }
            msgAdapter.setData(msgList);
            msgAdapter.notifyDataSetChanged();
        }


    }




    @Override
    public void doCopy(String content) {
        mClipboardManager.setText(content);
    }

    /**
     * Collection, resend, transmit and hide are no-ops on this screen.
     */
    @Override
    public void doCollection(PubsubMessageEntity publicNoMsg, int position) {
    }

    @Override
    public void reSendMessage(String packetId, int position) {
    }

    @Override
    public void doTransmit() {
    }


    @Override
    public void doGoneView(String packetId) {
    }


    private class PubsubTask extends AsyncTask<Void, Void, List<MsgEntity>> {

        @Override
        protected List<MsgEntity> doInBackground(Void... params) {
            StringBuilder selection = new StringBuilder();
            // Builds "t_conversation_id = ? and msg_send_state = ? and soft_delete = ?", bound to
            // the chat id, the SUCCEED state name and "0".
            selection.append("t_conversation_id").append(" = ?").append(" and ")
                    .append("msg_send_state").append(" = ?").append(" and ")
                    .append("soft_delete").append(" = ?");
            return MsgDbHelper.getInstance().findAll(selection.toString(), "order by _id asc",
                    new String[] { mChatId, State.SendState.SUCCEED.name(), "0" });
        }

        @Override
        protected void onPostExecute(List<MsgEntity> result) {
            // An empty result leaves the previous list and selection untouched.
            if (null == result || result.size() == 0) {
                return;
            }
            currMsgPosition = 0;
            msgList.clear();
            MsgEntity single;
            for (int i = 0; i < result.size(); i++) {
                single = result.get(i);
                msgList.add(PubSubUtil.msgToPublicNoMsg(single));
                // If several rows share the packet id, the last one wins; for packets a, b, c with
                // msgId b, currMsgPosition becomes 1.
                if (null != msgId && single.packetId.equals(msgId)) {
                    currMsgPosition = i;
                }
            }

            if (null != msgAdapter) {
                msgAdapter.setData(msgList);
                msgAdapter.notifyDataSetChanged();
                // Selection is set only after the new data is in the adapter, so the index exists.
                listView.setSelection(currMsgPosition);
                msgAdapter.notifyDataSetChanged();
            }
        }
    }

}
