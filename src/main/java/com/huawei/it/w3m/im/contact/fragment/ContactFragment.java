/*
 * Shows the contacts tab: a background task reads contacts from the local database into a lettered
 * list, under a header of entry points to other contact screens. A popup offers three one-key ways
 * to add friends: department colleagues, new contacts, or phone contacts matched by a server. Each
 * way ends in OneKeyAddFriendTask, which sends friend requests and saves the added contacts. The
 * shared flag adding blocks a second run while one is active. The network receiver clears that
 * flag and tells running tasks to stop. onAttach registers the receiver, onCreateView registers
 * the database observer, onStart runs the first load, and onDestroy removes the receiver and
 * observer.
 */
package com.huawei.it.w3m.im.contact.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.db.core.IMDbObserver;
import com.huawei.it.w3m.im.commom.db.core.IMObserverControll;
import com.huawei.it.w3m.im.commom.task.DBAsyncTask;
import com.huawei.it.w3m.im.commom.util.Sort;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.util.initialize.GlobalInitializer;
import com.huawei.it.w3m.im.commom.widget.IMLetterView;
import com.huawei.it.w3m.im.commom.widget.W3NetStateTipsBar;
import com.huawei.it.w3m.im.contact.adapter.ContactAdapter;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ColleagueEntity;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.it.w3m.im.contact.organization.db.ColleagueDBHelper;
import com.huawei.it.w3m.im.contact.task.RequestContactsListStreamerTask;
import com.huawei.it.w3m.im.contact.task.RequestContactsListTask;
import com.huawei.it.w3m.im.contact.task.UpdateDepartmentRequest;
import com.huawei.it.w3m.im.contact.task.UpdateUserMsgAndJidRequest;
import com.huawei.it.w3m.im.contact.ui.ContactDepartmentActivity;
import com.huawei.it.w3m.im.contact.ui.ContactGroupActivity;
import com.huawei.it.w3m.im.contact.ui.ContactSearchResultActivity;
import com.huawei.it.w3m.im.contact.ui.HotlineActivity;
import com.huawei.it.w3m.im.contact.ui.NewFriendsActivity;
import com.huawei.it.w3m.im.contact.ui.OrganizationListActivity;
import com.huawei.it.w3m.im.contact.ui.VcardActivity;
import com.huawei.it.w3m.im.contact.util.ContactUtils;
import com.huawei.it.w3m.im.subscription.ui.PubsubActivity;
import com.huawei.it.w3m.im.xmpp.action.XmppContactAction;
import com.huawei.it.w3m.im.xmpp.core.exception.XmppException;
import com.huawei.w3.mobile.core.autotab.AutoTabFragment;
import com.huawei.w3.mobile.core.autotab.AutoTabInfo;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.exception.MPHttpExceptionHandler;
import com.huawei.w3.mobile.core.http.exception.show.DefaultShowErrorPolicy;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.DisplayUtils;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.NetworkUtils;
import com.huawei.w3.mobile.core.widget.MPImageButton;
import com.huawei.w3.osgi.BundleTile;

import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 通讯录一级界面
 */
public class ContactFragment extends Fragment implements AutoTabFragment, BundleTile {
    /**
     * These three codes are the only parameter ContactsAsyncTask.doInBackground switches on: 1
     * reads the full local list, 2 reads new contacts not yet friends, and 3 reads department
     * colleagues not yet friends.
     */
    private final int TYPE_LOCALDATABASE = 1;

    private final int TYPE_ONEKEY_ADD_NEW_CONTENT = 2;

    private final int TYPE_ONEKEY_ADD_DEPARTMENT = 3;

    private ContactAdapter contactAdapter;

    private ListView contactListView;

    private AutoTabInfo tabObject;

    private Activity mActivity;

    private ContactsAsyncTask contactsAsyncTask;

    private IMLetterView letterView;

    private PopupWindow popwindow;

    private ContactObserver observer;

    private W3NetStateTipsBar netStateTipsBar;

    /**
     * Set only by OneKeyAddFriendListener when a run starts. It is cleared by
     * OneKeyAddFriendTask.onPostExecute, by PhoneContactsMatchRequestTask on error or empty
     * result, by the cancel row, and by netStatusReceiver. While it is true, popup rows only show
     * a toast and observer reloads are skipped.
     */
    private boolean adding = false;

