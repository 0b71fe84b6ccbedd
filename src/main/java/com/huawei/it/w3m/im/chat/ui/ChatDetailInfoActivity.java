/*
 * Shows the detail screen for one conversation, chosen by the "chatId" and "chatType" intent
 * extras. The conversation comes from the local database, or from ConversationHandler.getChat when
 * it is not stored there. A single chat gets a detail fragment. A multi chat gets a room-settings
 * fragment, fed by a room record read from the database or fetched over HTTP. A member-list
 * request then rewrites the stored room's members, owners and count, and queues accounts with no
 * local contact for a batch user-info request that saves them. The static deletemark flag decides
 * whether leaving reports RESULT_OK, a local broadcast closes the screen, and onDestroy cancels
 * all three requests.
 */
package com.huawei.it.w3m.im.chat.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.chat.fragment.ChatDetailInfoFragment;
import com.huawei.it.w3m.im.chat.fragment.ChatMultiDetailInfoFragment;
import com.huawei.it.w3m.im.chat.handler.ConversationHandler;
import com.huawei.it.w3m.im.chat.task.RequestRoomInfoRequest;
import com.huawei.it.w3m.im.chat.task.RequestRoomMemberRequest;
import com.huawei.it.w3m.im.commom.task.BatchUserInfoRequest;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.widget.dialog.IMDialogFactory;
import com.huawei.it.w3m.im.commom.widget.dialog.IW3Dialog;
import com.huawei.it.w3m.im.commom.widget.dialog.IW3ProgressDialog;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.exception.MPHttpExceptionHandler;
import com.huawei.w3.mobile.core.http.exception.show.DefaultShowErrorPolicy;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatDetailInfoActivity extends MPFragmentActivity
{
    private String chatId;
    
    private String chatType;
    
    private ConversationEntity chat;
    
    private RequestRoomInfoRequest roomInfoRequest;
    
    private RequestRoomMemberRequest roomMemberRequest;
    
    /**
     * 是否离开
     */
    public static boolean deletemark = true;
    
    private String TAG = ChatDetailInfoActivity.class.getSimpleName();
    
    // 用于记录account对应什么jid
    private HashMap<String, String> accountJidHashMap = new HashMap<String, String>();
    
    // 需要网络请求更新用户数据的队列
    private CopyOnWriteArrayList<String> needNetRequestQueue = new CopyOnWriteArrayList<String>();
    
    private RoomEntity mChatGroupVO;
    
    private TextView mTitleText;
    
    private IW3Dialog pdialog;
    
    private BatchUserInfoRequest batchUserInfoRequest;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_activity);
        initTitleBar();
        init();
        registCloseReceiver();
    }
    
    @Override
    public void onBackPressed()
    {
        // Same exit rule as the title-bar back button and onKeyDown.
        if (deletemark)
        {
            finish();
        }
        else
        {
            setResult(RESULT_OK);
            finish();
        }
    }
    
    private void initTitleBar()
    {
        RelativeLayout mTitleBar = (RelativeLayout)this.findViewById(R.id.titleBar);
        MPImageButton mLeftButton = (MPImageButton)mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (deletemark)
                {
                    finish();
                }
                else
                {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        mTitleText = (TextView)mTitleBar.findViewById(R.id.w3_title);
        
    }
    
    private void init()
    {
        // A missing or empty chatId finishes the activity before any lookup. onCreate still goes
        // on to register the close receiver, which onDestroy unregisters.
        chatId = getIntent().getStringExtra("chatId");
        chatType = getIntent().getStringExtra("chatType");
        deletemark = true;
        if (TextUtils.isEmpty(chatId))
        {
            LogTools.e("chatId ->" + chatId);
            finish();
            return;
        }
        chat = ConversationDbHelper.getInstance().queryConversationInfoByConversationId(chatId);
        if (null == chat)
        {
            LogTools.e("chat is null");
            // Without a stored conversation and without a chatType to build one from, there is
            // nothing to show.
            if (TextUtils.isEmpty(chatType))
            {
                finish();
                return;
            }
            chat = ConversationHandler.getInstance().getChat(chatId, chatType);
        }
        // A conversationType that is neither SINGLE nor MULTI leaves the container empty, with
        // only the title bar visible.
        String type = chat.conversationType;
        if (ChatEntity.ChatType.SINGLE.equals(type))
        {
            mTitleText.setText(R.string.chat_detailinfo_title);
            replaceFragment(ChatDetailInfoFragment.newInstance(chatId));
        }
        else if (ChatEntity.ChatType.MULTI.equals(type))
        {
            mTitleText.setText(R.string.chat_multi_title);
            prepareChatGroupVO();
        }
    }
    
    private String roomId;
    
    private void prepareChatGroupVO()
    {
        // Kept in a field because the room-info callback stamps it onto the fetched entity.
        roomId = chat.conversationId;
        mChatGroupVO = RoomDbHelper.getInstance().queryRoomInfoByLanguage(roomId);
        //获取各种信息
        if (null == mChatGroupVO)// 房间信息不存在，网络获取
        {
            // Any earlier room-info request is cancelled so that only one can deliver into
            // mChatGroupVO.
            MPHttpManager.cancel(roomInfoRequest);
            String requestUrl = RequestRoomInfoRequest.getRoomInfoUrl(XmppUtil.format2Account(roomId));
            roomInfoRequest = new RequestRoomInfoRequest(requestUrl, null);
            MPHttpManager.asyncRequest(roomInfoRequest, new Callback()
            {
                
                @Override
                public void onFailure(Request<?> request, MPHttpException error)
                {
                    MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(new DefaultShowErrorPolicy(ChatDetailInfoActivity.this));
                    errorHandler.dealException(request, error);
                }
                
                @Override
                public void onResponse(MPHttpResult result)
                {
                    // A response without an entity means the room cannot be shown, so the screen
                    // closes.
                    mChatGroupVO = (RoomEntity)result.getEntity();
                    if (null == mChatGroupVO)
                    {
                        ChatDetailInfoActivity.this.finish();
                        return;
                    }
                    // The fetched record is given the same id used for the database lookup, so the
                    // next queryRoomInfoByLanguage(roomId) finds it.
                    mChatGroupVO.roomId = roomId; // 只要讨论组Id就可以了
                    RoomDbHelper.getInstance().save(mChatGroupVO);
                    
                    // The fragment is replaced on the UI thread because this callback's thread is
                    // not assumed to be the main one.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            prepareForMultiTalk();
                        }
                    });
                    
                }
            });
        }
        else
        {
            prepareForMultiTalk();
        }
    }
    
    private void prepareForMultiTalk()
    {
        // A count below 1 means the member list is not known yet. The spinner stays up until the
        // member request succeeds or fails.
        if (mChatGroupVO.roomCount < 1)
        {
            showDialog();
        }
        // The settings fragment is shown at once with the current room data. The member refresh
        // below updates the database and mChatGroupVO, not the fragment already shown.
        goToRoomSetting();
        // 异步更新用户群数据
        String requestUrl = RequestRoomMemberRequest.getRoomMemberUrl(XmppUtil.format2Account(chat.conversationId));
        MPHttpManager.cancel(roomMemberRequest);
        roomMemberRequest = new RequestRoomMemberRequest(requestUrl, null);
        MPHttpManager.asyncRequest(roomMemberRequest, new Callback()
        {
            @Override
            public void onResponse(MPHttpResult result)
            {
                // Runs on the callback thread. The database write and queue filling finish before
                // the batch user-info request reads needNetRequestQueue.
                doUpdateRoomMember(result.getResult());
                loadRoomMemberInfoFromNet();
            }
            
            @Override
            public void onFailure(Request<?> request, MPHttpException error)
            {
                MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(new DefaultShowErrorPolicy(ChatDetailInfoActivity.this));
                errorHandler.dealException(request, error);
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dismissDialog();
                    }
                });
            }
        });
    }
    
    private void replaceFragment(Fragment fragment)
    {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
    
    private void loadRoomMemberInfoFromNet()
    {
        //更新群成员信息
        requestRoomMembersInfo();
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                dismissDialog();
            }
        });
    }
    
    private void showDialog()
    {
        // The dialog is created even after destruction, so dismissDialog always has the latest
        // instance. It is only shown while the activity is alive.
        pdialog = IMDialogFactory.getInstance().createProgressDialog(this, IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
        
        if (!isActivityDestroyed)
        {
            pdialog.show();
        }
    }
    
    private void dismissDialog()
    {
        if (pdialog != null)
        {
            pdialog.dismiss();
        }
    }
    
    private void requestRoomMembersInfo()
    {
        // Skips the request after onDestroy, or when every member was already in the contact
        // database.
        if (isActivityDestroyed || needNetRequestQueue.isEmpty())
        {
            return;
        }
        MPHttpManager.cancel(batchUserInfoRequest);
        // The request carries every queued account, including any queued by earlier member
        // responses, because the queue is never cleared.
        batchUserInfoRequest = new BatchUserInfoRequest(BatchUserInfoRequest.getRequestMsgParams(needNetRequestQueue));
        MPHttpManager.asyncRequest(batchUserInfoRequest, new Callback()
        {
            @Override
            public void onResponse(MPHttpResult result)
            {
                // A failed request or an error result is only logged. Only a non-empty contact
                // list is saved, so members found later come from ContactDBHelper.
                if (null != result)
                {
                    if (null != result.getError())
                    {
                        LogTools.e(TAG, result.getError());
                    }
                    else
                    {
                        List<ContactEntity> contactList = Utils.convertObjectListByClass((List<Object>)result.getEntity(),
                            ContactEntity.class);
                        if (null != contactList && !contactList.isEmpty())
                        {
                            ContactDBHelper.getInstance().saveAll(contactList);
                        }
                    }
                }
            }
            
            @Override
            public void onFailure(Request<?> request, MPHttpException error)
            {
            
            }
        });
    }
    
    private void goToRoomSetting()
    {
        // This runs after an async room-info response, by which time the activity may be closing.
        // Committing a fragment then is skipped.
        if (!ChatDetailInfoActivity.this.isFinishing())
        {
            replaceFragment(ChatMultiDetailInfoFragment.newInstance(chatId, mChatGroupVO));
        }
    }
    
    private boolean isActivityDestroyed;
    
    @Override
    protected void onDestroy()
    {
        unRegistCloseReceiver();
        // Set before the cancels, so any late callback that checks it, such as
        // requestRoomMembersInfo or showDialog, does nothing.
        isActivityDestroyed = true;
        MPHttpManager.cancel(roomInfoRequest);
        MPHttpManager.cancel(roomMemberRequest);
        MPHttpManager.cancel(batchUserInfoRequest);
        dismissDialog();
        super.onDestroy();
    }
    
    /**
     * 更新讨论组成员
     * 
     * @param json
     */
    private void doUpdateRoomMember(String json)
    {
        // An empty string or an empty JSON array leaves the stored room unchanged. Malformed JSON
        // is logged and also changes nothing.
        if (TextUtils.isEmpty(json))
        {
            return;
        }
        JSONArray jsonArray;
        try
        {
            jsonArray = new JSONArray(json);
            if (jsonArray.length() == 0)
            {
                return;
            }
            RoomEntity chatGroupVO = RoomDbHelper.getInstance().queryRoomInfoByLanguage(chat.conversationId);
            // Only a room already in the database is updated. prepareChatGroupVO saves a fetched
            // room before this request is sent.
            if (null != chatGroupVO)
            {
                chatGroupVO = parseAndFillData(jsonArray, chatGroupVO);
                RoomDbHelper.getInstance().updateRoomInfo(chatGroupVO);
                mChatGroupVO = chatGroupVO;
            }
            
        }
        catch (JSONException e)
        {
            LogTools.e(e);
        }
    }
    
    /**
     * 解析成员列表并填充到讨论组数据中
     * 
     * @param jsonArray
     * @param previousChatGroupVO
     * @return
     * @throws JSONException
     */
    private RoomEntity parseAndFillData(JSONArray jsonArray, RoomEntity previousChatGroupVO)
        throws JSONException
    {
        // Example: three entries, one with userType "ADMIN". That gives roomOwners one contact,
        // roomMenbers two, and roomCount 3. The match against "admin" ignores case.
        int length = jsonArray.length();
        JSONObject jsonObj;
        String account;
        String userType;
        ContactEntity xmppUser;
        ArrayList<ContactEntity> memberList = new ArrayList<ContactEntity>();
        ArrayList<ContactEntity> owerList = new ArrayList<ContactEntity>();
        for (int i = 0; i < length; i++)
        {
            jsonObj = jsonArray.getJSONObject(i);
            xmppUser = new ContactEntity();
            account = jsonObj.optString("userName");
            String jid = jsonObj.optString("jid");
            accountJidHashMap.put(account, jid);
            ContactEntity vo = ContactDBHelper.getInstance().findByAccount(account);
            // Unknown accounts get a placeholder holding only contactsId and a generated icon URL,
            // and are queued for the batch lookup.
            if (null == vo)// 数据库没有
            {
                needNetRequestQueue.add(account);
                xmppUser.contactsId = account;
                xmppUser.generateIconUrl();
            }
            else
            {
                xmppUser = vo;
            }
            
            userType = jsonObj.optString("userType");
            if ("admin".equalsIgnoreCase(userType))
            {
                owerList.add(xmppUser);
            }
            else
            {
                memberList.add(xmppUser);
            }
        }
        
        // 存储成员
        if (memberList.size() != 0)
        {
            previousChatGroupVO.roomMenbers = JsonUtils.parseObject2Json(memberList);
        }
        if (owerList.size() != 0)
        {
            previousChatGroupVO.roomOwners = JsonUtils.parseObject2Json(owerList);
        }
        previousChatGroupVO.roomCount = memberList.size() + owerList.size();
        return previousChatGroupVO;
    }
    
    private void registCloseReceiver()
    {
        // The action this screen closes on; any local broadcast with it finishes the activity.
        IntentFilter filter = new IntentFilter("com.huawei.close.chatdetail");
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, filter);
    }
    
    private void unRegistCloseReceiver()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
    }
    
    private BroadcastReceiver closeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            ChatDetailInfoActivity.this.finish();
        }
    };
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first press of a held back key acts. It returns true to consume the event,
        // using the same exit rule as onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            if (deletemark)
            {
                finish();
            }
            else
            {
                setResult(RESULT_OK);
                finish();
            }
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Writes to the custom title-bar view, not the window title. mTitleText exists only after
     * initTitleBar has run in onCreate.
     */
    public void setTitle(String title)
    {
        mTitleText.setText(title);
    }
}
