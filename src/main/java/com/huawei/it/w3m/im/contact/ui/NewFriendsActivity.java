/*
 * Shows the user's new-friend entries and opens a contact card for each. When the card returns the
 * same account with RESULT_OK, that entry is marked as no longer a friend. Opening the screen
 * zeroes the stored new-friends count. Every onResume runs NewFriendsTask, which shows a spinner
 * and may first fetch recent Outlook contacts over HTTP, but only on this instance's first load
 * and when the stored update time is zero or more than 14 days old. It then reads new contacts
 * from ContactDBHelper and flags each one as a friend when its account is among all stored
 * contacts, ignoring case. Ten quick taps on the title bar toggle debug logging.
 */
package com.huawei.it.w3m.im.contact.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.task.DBAsyncTask;
import com.huawei.it.w3m.im.commom.util.SharedPreferencesUtils;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.widget.dialog.IMDialogFactory;
import com.huawei.it.w3m.im.commom.widget.dialog.IW3ProgressDialog;
import com.huawei.it.w3m.im.contact.adapter.ContactNewFriendAdapter;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.ContactNewFriendEntity;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.it.w3m.im.contact.task.RequestOutLooktRequest;
import com.huawei.w3.mobile.core.activity.MPFragmentActivity;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.exception.MPHttpExceptionHandler;
import com.huawei.w3.mobile.core.http.exception.show.DefaultShowErrorPolicy;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewFriendsActivity extends MPFragmentActivity
{
    
    /**
     * Lets onActivityResult recognise results coming back from VcardActivity.
     */
    private static final int REQUEST_CODE_VCARD = 0;
    
    // 界面adapter
    private ContactNewFriendAdapter newFriendAdapter;
    
    // 新朋友查询数据Task
    private NewFriendsTask newFriendsTask;
    
    private String TAG = "NewFriendsActivity";
    
    // 判断刚进入页面 标识字段
    private boolean isFirstIn = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState); 
        // The count is reset as soon as the page opens, before any data loads.
        SharedPreferencesUtils.getInstance().setNewFriendsCount(0);
        // 设置界面
        setContentView(R.layout.contact_newfriend_activity);
        
        // 初始化界面
        initView();
    }
    
    @Override
    protected void onResume()
    {
        if (newFriendsTask == null)
        {
            newFriendsTask = new NewFriendsTask();
        }
        // The task is started on every resume, so the list and the Outlook check run again each
        // time the screen comes back to the foreground.
        newFriendsTask.execute(null);
        
        super.onResume();
    }

    /**
     * 初始化界面
     */
    private void initView()
    {
        // 初始标题栏
        initTitleBar();
        
        // 初始化列表
        ListView newFriendListView = (ListView)findViewById(R.id.listView);
        newFriendAdapter = new ContactNewFriendAdapter();
        newFriendListView.setAdapter(newFriendAdapter);
        newFriendListView.setEmptyView(findViewById(R.id.w3_emptyview));
        newFriendListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent(NewFriendsActivity.this, VcardActivity.class);
                intent.putExtra("w3account",
                        ((ContactNewFriendEntity)newFriendAdapter.getItem(position)).contactsId);
                // Started for a result so that onActivityResult can clear the friend flag of this
                // entry.
                startActivityForResult(intent, REQUEST_CODE_VCARD);
            }
        });
    }
    
    /**
     * 初始标题栏
     */
    private void initTitleBar()
    {
        // 初始标题栏
        RelativeLayout mTitleBar = (RelativeLayout)findViewById(R.id.titleBar);
        
        mTitleBar.setOnClickListener(new View.OnClickListener()
        {
            // 打开隐藏功能点击计数
            private long[] mHit = new long[10];
            
            @Override
            public void onClick(View v)
            {
                // 开启隐藏功能
                System.arraycopy(mHit, 1, mHit, 0, mHit.length - 1);
                mHit[mHit.length - 1] = System.currentTimeMillis();
                // 3200 / 2 = 1600 ms: the toggle fires only when the oldest of the last ten taps
                // happened within 1600 ms of now, that is, ten taps inside about 1.6 seconds.
                if (mHit[0] >= (System.currentTimeMillis() - (3200 / 2)))
                {
                    // Clears the history so that another ten quick taps are needed to toggle
                    // again.
                    mHit = new long[10];
                    
                    LogTools.DebugLevel level = LogTools.getDebugLevel();
                    // If the current level is the same as or less than INFO, it switches to
                    // PROCESS and the toast says debug logging is off; otherwise it switches to
                    // VERBOSE and the toast says it is on.
                    if (level.isSameOrLessThan(LogTools.DebugLevel.INFO))
                    {
                        LogTools.setDebugLevel(LogTools.DebugLevel.PROCESS);
                        Utils.toast("英雄，请留步，你激活了隐藏的很深的日志功能 \n    Debug日志已关闭");
                    }
                    else
                    {
                        LogTools.setDebugLevel(LogTools.DebugLevel.VERBOSE);
                        Utils.toast("英雄，请留步，你激活了隐藏的很深的日志功能 \n    Debug日志已开启");
                    }
                }
            }
        });
        
        // titlebar
        ((TextView)mTitleBar.findViewById(R.id.w3_title)).setText(R.string.w3s_new_friends);
        
        // left button
        MPImageButton mLeftButton = (MPImageButton)mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only results from the card screen that come back OK with data are handled here; anything
        // else goes to super.
        if (requestCode == REQUEST_CODE_VCARD && resultCode == Activity.RESULT_OK && data != null)
        {
            String account = data.getStringExtra("w3account");
            List<ContactNewFriendEntity> datas = newFriendAdapter.getDatas();
            if (!TextUtils.isEmpty(account) && newFriendAdapter != null && datas != null)
            {
                for (ContactNewFriendEntity entity : datas)
                {
                    // Accounts are compared ignoring case; only the first match is updated, and
                    // the early return skips super.
                    if (entity != null && account.equalsIgnoreCase(entity.contactsId))
                    {
                        entity.isMyFriend = false;
                        newFriendAdapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * 请求 Outlook最近联系人
     */
    private void RequestOutLookContact()
    {
        // Called from doInBackground, so this synchronous HTTP request runs on the background
        // thread.
        if (isNeedUpdate())
        {
            // 获取MPHttp 请求对象
            final RequestOutLooktRequest request = new RequestOutLooktRequest();
            
            // 发送同步请求
            final MPHttpResult httpResult = MPHttpManager.syncRequest(request);
            
            // 处理异常
            if (null != httpResult && null != httpResult.getError())
            {
                // The error is posted to the main handler because the error policy shows UI, which
                // must run on the main thread.
                W3mApp.getInstance().getMainHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(new DefaultShowErrorPolicy(NewFriendsActivity.this));
                        errorHandler.dealException(request, httpResult.getError());
                        LogTools.e(TAG, httpResult.getError());
                    }
                });
            }
        }
    }
    
    /**
     * 进入页面时是否需要要更新Outlook 数据
     */
    private boolean isNeedUpdate()
    {
        boolean flag = true;
        
        // 第一次进入页面更新outlook数据
        if (isFirstIn)
        {
            isFirstIn = false;
        }
        else
        {
            flag = false;
            return flag;
        }
        
        // 14天更新outlook联系人数据
        long time = SharedPreferencesUtils.getInstance().getNewFriendsUpdateTime();
        // Zero means no update time is stored, so the fetch goes ahead; if the interval Utils
        // reports is 10 days it is skipped, and at 15 days it runs.
        if (time != 0)
        {
            Date lastDate = new Date(time);
            int offSet = Utils.intervalDayWithNow(lastDate);
            if (offSet <= 14)
            {
                flag = false;
            }
        }
        
        return flag;
    }
    
    // 新朋友信息Task
    private class NewFriendsTask extends DBAsyncTask<Void, Void, List<ContactNewFriendEntity>>
    {
        
        IW3ProgressDialog pdialog;
        
        @Override
        protected void onPreExecute()
        {
            // Dismisses a dialog left over from a previous run before a new one is shown.
            if (pdialog != null && pdialog.isShowing())
            {
                pdialog.dismiss();
                pdialog = null;
            }
            pdialog = IMDialogFactory.getInstance().createProgressDialog(NewFriendsActivity.this, IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
            pdialog.show();
        }
        
        @Override
        protected List<ContactNewFriendEntity> doInBackground(Void params)
        {
            // 查询数据库，并在内存中创建关系
            RequestOutLookContact();
            
            // When there are no new contacts, groupDatas stays null and the adapter is given null.
            List<ContactEntity> news = ContactDBHelper.getInstance().findNewContactAndSort();
            List<ContactNewFriendEntity> groupDatas = null;
            if (news != null && !news.isEmpty())
            {
                // 获取所有通讯录成员数据
                List<ContactEntity> contactsVos = ContactDBHelper.getInstance().findContacts();
                // 将通讯录成员放入map，判断是否为通讯录好友
                Map<String, String> contactAccounts = new HashMap<String, String>();
                if (contactsVos != null)
                {
                    for (ContactEntity entiry : contactsVos)
                    {
                        // The value "" only marks presence; keys are lowercased so the lookup
                        // below ignores case.
                        contactAccounts.put(entiry.contactsId == null ? null : entiry.contactsId.toLowerCase(), "");
                    }
                }
                
                groupDatas = new ArrayList<ContactNewFriendEntity>();
                for (ContactEntity vo : news)
                {
                    ContactNewFriendEntity newFriendVo = ContactNewFriendEntity.fromContact(vo);
                    
                    newFriendVo.getNameAndEmployId();
                    
                    // 设置部门
                    String dep = newFriendVo.department;
                    if (dep == null)
                    {
                        // Replaces a null department with an empty string.
                        newFriendVo.department = "";
                    }
                    // A non-null map value means the account is in the stored contacts, so the
                    // entry counts as a friend.
                    boolean isMyFriend = contactAccounts.get(newFriendVo.contactsId.toLowerCase()) != null;
                    newFriendVo.isMyFriend = isMyFriend;
                    // 设置头像
                    if (isMyFriend)
                    {
                        // The icon from the contact row is copied only for friends; other entries
                        // keep whatever fromContact set.
                        newFriendVo.iconUrl = vo.iconUrl;
                    }
                    
                    // 设置是否为用户自己的通讯录
                    String contactGroupType = vo.contactsType;
                    // Any type other than NEW_FRIEND, compared ignoring case, counts as coming
                    // from Outlook.
                    newFriendVo.isFromOutlook = !ContactType.NEW_FRIEND.equalsIgnoreCase(contactGroupType);
                    groupDatas.add(newFriendVo);
                }
            }
            return groupDatas;
        }
        
        @Override
        protected void onPostExecute(List<ContactNewFriendEntity> result)
        {
            // The spinner is dismissed before the result is bound, whether or not the result is
            // null.
            if (pdialog != null && pdialog.isShowing())
            {
                pdialog.dismiss();
            }
            newFriendAdapter.setDatas(result);
        }
    }
}