    /**
     * Kept in a field so netStatusReceiver can clear isConnect on the running instance. It is
     * replaced on each run, so only the latest instance can be reached.
     */
    private OneKeyAddFriendTask oneKeyAddFriendTask;

    /**
     * Progress view shown when a one-key run starts. It is hidden on every path that ends the run.
     */
    private View addFriendMessage;

    /**
     * Held for the same reason as oneKeyAddFriendTask: the receiver needs it to stop the batch
     * polling loop.
     */
    private PhoneContactsMatchRequestTask phoneContactsMatchRequestTask;

    @Override
    public void onStart() {
        super.onStart();
        // One task instance serves every local load; each one-key run has an instance of its own.
        if (contactsAsyncTask == null) {
            contactsAsyncTask = new ContactsAsyncTask(false);
        }
        contactsAsyncTask.execute(TYPE_LOCALDATABASE);
    }

    /**
     * mActivity may already have been set by setBundleActivity, so getActivity() only fills it
     * when it is still null.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // Paired with GlobalInitializer.destroy() in onDestroy.
        GlobalInitializer.getInstance().initBundle();

        if(mActivity == null){
            mActivity = getActivity();
        }
        
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered on every attach and unregistered in onDestroy only when
        // mActivity is non-null.
        getActivity().registerReceiver(netStatusReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.contact_activity, container, false);

        initTitleBar(mainView);
        initListView(mainView);
        initLetterView(mainView);

        addFriendMessage = mainView.findViewById(R.id.add_friend_message);

        // One observer instance is kept across view recreations. Registering it for ContactEntity
        // makes database changes reach ContactObserver.onChanged.
        if (observer == null) {
            observer = new ContactObserver();
        }
        IMObserverControll.getInstance().registerObserver(ContactEntity.class, observer);
        return mainView;
    }

    private void initTitleBar(View mainView) {
        RelativeLayout mTitleBar = (RelativeLayout)mainView.findViewById(R.id.titleBar);
        MPImageButton mRightButton = (MPImageButton)mTitleBar.findViewById(R.id.w3_right_button);
        mRightButton.setImageResource(R.drawable.w3s_nav_contactadd_button_selector);
        mRightButton.setBackgroundResource(0);
        mRightButton.setVisibility(View.VISIBLE);
        mRightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The popup is built lazily on the first tap. After that the same button toggles
                // it between shown and dismissed.
                if (popwindow == null) {
                    initRightButtonPopupWindow();
                }
                if (popwindow.isShowing()) {
                    popwindow.dismiss();
                    
                } else {
                    // The window is MATCH_PARENT in both directions, so it anchors at the bottom
                    // centre with zero offsets and covers the screen.
                    popwindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);// 显示窗口
                }
            }
        });
        TextView mTitleText = (TextView)mTitleBar.findViewById(R.id.w3_title);
        mTitleText.setText(mActivity.getString(R.string.w3s_contact));
    }

    private void initRightButtonPopupWindow() {

        View popShowView = View.inflate(mActivity, R.layout.popupwindow_addfriend, null);
        // Touches that reach the content view itself, rather than one of its clickable rows,
        // dismiss the window. The return value depends on whether performClick reported a click
        // listener.
        popShowView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popwindow.dismiss();
                return !v.performClick();
            }
        });

        // One listener serves all four rows and branches on the clicked view's id.
        OneKeyAddFriendListener onkeyAddFriendListener = new OneKeyAddFriendListener();
        popShowView.findViewById(R.id.add_department_friend).setOnClickListener(onkeyAddFriendListener);
        popShowView.findViewById(R.id.add_new_friend).setOnClickListener(onkeyAddFriendListener);
        popShowView.findViewById(R.id.add_phone_contact_friend).setOnClickListener(onkeyAddFriendListener);
        popShowView.findViewById(R.id.cancel_add_friend).setOnClickListener(onkeyAddFriendListener);

        popwindow = new PopupWindow(getActivity());

        popwindow.setFocusable(true);
        popwindow.setContentView(popShowView);
        popwindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popwindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        popwindow.setBackgroundDrawable(new ColorDrawable(0));
        popwindow.setAnimationStyle(R.style.w3m_hotline_popWindow_anim_style);

    }

    private void initListView(View mainView) {

        ListViewHeaderOnClickListener listViewHeaderOnClickListener = new ListViewHeaderOnClickListener();

        View headerView = View.inflate(mActivity, R.layout.contact_list_header, null);

        headerView.findViewById(R.id.newFriendLayout).setOnClickListener(listViewHeaderOnClickListener);
        headerView.findViewById(R.id.groupLayout).setOnClickListener(listViewHeaderOnClickListener);
        headerView.findViewById(R.id.departmentLayout).setOnClickListener(listViewHeaderOnClickListener);
        headerView.findViewById(R.id.hotlineLayout).setOnClickListener(listViewHeaderOnClickListener);
        headerView.findViewById(R.id.pubsubLayout).setOnClickListener(listViewHeaderOnClickListener);
        // 搜索框点击事件
        headerView.findViewById(R.id.searchcontainer).setOnClickListener(listViewHeaderOnClickListener);

        contactListView = (ListView)mainView.findViewById(R.id.contactListView);
        contactListView.setHeaderDividersEnabled(false);
        contactListView.setFooterDividersEnabled(false);
        // The header is added before setAdapter, so every contact row sits one list position below
        // its adapter index.
        contactListView.addHeaderView(headerView);
        contactAdapter = new ContactAdapter();
        contactListView.setAdapter(contactAdapter);

        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header shifts positions by one. For example, tapping the first contact gives
                // position 1, which maps to adapter item 0. Items the adapter returns as null open
                // nothing.
                ContactEntity item = (ContactEntity)contactAdapter.getItem(position - 1);
                if (item != null) {
                    Intent mIntent = new Intent(mActivity, VcardActivity.class);
                    mIntent.putExtra("w3account", item.contactsId);
                    mActivity.startActivity(mIntent);
                }
            }
        });

        // The tips bar lives inside the list header, so it scrolls with the list. onHiddenChanged
        // toggles its visibility.
        netStateTipsBar = new W3NetStateTipsBar(mActivity, headerView);
        // The close view gets 20 dp of right padding, converted to pixels for the current density.
        netStateTipsBar.getCloseView().setPadding(0, 0, DisplayUtils.dip2px(mActivity, 20), 0);

    }

    private void initLetterView(View mainView) {
        letterView = (IMLetterView)mainView.findViewById(R.id.letterView);
        letterView.setTextContent(Sort.getInstance().getLetters());
        letterView.setTextSize(DisplayUtils.sp2px(W3mApp.getInstance(), 13));
        letterView.setTextColor(mActivity.getResources().getColor(R.color.mpletter_view_text));
        letterView.setLetterViewBackgroundColor(mActivity.getResources().getColor(R.color.mpletter_view_bg));
        letterView.setOnLetterListener(new IMLetterView.LetterListener() {
            @Override
            public void onTouchPosition(String string) {

                // The adapter returns -1 when no contact falls under the touched letter, and then
                // the list stays put. Otherwise the header count is added; for example, adapter
                // position 5 with one header selects list row 6.
                int position = contactAdapter.getPositionForSection(string);
                if (position > -1) {
                    contactListView.setSelection(contactListView.getHeaderViewsCount() + position);
                }
            }
        });
    }

    private class ContactsAsyncTask extends DBAsyncTask<Integer, Void, List<ContactEntity>> {
        /**
         * Fixed per instance: a one-key instance hands its result to the add-friend task, the
         * shared instance fills the adapter.
         */
        private final boolean oneKeyTask;

