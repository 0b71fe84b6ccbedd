/*
 * Shows a "share to" screen. It first fills a ShareEntity from the launch intent, then lists
 * recent conversations loaded on a background task. The share target can be a tapped conversation
 * or what SelectContactsActivity returns, either a room or a contact list. Each target goes to a
 * ShareProcesser chosen by shareData.category. The processer first validates the data, then either
 * shares at once or opens a dialog that collects extra words before sharing. Each completed share,
 * and a cancel in the dialog, closes the activity.
 */
package com.huawei.it.w3m.im.contact.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.commom.entity.ShareEntity;
import com.huawei.it.w3m.im.commom.share.ShareProcesser;
import com.huawei.it.w3m.im.commom.share.ShareProcesserFactory;
import com.huawei.it.w3m.im.commom.task.DBAsyncTask;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.adapter.SendToAdapter;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.widget.EntryView;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.widget.MPImageButton;
import com.huawei.w3.osgi.framework.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class SendToActivity extends MPFragmentActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = "SendToActivity";

    private SendToAdapter sendToAdapter;
    /**
     * Created in onCreate before interruptIntent fills it. Every share path reads it.
     */
    private ShareEntity shareData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.w3s_shareto_layout);
        shareData = new ShareEntity();
        initTitleBar();
        setupView();
        interruptIntent();
        // Started last so the adapter made in setupView exists when onPostExecute delivers the
        // list.
        new ConversationListAsyncTask().execute(0);
    }

    private void initTitleBar() {
        RelativeLayout mTitleBar = (RelativeLayout) findViewById(R.id.titleBar);
        final MPImageButton mLeftButton = (MPImageButton) mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView mTitleText = (TextView) mTitleBar.findViewById(R.id.w3_title);
        mTitleText.setText(getString(R.string.w3s_item_shared));

    }

    /**
     * 解析intent的数据
     */
    private void interruptIntent() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("w3_bundle_args")) {
            @SuppressWarnings("unchecked")
            Map<Object, Object> objectMap = (Map<Object, Object>) bundle.get("w3_bundle_args");
            Map<String, String> dataMap = Utils.convertObjectMapByClass(objectMap, String.class, String.class);
            if (dataMap.containsKey("key")) {
                // The value is Base64 without line wraps and decoded with the platform default
                // charset. Each field is copied only if its key is present, so missing keys keep
                // the ShareEntity defaults.
                String jsonStr = new String(Base64.decode(dataMap.get("key"), Base64.NO_WRAP));
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    if (jsonObject.has("category")) {
                        shareData.category = jsonObject.getInt("category");
                    }
                    if (jsonObject.has("emailMsgType")) {
                        shareData.emailMsgType = jsonObject.getString("emailMsgType");
                    }
                    if (jsonObject.has("emailMsgData")) {
                        shareData.emailMsgData = jsonObject.getString("emailMsgData");
                    }
                    if (jsonObject.has("emailFrom")) {
                        shareData.emailFrom = jsonObject.getString("emailFrom");
                    }
                    if (jsonObject.has("msgType")) {
                        shareData.type = jsonObject.getString("msgType");
                    }
                    if (jsonObject.has("msgContent")) {
                        shareData.content = jsonObject.getString("msgContent");
                    }
                    if (jsonObject.has("option")) {
                        shareData.additional = jsonObject.getString("option");
                    }
                    if (jsonObject.has("staticesData")) {
                        shareData.staticesData = jsonObject.getString("staticesData");
                    }
                }
                catch (JSONException e) {
                    // Only logged. Fields copied before the bad one keep their values.
                    LogUtils.i(TAG, e.toString());
                }
            }
        }
        else {
            // Without the wrapped arguments, plain extras are read instead, and category defaults
            // to 1.
            shareData.category = intent.getIntExtra("category", 1);
            shareData.emailMsgType = intent.getStringExtra("emailMsgType");
            shareData.emailMsgData = intent.getStringExtra("emailMsgData");
            shareData.emailFrom = intent.getStringExtra("emailFrom");
            shareData.type = intent.getStringExtra("msgType");
            shareData.content = intent.getStringExtra("msgContent");
            shareData.additional = intent.getStringExtra("option");
            shareData.staticesData = intent.getStringExtra("staticesData");
        }

    }

    /**
     * init views
     */
    private void setupView() {
        EntryView newContactView = (EntryView) findViewById(R.id.w3s_new_chat);
        ListView lastChatListView = (ListView) findViewById(R.id.w3s_listview);

        lastChatListView.setOnItemClickListener(this);
        sendToAdapter = new SendToAdapter();
        lastChatListView.setAdapter(sendToAdapter);

        newContactView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SendToActivity.this, SelectContactsActivity.class);
                // Request code 1 is never checked: onActivityResult reacts to any OK result that
                // carries data.
                startActivityForResult(intent, 1);
            }

        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView lv = (ListView) parent;
            // Turns the list position into an adapter index by skipping headers. Positions outside
            // the adapter, such as a header tap, are ignored.
            int mPostion = position - lv.getHeaderViewsCount();
            if (mPostion > -1 && mPostion < sendToAdapter.getCount()) {
                ConversationEntity entity = sendToAdapter.getItem(mPostion);
                shareByConversation(entity);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            // A room is checked first. Only when it is missing or has an empty roomId is the data
            // read as a contact list.
            RoomEntity room = (RoomEntity) data.getSerializableExtra("RESULT_SELECT_GROUP");
            if (room != null && !TextUtils.isEmpty(room.roomId)) {
                shareByRoom(room);
            }
            else {
                List<String> contacts = data.getStringArrayListExtra("RESULT_SELECT_CONTACT");
                shareByContacts(contacts);
            }
        }
    }

    private void shareByConversation(ConversationEntity conv) {
        ShareProcesser processer = ShareProcesserFactory.getShareProcesser(shareData.category);
        if (processer.validate(shareData)) {
            if (processer.needShowDialog()) {
                // A null name is shown as an empty string in the dialog.
                String name = conv.conversationName == null ? "" : conv.conversationName;
                showShareDialog(name, processer, conv, null, null);
            }
            else {
                processer.shareByConversation(shareData, conv);
                finish();
            }
        }
    }

    private void shareByRoom(RoomEntity room) {
        ShareProcesser processer = ShareProcesserFactory.getShareProcesser(shareData.category);
        if (processer.validate(shareData)) {
            if (processer.needShowDialog()) {
                String name = room.roomName == null ? "" : room.roomName;
                showShareDialog(name, processer, null, room, null);
            }
            else {
                processer.shareByRoom(shareData, room);
                finish();
            }
        }
    }

    private void shareByContacts(List<String> accounts) {
        ShareProcesser processer = ShareProcesserFactory.getShareProcesser(shareData.category);
        // If validation fails or the list is null or empty, nothing happens and the screen stays
        // open.
        if (processer.validate(shareData) && accounts != null && !accounts.isEmpty()) {
            StringBuilder tips = new StringBuilder();
            ArrayList<String> list = new ArrayList<String>();
            String[] split;
            for (String account : accounts) {
                if (!TextUtils.isEmpty(account)) {
                    // Example: ["c1:Ann","X1"] gives ids [c1, X1] and tips "Ann,X1,". With "a:b:c"
                    // only the first two parts are used.
                    split = account.split(":");
                    if (split.length > 1) {
                        list.add(split[0]);
                        tips.append(split[1]).append(",");
                    }
                    else if (split.length == 1) {
                        list.add(split[0]);
                        tips.append(split[0]).append(",");
                    }

                }
            }
            if (tips.length() > 0) {
                // Removes the trailing comma left by the loop.
                tips.deleteCharAt(tips.length() - 1);
            }
            if (processer.needShowDialog()) {
                showShareDialog(tips.toString(), processer, null, null, list);
            }
            else {
                processer.shareByContact(shareData, list);
                finish();
            }
        }
    }

    private void showShareDialog(String name, final ShareProcesser processer, final ConversationEntity conv,
            final RoomEntity room, final List<String> accounts) {
        boolean isShareImage = false;
        // The third argument to showSentToDialog is false for TEXT_PLAIN shares and true for every
        // other type.
        if (MessageType.TEXT_PLAIN.getValue().equals(shareData.type)) {
            isShareImage = true;
        }
        Utils.showSentToDialog(SendToActivity.this, name, !isShareImage, new Utils.ShareInterface() {

            @Override
            public void doshare(String additionWord) {
                // Each caller passes exactly one of conv, room or accounts as non-null, and that
                // one picks the share call.
                if (conv != null) {
                    processer.shareByConversation(shareData, conv, additionWord);
                }
                else if (room != null) {
                    processer.shareByRoom(shareData, room, additionWord);
                }
                else if (accounts != null) {
                    processer.shareByContact(shareData, accounts, additionWord);
                }
                finish();
            }

            @Override
            public void cancel() {
                finish();
            }

        });
    }

    /**
     * 读取Conversation表的数据库，生成list并更新ui
     */
    private class ConversationListAsyncTask extends DBAsyncTask<Integer, Void, List<ConversationEntity>> {

        @Override
        protected List<ConversationEntity> doInBackground(Integer params) {
            List<ConversationEntity> list = null;
            List<ConversationEntity> chats;
            ConversationDbHelper dbHelper = ConversationDbHelper.getInstance();
            // Leaves out both pubsub conversation types. Pinned conversations come first, then the
            // newest, with at most 50 rows.
            String where = "conversation_type <> ? and conversation_type <> ?";
            String extra = "order by is_top desc,conversation_time desc limit 50";
            chats =
                    dbHelper.findAll(where, extra, new String[] { ChatEntity.ChatType.PUBSUB,
                            ChatEntity.ChatType.PUBSUB_RECOMMEND });
            if (null != chats && !chats.isEmpty()) {
                list = new ArrayList<ConversationEntity>();
                for (ConversationEntity entity : chats) {
                    /** 单聊 */
                    if (ChatEntity.ChatType.SINGLE.equals(entity.conversationType)) {
                        ContactEntity vo = ContactDBHelper.getInstance().findByAccount(entity.conversationId);
                        if (null != vo) {
                            entity.conversationName = vo.nickName;
                        }
                        list.add(entity);
                    }
                    /** 多人聊天 */
                    else if (ChatEntity.ChatType.MULTI.equals(entity.conversationType)) {
                        RoomEntity roomEntity = RoomDbHelper.getInstance().queryRoomInfoByRoomId(entity.conversationId);
                        if (null != roomEntity) {
                            entity.conversationName = roomEntity.roomName;
                        }
                        // A room still named by default gets the localized "unnamed group" text.
                        if (XmppUtil.isDefaultRoomName(entity.conversationId, entity.conversationName)) {
                            entity.conversationName = getResources().getString(R.string.chat_multi_unrename);
                        }
                        /** 被踢出或已解散的群不显示 */
                        if (null == roomEntity || (!roomEntity.isKiched && !roomEntity.isDismiss)) {
                            list.add(entity);
                        }
                    }
                }
            }
            // Null when the query returns no rows, and empty when every row was filtered out.
            return list;
        }

        @Override
        protected void onPostExecute(List<ConversationEntity> result) {

            // An empty or null result is passed to the adapter as null.
            if (null == result || result.size() == 0) {
                sendToAdapter.setDatas(null);
            }
            else {
                sendToAdapter.setDatas(result);
            }
        }

    }
}
