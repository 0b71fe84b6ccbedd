/*
 * Lets the user pick contacts in one of four modes (start a chat, single chat only, add members to
 * a conversation, or pick a new room owner) and then acts on the pick. processIntent reads the
 * mode, sets the flags and preloads the users already in the conversation into isChecked and
 * unChanged. FriendListFragment reads those through the getters and reports picks back through
 * onAddSelected and onDeleteSelected, which update the SelectedHScrollView strip and the OK
 * button. onClick adds the strip count to the preloaded count and chooses one of four paths:
 * create a group, add members, open a single chat, or grant ownership and then leave the room.
 */
package com.huawei.it.w3m.im.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.chat.handler.ConversationHandler;
import com.huawei.it.w3m.im.chat.task.AddMemberTask;
import com.huawei.it.w3m.im.chat.task.ExitTask;
import com.huawei.it.w3m.im.chat.task.GrantOwnershipTask;
import com.huawei.it.w3m.im.chat.task.RequestXmppNewChatGroupTask;
import com.huawei.it.w3m.im.commom.IW3SRequestCallBack;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.fragment.FriendListFragment;
import com.huawei.it.w3m.im.contact.ui.TransmitActivity;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;
import com.huawei.w3.mobile.core.utility.Commons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//select start with users
public class StartChatActivity extends MPFragmentActivity implements View.OnClickListener,
        SelectedHScrollView.OnItemRemovedListener {
    //depend on user how to select their contact
    public final static int SINGLE_AND_MULTI = 0; //default mode
    /**
     * Allows one pick only, and the group list is not selectable.
     */
    public final static int ONLY_SINGLE_CHAT = 1;
    /**
     * Preloads the members of the conversation passed as "chatId". They stay selected, and only
     * new picks are sent on.
     */
    public final static int ADD_MEMBER = 2;
    /**
     * The owner picks exactly one member to take over the room before leaving it. The room jid
     * comes from the "jid" extra.
     */
    public final static int OWER_DISMISS_ROOM = 3;

    /**
     * Intent extra key for the mode. If it is absent, the mode falls back to SINGLE_AND_MULTI.
     */
    private static final String SELECT_MODE = "mode";

    //chat id, message Id for transmit message, and conversation jid
    private String mChatId = "";
    /**
     * Id of a message being forwarded. When set, the chosen chat id is returned as the activity
     * result instead of opening a chat.
     */
    private String mMsgId = "";
    /**
     * Conversation jid passed in ADD_MEMBER mode. startAddMember uses it as the target room.
     */
    private String mJid = "";

    //current select mode for current page
    private int mSelectMode = SINGLE_AND_MULTI;

    //enable or disable select group list item function
    private boolean enableSelectGroup = true;
    /**
     * Set when ADD_MEMBER is started from a one-to-one chat, so the picks become a new group with
     * the existing peer.
     */
    private boolean isSingleToMulti = false;

    public static void launchSingleAndMulti(Context c) {
        Intent intent = new Intent(c, StartChatActivity.class);
        intent.putExtra(SELECT_MODE, SINGLE_AND_MULTI);
        c.startActivity(intent);
    }

    public static void launchAddMember(Context c, String chatId) {
        Intent intent = new Intent(c, StartChatActivity.class);
        intent.putExtra(SELECT_MODE, ADD_MEMBER);
        intent.putExtra("chatId", chatId);
        c.startActivity(intent);
    }
    
    public static void owerExitRoom(Activity c, String chatId, String jid){
        Intent intent = new Intent(c, StartChatActivity.class);
        intent.putExtra(SELECT_MODE, OWER_DISMISS_ROOM);
        intent.putExtra("chatId", chatId);
        intent.putExtra("jid", jid);
        c.startActivity(intent);
    }

    private Context mContext;
    private FragmentManager fragmentMgr;
    private FriendListFragment friendListFm;

    private SelectedHScrollView selectedList;
    private TextView okBtn;
    private TextView countText;

    /**
     * Keyed by the account form of a jid, valued by the jid. Preloaded room members use their
     * contactsId for both.
     */
    private HashMap<String, String> isChecked; //map used to store selected user temporary
    /**
     * Filled once in insertInitSelected and never changed afterwards. onClick adds its size to the
     * count and, when a new group is created, its values to the member list.
     */
    private HashMap<String, String> unChanged; //store current initial selected user
    private String queryText; //search text when friend list user search icon
    private AddMemberTask addMemberTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView();
        // setView has to run first: initData ends in showFriendList, and the fragment calls back
        // into views that must already exist.
        initData();
    }

    private void setView() {
        mContext = this;
        fragmentMgr = this.getSupportFragmentManager();
        setContentView(R.layout.chat_list_start_chat);
        selectedList = (SelectedHScrollView) this.findViewById(R.id.start_chat_selected_hsv);
        okBtn = (TextView) this.findViewById(R.id.start_chat_ok_btn);
        countText = (TextView) this.findViewById(R.id.count);
        okBtn.setOnClickListener(this);

        selectedList.setOnItemRemovedListener(this);
        okBtnChanged();
    }

    private void initData() {
        isChecked = new HashMap<String, String>();
        unChanged = new HashMap<String, String>();
        processIntent();
        showFriendList();
    }

    private void processIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // Modes are checked one by one, and the first three flip enableSelectGroup off. Only
            // SINGLE_AND_MULTI leaves the group list selectable.
            mSelectMode = intent.getIntExtra(SELECT_MODE, SINGLE_AND_MULTI);
            //only can select one user
            if (mSelectMode == ONLY_SINGLE_CHAT) {
                this.enableSelectGroup = false;
            }
            //when add member into a group, will show current member and cannot be change.
            if (mSelectMode == ADD_MEMBER) {
                this.mChatId = intent.getStringExtra("chatId");
                
                if(!TextUtils.isEmpty(mChatId)){
                    insertInitSelected(mChatId);
                }
                
                this.enableSelectGroup = false;
            }
            
            if (mSelectMode == OWER_DISMISS_ROOM) {
                this.enableSelectGroup = false;
                // mJid is not set in this mode, so doGrantOwnership and doExitTask read the room
                // from getRoomJid instead.
                this.mChatId = intent.getStringExtra("chatId");
            }

            //this message need to transmit to other user.
            mMsgId = intent.getStringExtra("msgId");
        }
    }

    private void insertInitSelected(String ConversationId) {
        String chatType;

        if (XmppUtil.isRoomJid(ConversationId)) {
            chatType = ChatEntity.ChatType.MULTI;
        } else {
            chatType = ChatEntity.ChatType.SINGLE;
        }

        mJid = ConversationId;
        if (ChatEntity.ChatType.SINGLE.equals(chatType)) {
            isChecked.put(XmppUtil.format2Account(mJid), mJid);
            unChanged.put(XmppUtil.format2Account(mJid), mJid);
            // Clearing the chat id makes onClick build a new group from the peer plus the picks
            // rather than add members to a one-to-one chat. Example: peer plus 1 pick gives a
            // count of 2, so a group is created.
            mChatId = "";
            isSingleToMulti = true;
        } else if (ChatEntity.ChatType.MULTI.equals(chatType)) {
            RoomEntity room = RoomDbHelper.getInstance().queryRoomInfoByRoomId(ConversationId);
            
            // Owners are parsed first and members are appended only when the members JSON is
            // non-empty. Everyone in the resulting list is preselected and locked.
            List<ContactEntity> users = JsonUtils.parseJson2List(room.roomOwners, ContactEntity.class);
            
            if (!TextUtils.isEmpty(room.roomMenbers)) {
                users.addAll(JsonUtils.parseJson2List(room.roomMenbers, ContactEntity.class));
            }
            
            for (ContactEntity user : users) {
                isChecked.put(user.contactsId, user.contactsId);
                unChanged.put(user.contactsId, user.contactsId);
            }
        }
    }

    public HashMap<String, String> getIsChecked() {
        return isChecked;
    }

    public HashMap<String, String> getUnChanged() {
        return unChanged;
    }

    public String getMsgId() {
        return mMsgId;
    }

    public boolean getEnableSelectGroup() {
        return enableSelectGroup;
    }

    public int getCurrentMode() {
        return mSelectMode;
    }
    
    public boolean isSingleToMulti(){
        return isSingleToMulti;
    }
    
    public String getRoomJid(){
        return getIntent().getStringExtra("jid");
    }

    public boolean isSingleChoice(){
        // The two modes that must end with exactly one contact chosen.
        return mSelectMode == ONLY_SINGLE_CHAT || mSelectMode == OWER_DISMISS_ROOM;
    }
    
    /**
     * Add item into selected list
     * @param key
     */
    public void onAddSelected(String key, String username, Drawable headIcon) {
        // Duplicate picks are ignored, and the check is on the jid value. Preloaded members
        // therefore block a second add only if their stored value matches the key passed in.
        if (!isChecked.containsValue(key)) {
            isChecked.put(XmppUtil.format2Account(key), key);

            selectedList.addItem(key, username, headIcon);
            okBtnChanged();
        }
    }

    /**
     * Delete item from selected list
     * @param key
     */
    public void onDeleteSelected(String key) {
        selectedList.removeItem(key);
        okBtnChanged();
    }

    private void okBtnChanged() {
        int counts = 0;
        // Guards the count lookup, which reads zero if the strip does not exist.
        if(selectedList!=null){
            counts = selectedList.getItemCount();
        }

        // The button is active only while the strip holds at least one pick. Preloaded members are
        // not in the strip, so they never enable it.
        if (counts > 0) {
            okBtn.setTextColor(getResources().getColor(R.color.w3s_blue_textcolor));
            countText.setText(String.valueOf(counts));
            okBtn.setClickable(true);
        } else {
            okBtn.setTextColor(Color.GRAY);
            countText.setText(String.valueOf(counts));
            okBtn.setClickable(false);
        }
    }

    public void showFriendList() {
        if (friendListFm == null) {
            // Reuses a fragment the FragmentManager restored under the tag, so a recreated
            // activity does not stack a second list.
            friendListFm = (FriendListFragment) fragmentMgr.findFragmentByTag("FriendList");
        }
        if (friendListFm == null) {
            friendListFm = FriendListFragment.newInstance();
        }

        FragmentTransaction t = fragmentMgr.beginTransaction();
        if (!friendListFm.isAdded()) {
            t.add(R.id.fragment_content, friendListFm, "FriendList");
        } else {
            t.show(friendListFm);
        }
        t.commit();
    }

    public String getQueryText() {
        return queryText;
    }

    public void setQueryText(String query) {
        queryText = query;
    }

    private void startNewChatGroup(List<String> accounts) {
        RequestXmppNewChatGroupTask newChatGroupTask = new RequestXmppNewChatGroupTask(
                mContext, accounts, new IW3SRequestCallBack() {
                    @Override
                    public void onSuccess(Object object) {
                        String chatId = (String) object;
                        // In forwarding mode the new group id goes back to the caller as the
                        // result. Otherwise the group chat is opened with both create flags.
                        // Either way the picker closes.
                        if (!TextUtils.isEmpty(mMsgId)) { //send UI
                            Intent intent = new Intent(mContext, TransmitActivity.class);
                            intent.putExtra("chatId", chatId);
                            setResult(Activity.RESULT_OK, intent);
                        } else {
                            Intent intent = new Intent(mContext, ChatMsgActivity.class);
                            intent.putExtra("chatId", chatId);
                            intent.putExtra("createNewChatId", true);
                            intent.putExtra("createNewRoom", true);
                            startActivity(intent);
                        }
                       finish();
                    }

                    @Override
                    public void onFailed(Object object) {
                        // Re-enables OK, which onClick disabled, so the user can retry.
                        okBtn.setEnabled(true);
                        Toast.makeText(mContext, R.string.error_create_group_fail, Toast.LENGTH_SHORT).show();
                    }
                });

        newChatGroupTask.execute();
    }
    
    private void startAddMember(String roomJid, List<String> accounts){
        // Any earlier add-member task is cancelled before the field is replaced, so only the
        // newest one is tracked and cancelled in onDestroy.
        Commons.cancelAsyncTask(addMemberTask);
        
        addMemberTask = new AddMemberTask(mContext, roomJid, accounts, 
                new IW3SRequestCallBack(){

                    @Override
                    public void onSuccess(Object object) {
                        finish();
                    }

                    @Override
                    public void onFailed(Object object) {
                        Toast.makeText(mContext, R.string.error_add_member_fail, Toast.LENGTH_SHORT).show();
                        // The screen closes on failure too, after the toast.
                        finish();
                    }
        });
        
        addMemberTask.execute();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending add-member task from running its callback, which calls finish and shows
        // toasts, after the activity is gone.
        Commons.cancelAsyncTask(addMemberTask);
    }

    @Override
    public void onItemRemoved(Object tag) {
        if(tag instanceof String){
            // Removal is keyed by account form, matching how onAddSelected stored the pick. The
            // fragment is then told to uncheck that row.
            isChecked.remove(XmppUtil.format2Account((String)tag));
            friendListFm.notifySelectedChange((String)tag);
            okBtnChanged();
        }
    }

    @Override
    public void onClick(View v) {
        int count = selectedList.getItemCount();
        
        if(count == 0){
            Toast.makeText(mContext, R.string.chat_list_select_empty_prompt, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Disabled while a task runs to stop a double submit. The failure callbacks turn it back
        // on.
        okBtn.setEnabled(false);
        if(unChanged != null){
            // The total includes locked members. Example: ADD_MEMBER on a 3-person room with 1
            // pick gives 4, so it takes the add-member branch, while SINGLE_AND_MULTI with 1 pick
            // stays at 1.
            count += unChanged.size();
        }
        if(count > 1){
            List<String> accounts = new ArrayList<String>();
            
            accounts.addAll(selectedList.getAllItemTag());

            // An empty chat id means there is no room to extend, so a new group is made from the
            // picks plus any preloaded peer. Otherwise only the new picks are added to mJid.
            if(TextUtils.isEmpty(this.mChatId)){
                if(unChanged != null){
                    accounts.addAll(unChanged.values());
                }
                startNewChatGroup(accounts);
            }else {
                startAddMember(mJid, accounts);
            }
        }else if(count == 1){
            String jid = selectedList.getAllItemTag().get(0);
            // With one contact and no chat id, the existing single-chat id is looked up. With a
            // chat id, which is the OWER_DISMISS_ROOM case here, the pick becomes the new owner.
            if(TextUtils.isEmpty(this.mChatId)){
                String chatId = ConversationHandler.getInstance().getChatId(jid, ChatEntity.ChatType.SINGLE);
                
                if(!TextUtils.isEmpty(mMsgId)){ //send ui
                    Intent intent = new Intent(mContext, TransmitActivity.class);
                    intent.putExtra("chatId", chatId);
                    setResult(Activity.RESULT_OK, intent);
                }
                else {
                    Intent intent = new Intent(mContext, ChatMsgActivity.class);
                    intent.putExtra("chatId", chatId);
                    intent.putExtra("createNewChatId", true);
                    startActivity(intent);
                }
                finish();
            }else {
                //grant ownership
                doGrantOwnership(jid);
            }
        }
    }
    
    /**
     * Ownership must move before leaving. On success it chains into doExitTask, so the exit never
     * runs if the grant fails.
     */
    private IW3SRequestCallBack grantOwnershipTaskCallBack = new IW3SRequestCallBack(){

        @Override
        public void onSuccess(Object object) {
            doExitTask();
        }

        @Override
        public void onFailed(Object object) {
            okBtn.setEnabled(true);
            Toast.makeText(mContext, R.string.grant_owner_fail, Toast.LENGTH_SHORT).show();
        }
        
    };
    
    private void doGrantOwnership(String toAdmin){
        // The task gets this activity, the grant callback, the room jid from the intent and the
        // chosen member.
        GrantOwnershipTask grantOwnershipTask = new GrantOwnershipTask(this, grantOwnershipTaskCallBack, getRoomJid(), toAdmin);
        grantOwnershipTask.execute();
    }
    
    private void doExitTask(){
        ExitTask exitTask = new ExitTask(this, getRoomJid(), exitCallBack);
        exitTask.execute();
    }
    
    private IW3SRequestCallBack exitCallBack = new IW3SRequestCallBack(){
        @Override
        public void onSuccess(Object object) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(StartChatActivity.this);
            // Local broadcasts let the chat detail and chat screens still open for this room close
            // themselves before the picker finishes.
            localBroadcastManager.sendBroadcast(new Intent("com.huawei.close.chatdetail"));
            localBroadcastManager.sendBroadcast(new Intent("com.huawei.close.chat"));
            finish();
        }

        @Override
        public void onFailed(Object object) {
            okBtn.setEnabled(true);
            Toast.makeText(mContext, R.string.error_exit_group_fail, Toast.LENGTH_SHORT).show();
        }
        
    };
}