        ContactsAsyncTask(boolean oneKeyTask) {
            this.oneKeyTask = oneKeyTask;
        }

        @Override
        protected List<ContactEntity> doInBackground(Integer param) {
            List<ContactEntity> list = null;
            switch (param) {
                case TYPE_LOCALDATABASE:
                    list = ContactDBHelper.getInstance().findContacts();
                    break;
                case TYPE_ONEKEY_ADD_NEW_CONTENT:
                    list = ContactDBHelper.getInstance().findNewContactsNotInFreind();
                    break;
                case TYPE_ONEKEY_ADD_DEPARTMENT:
                    list = getDepartmentContactsNotInFriend();
                    break;
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<ContactEntity> result) {
            if (oneKeyTask) {
                if (result == null || result.size() == 0) {
                    addFriendMessage.setVisibility(View.GONE);
                    Toast.makeText(mActivity, mActivity.getString(R.string.w3_no_add_info), Toast.LENGTH_SHORT).show();
                }
                // This still runs when the result is empty. The task then returns
                // RESULT_CODE_NOTHING, and its onPostExecute is what clears adding.
                oneKeyAddFriendTask = new OneKeyAddFriendTask();
                oneKeyAddFriendTask.execute(result);
            } else {
                // An empty result is passed on as null rather than as an empty list.
                if (contactAdapter != null) {
                    if (result == null || result.isEmpty()) {
                        contactAdapter.setDatas(null);

                    } else {
                        contactAdapter.setDatas(result);
                    }
                }
            }
        }
    }

    private class ContactObserver implements IMDbObserver {

        @Override
        public void onChanged() {
            // The reload runs only outside one-key mode. While a one-key add is running, database
            // changes do not refresh the list. OneKeyAddFriendTask clears adding and reloads
            // itself when it succeeds.
            if (contactsAsyncTask != null && !adding) {
                contactsAsyncTask.execute(TYPE_LOCALDATABASE);
            }
        }
    }

    /**
     * 获取自己所在部组里面还没加你为好友的好友
     */
    private List<ContactEntity> getDepartmentContactsNotInFriend() {
        // toLowerCase() without arguments uses the default locale. The same lowercased account is
        // used to find the user's own record and to exclude it from the result.
        String account = Commons.getUserName().toLowerCase();

        List<ContactEntity> list = null;
        ContactEntity self = ContactDBHelper.getInstance().findByAccount(account);
        // If the user's own contact record is not stored locally, it is fetched by a synchronous
        // request. This runs on the task's background thread.
        if(self == null){
            //防止通讯录没抓取，先请求自己的详细信息
            UpdateUserMsgAndJidRequest msgAndJidManager = new UpdateUserMsgAndJidRequest(W3mApp.getInstance());
            self = msgAndJidManager.execute(account);
        }
        // Without a record or a department code the method returns null. ContactsAsyncTask then
        // shows the "nothing to add" toast, and OneKeyAddFriendTask ends with RESULT_CODE_NOTHING.
        if (self != null && !TextUtils.isEmpty(self.departmentCode)) {
            ColleagueDBHelper helper = ColleagueDBHelper.getInstance();
            List<String> friends = ContactDBHelper.getInstance().findAllAccountByType(ContactType.CONTACT);
            // 去除自己
            friends.add(account);
            List<ColleagueEntity> notFriends = helper.findDepartmentNotInFriend(self.departmentCode, friends);

            // 同事表中无未添加好友的数据，执行下载同事操作
            if (notFriends == null || notFriends.isEmpty()) {

                // A download happens only when getLastUpdateDuration returns a value above 0.
                // Otherwise an empty colleague query yields null.
                if (ContactDepartmentActivity.getLastUpdateDuration(self.departmentCode) > 0) {
                    UpdateDepartmentRequest request = new UpdateDepartmentRequest(self.departmentCode);
                    // A null result, an error, or an empty downloaded list each return null. In
                    // those cases the colleague table is not queried a second time.
                    MPHttpResult httpResult = MPHttpManager.syncRequest(request);
                    if (httpResult == null) {
                        return list;
                    }

                    if (httpResult.getError() != null) {
                        LogTools.e(ContactFragment.class.getSimpleName(), httpResult.getError());
                        return list;
                    }

                    List<ColleagueEntity> contactList = Utils.convertObjectListByClass(
                            (List)httpResult.getEntity(), ColleagueEntity.class);

                    if (contactList == null || contactList.isEmpty()) {
                        return list;
                    }

                    // The downloaded list is only checked for being non-empty. The result still
                    // comes from querying the colleague table again with the same exclusions.
                    notFriends = helper.findDepartmentNotInFriend(self.departmentCode, friends);
                } else {
                    return list;
                }
            }

            list = ContactUtils.convertColleague(notFriends);

        }

        return list;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Whenever the tab is shown or hidden, the tips bar is shown exactly when no connectivity
        // is available.
        super.onHiddenChanged(hidden);
        if (netStateTipsBar != null) {
            if (NetworkUtils.isConnectivityAvailable()) {
                netStateTipsBar.setVisibility(View.GONE);
            } else {
                netStateTipsBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mActivity != null) {
            getActivity().unregisterReceiver(netStatusReceiver);

            if (observer != null) {
                // This undoes the registrations made in onAttach and onCreateView.
                IMObserverControll.getInstance().unRegisterObserver(ContactEntity.class, observer);
            }
        }
        if (netStateTipsBar != null) {
            netStateTipsBar.unregisterReceiver();
        }
        if (letterView != null) {
            letterView.removeOverLay();
        }
        
        GlobalInitializer.getInstance().destroy();
        super.onDestroy();
    }

    public void initAutoTab(int index) {
        // Called by the tab host with this tab's index. It builds the tab icons and then triggers
        // GlobalInitializer's main-loading step.
        tabObject = new AutoTabInfo(index);
        Resources resource = W3mApp.getInstance().getResources();
        tabObject.setNormalDrawable(resource.getDrawable(R.drawable.tab_contact_normal));
        tabObject.setSelectedDrawable(resource.getDrawable(R.drawable.tab_contact_selected));
        
        GlobalInitializer.getInstance().onMainLoading();
    }

    public AutoTabInfo getTabObject() {
        return tabObject;
    }

    public void setBundleActivity(Activity activity) {
        mActivity = activity;
    }

    @Override
    public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
        // Inflation uses the activity passed to setBundleActivity when one is present, and falls
        // back to the fragment's own inflater otherwise.
        return mActivity != null ? LayoutInflater.from(mActivity) : super.getLayoutInflater(savedInstanceState);
    }

    /**
     * 网络变化广播接收器
     */
    BroadcastReceiver netStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (!Utils.isMobileNetworkAvailable(context)) {
                    adding = false;
                    if (addFriendMessage != null) {
                        addFriendMessage.setVisibility(View.GONE);
                    }
                    Toast.makeText(mActivity, R.string.w3s_attention_net_no_login, Toast.LENGTH_SHORT).show();

                    if (oneKeyAddFriendTask != null) {
                        oneKeyAddFriendTask.isConnect = false;
                    }
                    if (phoneContactsMatchRequestTask != null) {
                        phoneContactsMatchRequestTask.isConnect = false;
                    }
                }
            }
        }
    };

    private class ListViewHeaderOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            switch (v.getId()) {
            // 新的朋友
                case R.id.newFriendLayout:
                    intent.setClass(mActivity, NewFriendsActivity.class);
                    break;
                // 群聊
                case R.id.groupLayout:
                    intent.setClass(mActivity, ContactGroupActivity.class);
                    
                    break;
                // 部组
                case R.id.departmentLayout:
                    intent.setClass(mActivity, OrganizationListActivity.class);
                    break;
                // 热线
                case R.id.hotlineLayout:
                    intent.setClass(mActivity, HotlineActivity.class);
                    break;
                // 公众号
                case R.id.pubsubLayout:
                    intent.setClass(mActivity, PubsubActivity.class);
                    break;
                case R.id.searchcontainer:
                    intent.setClass(mActivity, ContactSearchResultActivity.class);
                    break;
                default:
                    break;
            }
            startActivity(intent);
        }
    }

    private class OneKeyAddFriendListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Every row dismisses the popup first, even when the run is then refused.
            if (popwindow != null && popwindow.isShowing()) {
                popwindow.dismiss();
            }
            if (adding) {
                Toast.makeText(mActivity, R.string.one_key_adding_friend, Toast.LENGTH_SHORT).show();
            } else {
                // Connectivity is checked only when a run starts. A later loss of connection is
                // handled by netStatusReceiver.
                if (!NetworkUtils.isConnectivityAvailable()) {
                    Toast.makeText(mActivity, R.string.clock_ping_ip_error, Toast.LENGTH_SHORT).show();
                } else {
                    // adding is set before the switch, so the cancel branch has to reset it. If a
                    // run is already active, the cancel row only shows the "adding" toast.
                    adding = true;
                    switch (v.getId()) {
                        case R.id.add_department_friend:
                            addFriendMessage.setVisibility(View.VISIBLE);
                            // Department and new-contact runs use a one-key ContactsAsyncTask,
                            // whose result feeds OneKeyAddFriendTask. The phone run instead goes
                            // through PhoneContactsMatchRequestTask.
                            new ContactsAsyncTask(true).execute(TYPE_ONEKEY_ADD_DEPARTMENT);

                            break;  
                        case R.id.add_new_friend:
                            addFriendMessage.setVisibility(View.VISIBLE);
                            new ContactsAsyncTask(true).execute(TYPE_ONEKEY_ADD_NEW_CONTENT);
                            break;
                        case R.id.add_phone_contact_friend:
                            addFriendMessage.setVisibility(View.VISIBLE);
                            phoneContactsMatchRequestTask = new PhoneContactsMatchRequestTask();
                            phoneContactsMatchRequestTask.execute();
                            break;
                        case R.id.cancel_add_friend:
                            adding = false;
                            break;

                    }
                }
            }
        }
    }

    private class OneKeyAddFriendTask extends AsyncTask<Object, Void, Integer> {
        private static final int RESULT_CODE_NET_EXCEPTION = 1;

        private static final int RESULT_CODE_XMPP_EXCEPTION = 2;

        private static final int RESULT_CODE_SUCCESS = 3;

        private static final int RESULT_CODE_NOTHING = 4;

        private boolean isConnect = true;

        @Override
        protected Integer doInBackground(Object... params) {
            // The list arrives as a plain Object. For null or empty input, onPostExecute only
            // clears adding and hides the view, because the caller has already shown the "nothing
            // to add" toast.
            if (params == null || params.length == 0 || params[0] == null) {
                return RESULT_CODE_NOTHING;
            }
            List<ContactEntity> contacts = Utils.convertObjectListByClass((List)params[0],
                    ContactEntity.class);
            if (contacts == null || contacts.isEmpty()) {
                return RESULT_CODE_NOTHING;
            }
            try {
                // isConnect is checked before each request, and saveAll runs only after the whole
                // loop. For example, with 5 contacts and the network dropping after 2 requests,
                // the result is NET_EXCEPTION and none of the 5 is saved locally.
                for (ContactEntity contact : contacts) {
                    if (!isConnect) {
                        return RESULT_CODE_NET_EXCEPTION;
                    }
                    XmppContactAction.getInstance().addFriend(contact.contactsId);
                    // Each sent contact is retyped as CONTACT and given Id 0 before the batch
                    // save.
                    contact.contactsType = ContactType.CONTACT;
                    contact.Id = 0;
                }

                ContactDBHelper.getInstance().saveAll(contacts);

            } catch (XmppException e) {
                e.printStackTrace();
                return RESULT_CODE_XMPP_EXCEPTION;
            }
            return RESULT_CODE_SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            adding = false;
            addFriendMessage.setVisibility(View.GONE);
            if (result != RESULT_CODE_NOTHING) {
                // Both failure codes show the same disconnected toast.
                if (result == RESULT_CODE_NET_EXCEPTION || result == RESULT_CODE_XMPP_EXCEPTION) {
                    Toast.makeText(mActivity, R.string.error_network_disconnected, Toast.LENGTH_SHORT).show();
                } else if (result == RESULT_CODE_SUCCESS) {
                    Toast.makeText(mActivity, R.string.w3_success, Toast.LENGTH_SHORT).show();
                    // The shared instance is no one-key instance, so the reloaded list goes to the
                    // adapter instead of starting another add.
                    contactsAsyncTask.execute(TYPE_LOCALDATABASE);
                }
            }
        }
    }

    private class PhoneContactsMatchRequestTask extends AsyncTask<Void, Void, MPHttpResult> {
        private static final int RESULT_CODE_REQUEST_BATCH_ID_ERROR = 1;

        /** The batch is polled at most this often, 300 ms apart: one minute. */
        private static final int MAX_BATCH_POLLS = 200;

        private boolean isConnect = true;

        /**
         * This stays 0 unless an error path sets it. onPostExecute branches on it before looking
         * at the result.
         */
        private int resultCode;

        @Override
        protected MPHttpResult doInBackground(Void... params) {

            // With no phone numbers, null is returned while resultCode is still 0, so
            // onPostExecute shows the "nothing to add" tip.
            String phoneNumbers = getPhoneContactNumbers();
            if (phoneNumbers.length() == 0) {
                return null;
            }
            RequestContactsListStreamerTask contactsListStreamerRequest = new RequestContactsListStreamerTask(
                    getActivity(), phoneNumbers);
            // The first request sends every number and returns a batch id. The polling requests
            // then fetch the matched list for that id.
            MPHttpResult result = MPHttpManager.syncRequest(contactsListStreamerRequest);

            if (result == null || result.getError() != null) {
                resultCode = RESULT_CODE_REQUEST_BATCH_ID_ERROR;
            } else {
                // The entity is cast to Integer and unboxed. A batch id of -1 is treated as an
                // error.
                int batchId = (Integer)result.getEntity();

                if (batchId != -1) {
                    // Polls the batch every 300 ms until a response carries an entity, at most
                    // MAX_BATCH_POLLS times or until the network receiver clears isConnect.
                    int polls = 0;
                    while (isConnect && polls++ < MAX_BATCH_POLLS) {
                        RequestContactsListTask contactsListRequest = new RequestContactsListTask(getActivity(), batchId);
                        result = MPHttpManager.syncRequest(contactsListRequest);
                        if (result == null || result.getEntity() == null) {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Returned with resultCode still 0, so onPostExecute takes the
                            // conversion branch.
                            return result;
                        }

                    }
                    // No list came: this ends like a batch-id error, with no response to report.
                    resultCode = RESULT_CODE_REQUEST_BATCH_ID_ERROR;
                    result = null;
                } else {
                    resultCode = RESULT_CODE_REQUEST_BATCH_ID_ERROR;
                }
            }

            // Reached after a batch-id error or after polling stopped.
            return result;
        }

        @Override
        protected void onPostExecute(MPHttpResult result) {
            // In this branch, result is non-null when the first request came back with an error or
            // with batch id -1. Its error is handed to the exception handler.
            if (resultCode == RESULT_CODE_REQUEST_BATCH_ID_ERROR) {
                adding = false;
                addFriendMessage.setVisibility(View.GONE);
                if (result != null) {
                    @SuppressWarnings("deprecation")
                    MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(new DefaultShowErrorPolicy(
                            getActivity()));
                    errorHandler.dealException(result.getError());
                }
            } else if (result == null) {
                showTip();
            } else {
                // The server's list is filtered in place to drop existing friends and the user's
                // own account. Whatever remains is sent to OneKeyAddFriendTask.
                List<ContactEntity> newContacts = Utils.convertObjectListByClass((List)result
                        .getEntity(), ContactEntity.class);

                removeExistContact(newContacts);

                // For example, if the server matches 3 numbers and 2 are already friends while 1
                // is the user, nothing is left and only the tip is shown.
                if (newContacts.size() == 0) {
                    showTip();
                } else {
                    oneKeyAddFriendTask = new OneKeyAddFriendTask();
                    oneKeyAddFriendTask.execute(newContacts);
                }
            }

        }

        private void showTip() {
            adding = false;
            addFriendMessage.setVisibility(View.GONE);
            Toast.makeText(mActivity, R.string.w3_no_add_info, Toast.LENGTH_SHORT).show();
        }

        /**
         * Removal goes through the ListIterator so the list can shrink while it is walked. Each
         * contains call scans the whole account list.
         */
        private void removeExistContact(List<ContactEntity> newContacts) {
            List<String> contacts = ContactDBHelper.getInstance().findAllAccountByType(ContactType.CONTACT);
            // 去除自己
            String self = Commons.getUserName().toLowerCase(Locale.getDefault());
            contacts.add(self);

            ListIterator<ContactEntity> it = newContacts.listIterator();
            while (it.hasNext()) {
                ContactEntity contact = it.next();
                if (contacts.contains(contact.contactsId)) {
                    it.remove();
                }
            }
        }

        private String getPhoneContactNumbers() {
            // Everything except digits, commas and plus signs is stripped. For example, "(010)
            // 12-34" becomes "0101234".
            Pattern p = Pattern.compile("[^0-9,+]"); // 不匹配0-9，+的其他字符
            StringBuilder contacts = new StringBuilder();
            ContentResolver cr = getActivity().getContentResolver();
            // The outer cursor walks every contact. For each one, a separate query reads its phone
            // rows, with the contact id concatenated into the selection.
            Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

            int index = -1;
            int contactNumberIndex = -1;
            while (cursor.moveToNext()) {
                // Column indexes are looked up on the first row and reused for all later rows.
                if (index == -1) {
                    index = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                }
                String ContactId = cursor.getString(index);

                // 根据contactId查询电话
                Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + ContactId, null, null);

                while (pCur.moveToNext()) {
                    if (contactNumberIndex == -1) {
                        contactNumberIndex = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    }

                    String PhoneNumber = pCur.getString(contactNumberIndex);
                    // 过滤无效字符
                    if (!TextUtils.isEmpty(PhoneNumber)) {
                        String phone = p.matcher(PhoneNumber).replaceAll("").trim();
                        // Each number is followed by a comma, so two numbers give "123,456,". A
                        // number that becomes empty after filtering still adds a bare comma.
                        contacts.append(phone.concat(","));
                    }
                }
                // Each phone cursor is closed inside the loop. The contacts cursor is closed after
                // the loop.
                pCur.close();
            }

            cursor.close();
            return contacts.toString();
        }
    }
}
