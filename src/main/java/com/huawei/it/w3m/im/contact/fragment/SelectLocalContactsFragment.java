/*
 * Lets the user pick chat contacts from the local contact database for the hosting
 * SelectContactsActivity, which owns the shared selection map, the selection limit and the search
 * box. A background task queries contacts matching searchKey, refills w3sContacts and the
 * per-letter counts that drive the section indexer and letter bar, then refreshes the adapter.
 * Taps on rows, on the self header or on entries returned by the enterprise search go through
 * switchResult or processEnterpriseContact, which check the activity's limit before adding. In
 * task-manager mode the first query also preselects the activity's employee numbers, fetching
 * unknown ones from the server and saving them locally.
 */
package com.huawei.it.w3m.im.contact.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.task.BatchUserInfoRequest;
import com.huawei.it.w3m.im.commom.task.DBAsyncTask;
import com.huawei.it.w3m.im.commom.ui.SelectGroupActivity;
import com.huawei.it.w3m.im.commom.util.ShareHelper;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.widget.IMLetterView;
import com.huawei.it.w3m.im.commom.widget.W3SLetterBar;
import com.huawei.it.w3m.im.contact.adapter.ShareContactsAdapter;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.it.w3m.im.contact.ui.SearchEnterpriseActivity;
import com.huawei.it.w3m.im.contact.ui.SelectContactsActivity;
import com.huawei.it.w3m.im.contact.widget.PinnedHeaderListView;
import com.huawei.it.w3m.im.contact.widget.W3SSectionIndexer;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.exception.MPHttpExceptionHandler;
import com.huawei.w3.mobile.core.http.exception.show.DefaultShowErrorPolicy;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;

import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * 说明:选择本地联系人
 */
@Deprecated
public class SelectLocalContactsFragment extends Fragment {
    /**
     * 选择联系人
     */
    private SelectContactsActivity activity;

    /**
     * 选择本地联系人中分组根布局
     */
    private LinearLayout groupLl;
    /**
     * 放置通讯录联系人的list
     */
    private PinnedHeaderListView listView;
    /**
     * listview在无好友时的显示
     */
    private View emptyView;
    /**
     * 字母滑动条
     */
    private W3SLetterBar letterBar;
    /**
     * 联系人适配器
     */
    private ShareContactsAdapter friendAdapter;
    /**
     * 每个字母出现的次数
     */
    private int[] indexerCounts;
    /**
     * 部分首字母用于索引
     */
    private W3SSectionIndexer listIndexer;
    /**
     * 本地联系人的查询字符
     */
    private String searchKey = "";

    /**
     * Local contacts from the latest query, refilled in place by getIndexerCounts after each
     * query; the adapter was built with this list object.
     */
    private ArrayList<ContactEntity> w3sContacts = new ArrayList<ContactEntity>();

    /**
     * Contacts picked through the enterprise search or the task-manager preload, kept unique by
     * contactsId; the letter-bar jump skips this many rows, counting them as sitting above the
     * local contacts.
     */
    private ArrayList<ContactEntity> enterpriseContacts = new ArrayList<ContactEntity>();

    /**
     * Footer row that opens the enterprise search; made visible only while a search key is set.
     */
    private LinearLayout footerView;

    /**
     * Created once in initData and executed again by searchW3s for each new key.
     */
    private SelectLocalContactsTask localContactsTask;

    /**
     * Fallback avatar for the self header row.
     */
    private Drawable defaultImage = W3mApp.getInstance().getResources().getDrawable(R.drawable.chat_default_head);

    public static SelectLocalContactsFragment newInstance() {
        final SelectLocalContactsFragment f = new SelectLocalContactsFragment();
        return f;
    }

    /**
     * fragment关联到activity时的回调
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast is unconditional, so this fragment can only be attached to a
        // SelectContactsActivity; any other host throws ClassCastException.
        this.activity = (SelectContactsActivity)activity;
    }

    /**
     * fragment删除时的回调
     */
    @Override
    public void onDestroy() {
        if (letterBar != null) {
            letterBar.removeOverLay();
        }
        super.onDestroy();
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) { 
    	super.onHiddenChanged(hidden);
    	// When hidden, the current key is handed back to the activity's search box; when shown
    	// again, the key is reset so the next query starts unfiltered.
    	if(hidden){
    		activity.setQueryText(searchKey); 	
    	}else{
    		searchKey = "";
    	}    	
    }

    /**
     * 创建界面
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.w3s_select_local_contacts, container, false);
        groupLl = (LinearLayout)view.findViewById(R.id.start_chat_group_rl);
        // The group row stays hidden unless the activity allows picking groups; onPostExecute
        // re-shows it only under the same condition.
        if (!activity.getEnableSelectGroup()) {
            groupLl.setVisibility(View.GONE);
        }

        letterBar = (W3SLetterBar)view.findViewById(R.id.start_chat_friend_list_letter);
        listView = (PinnedHeaderListView)view.findViewById(R.id.start_chat_friend_list);
        // In task-manager mode a self header row is added here, before initListView sets the
        // adapter.
        if ("taskmanager".equals(activity.getFrom()))
        {
            customListView(listView);
        }

        emptyView = view.findViewById(R.id.w3s_footer);

        // Order matters: setupListFooterView must create footerView before initListView adds it,
        // and onPostExecute relies on listIndexer, footerView and the listeners set up by the
        // calls that follow.
        initData();
        setupListFooterView();
        initListView();
        setListener();
        return view;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Search input stays disabled until the query finishes and onPostExecute re-enables it.
        activity.setSearchViewEnable(false);
        localContactsTask = new SelectLocalContactsTask();
        localContactsTask.execute(0);

    }

    /**
     * 初始化显示联系人listview初始化
     */
    private void initListView() {
        // The indexer starts from the letter bar's letters; its counts are filled in by
        // onPostExecute.
        listIndexer = new W3SSectionIndexer(W3SLetterBar.letters);
        friendAdapter = new ShareContactsAdapter(activity, w3sContacts, enterpriseContacts,
                activity.getIsChecked(), listIndexer);
        listView.addFooterView(footerView);
        // The footer is attached to the list but hidden until a search key is set.
        footerView.setVisibility(View.GONE);
        listView.setAdapter(friendAdapter);
        listView.setPinnedHeaderView();
        friendAdapter.setPinnedHeaderVisible();
    }

    private void setupListFooterView() {
        footerView = new LinearLayout(getActivity());
        View v = View.inflate(getActivity(), R.layout.w3s_contact_list_footer, null);
        footerView.addView(v);
    }

    /**
     * 点击选择联系人好友事件的方法
     */
    private void setListener() {
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goEnterpriseSearch();
            }
        });

        //选择分享用户
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The footer row is matched by identity and opens the enterprise search instead of
                // toggling a contact.
                if (view.equals(footerView)) {
                    goEnterpriseSearch();
                } else {
                    // Adapter positions exclude header rows, so a tap on the self header gives a
                    // negative position and is skipped here; that header has its own click
                    // listener.
                    position = position - listView.getHeaderViewsCount();
                    if (position >= 0) {
                        final ContactEntity vo = friendAdapter.getItem(position);
                        // A contact without an id cannot be selected; a toast explains why.
                        if (TextUtils.isEmpty(vo.contactsId)) {
                            showToast(R.string.share_no_jid);
                        } else {
                            final ShareContactsAdapter.ViewHolder holder = (ShareContactsAdapter.ViewHolder)view.getTag();
                            CheckBox cb = holder.checkBox;
                            // Rows whose check box is disabled are ignored; otherwise the holder's
                            // account, name and current icon go to switchResult.
                            if (cb.isEnabled()) {
                                switchResult(cb, holder.w3account, holder.name, holder.icon.getDrawable(), vo);
                            }
                        }
                    }
                }
            }
        });

        groupLl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, SelectGroupActivity.class);
                // Started from the host activity, so the result is delivered to the activity
                // rather than to this fragment's onActivityResult.
                getActivity().startActivityForResult(intent, ShareHelper.REQUEST_CODE_SELECT_GROUP);
            }
        });

        // 监听右边view滑动的监听器
        letterBar.setOnLetterListener(new IMLetterView.LetterListener() {
            @Override
            public void onTouchPosition(String string) {
                if (listIndexer != null) {
                    // Example: touching a letter whose section starts at indexer position 5, with
                    // one header row and two enterprise contacts, selects list row 1 + 2 + 5 = 8;
                    // letters with a zero count are ignored.
                    int index = W3SLetterBar.getIndex(string);
                    if (listIndexer.getPositionForSection(index) > -1) {
                        if (indexerCounts[index] > 0) {
                            listView.setSelection(listView.getHeaderViewsCount() + enterpriseContacts.size()
                                    + listIndexer.getPositionForSection(index));
                        }
                    }
                }
            }
        });

        letterBar.setOnHeightListener(new W3SLetterBar.OnHeightListener() {
            @Override
            public void onChange() {
                // Resets the list to full height whenever the letter bar's height changes.
                setListViewHeight();
            }
        });
    }

    /**
     * Appends every result to w3sContacts (emptied beforehand by onPostExecute) and counts
     * contacts per sort letter. The position in "#ABCDEFGHIJKLMNOPQRSTUVWXYZ*" is the count index,
     * e.g. "#" goes to 0, "A" to 1 and "Z" to 26; letters not in that string are not counted. A
     * null or empty result hides the letter bar and returns all zeros.
     */
    private int[] getIndexerCounts(List<ContactEntity> result) {
        int[] counts = new int[W3SLetterBar.getLength()];
        if (result == null || result.isEmpty()) {
            letterBar.setHide(true);
        } else {
            for (ContactEntity mContactTemp : result) {
                w3sContacts.add(mContactTemp);
                int indexPosition = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ*".indexOf(mContactTemp.sortLetterName);
                if (-1 < indexPosition) {
                    counts[indexPosition]++;
                }
            }
        }
        return counts;
    }

    /**
     * 当勾选联系人状态发生变化时，更新listview可见条目中对应联系人的勾选状态
     */
    public void notifySelectedChange(String tag) {
        // 第一个可见条目的索引
        int first = listView.getFirstVisiblePosition();
        // 最后一个条目的索引
        int last = listView.getLastVisiblePosition();
        // getChildAt is indexed from the first visible row, so i runs from 0 to nums - 1 whatever
        // the scroll position; only the first enabled match is toggled, then the method returns.
        int nums = last - first + 1;
        for (int i = 0; i < nums; i++) {
            View view = listView.getChildAt(i);
            ShareContactsAdapter.ViewHolder holder = (ShareContactsAdapter.ViewHolder)view.getTag();
            if (holder != null && holder.w3account.equals(tag)) {
                CheckBox cb = holder.checkBox;
                if (cb != null && cb.isEnabled()) {
                    cb.toggle();
                    return;
                }
            }
        }
    }

    /**
     * 刷新联系人列表
     */
    public void notifyChange() {
        friendAdapter.notifyDataSetChanged();
    }

    /**
     * 设置listview高度
     */
    private void setListViewHeight() {
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Forces MATCH_PARENT height; called after each query and whenever the letter bar's height
        // changes.
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        listView.setLayoutParams(params);
    }

    /**
     * 按关键字搜索本地联系人
     */
    public void searchW3s(String key) {
        // Search mode hides the letter bar and the group row; onPostExecute restores them only
        // when the key is empty.
        letterBar.setHide(true);
        groupLl.setVisibility(View.GONE);
        searchKey = key;
        // Reuses the task object created in initData; the task reads searchKey when it runs.
        localContactsTask.execute(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the enterprise search result is handled here; the group picker reports to the
        // activity.
        if (requestCode == ShareHelper.REQUEST_CODE_SERACH && resultCode == Activity.RESULT_OK) {
            ContactEntity vo = (ContactEntity)data.getExtras().get("select_enterprise_contact_key");
            processEnterpriseContact(vo);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Selects a contact coming from outside the local list (enterprise search or task-manager
     * preload). size <= max - 1 means fewer than max are selected, e.g. with max 9 the contact is
     * admitted at 8 selected and refused with a toast at 9. A contact whose id matches a local
     * contact selects that local entry instead, unless it is already selected, and is not added to
     * enterpriseContacts.
     */
    private void processEnterpriseContact(ContactEntity contact) {
        if (contact != null) {
            if (activity.getIsChecked().size() <= activity.share_max_vo_count - 1) {

                for (ContactEntity w3sContact : w3sContacts) {
                    if (w3sContact.contactsId != null && w3sContact.contactsId.equals(contact.contactsId))
                    {
                        if (!activity.getIsChecked().containsKey(w3sContact.contactsId))
                        {
                            activity.onAddSelected(w3sContact.contactsId, w3sContact.nickName, null, w3sContact);
                            activity.setShowAll();
                        }
                        return;
                    }
                }

                // Otherwise the contact is appended to enterpriseContacts once per contactsId and
                // then selected; onAddSelected runs even when the id was already in the list.
                List<String> enterpriseAccount = new ArrayList<String>();
                for (ContactEntity enterpriseItem : enterpriseContacts) {
                    enterpriseAccount.add(enterpriseItem.contactsId);
                }
                //去重，通过jid过滤掉重复
                if (!enterpriseAccount.contains(contact.contactsId)) {
                    enterpriseContacts.add(contact);
                }
                activity.onAddSelected(contact.contactsId, contact.nickName, null, contact);
                activity.setShowAll();
            } else {
                String msg = String.format(getString(R.string.share_max_vo_count), activity.share_max_vo_count);
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();

            }

        }
    }

    private void showToast(int msgId) {
        Toast.makeText(activity, msgId, Toast.LENGTH_SHORT).show();
    }

    private void goEnterpriseSearch() {
        Intent intent = new Intent(activity, SearchEnterpriseActivity.class);
        intent.putExtra("Key_for_search_enterprise", searchKey);
        if ("taskmanager".equals(activity.getFrom()))
        {
            intent.putExtra("check_account",false);
        }
        ArrayList<String> jidList = new ArrayList<String>(activity.getIsChecked().keySet());
        intent.putStringArrayListExtra("jid", jidList);
        startActivityForResult(intent, ShareHelper.REQUEST_CODE_SERACH);
    }

    private void loadForTaskManager()
    {
        // Task-manager preload, run once after the first completed query.
        List<String> employeeNumbers = activity.getEmployeeNumbers();
        if (employeeNumbers != null && !employeeNumbers.isEmpty())
        {
            List<String>  netNumbers = new ArrayList<String>();
            for (String num: employeeNumbers)
            {
                ContactEntity contact = ContactDBHelper.getInstance().findByEmployeeId(num);
                // Unknown numbers get a placeholder whose nickName, employeeId and contactsId all
                // equal the number, so refreshEnterpriseContacts can later match server data by
                // employeeId against contactsId.
                if (contact == null)
                {
                    netNumbers.add(num);
                    contact = new ContactEntity();
                    contact.nickName = num;
                    contact.employeeId = num;
                    contact.contactsId = num;
                    contact.generateIconUrl();
                }
                processEnterpriseContact(contact);
            }
            if (!netNumbers.isEmpty())//数据库没有需要从服务器查询
            {
                // All missing numbers go into one batch request; its callback fills in the
                // placeholders.
                loadContactFromNet(netNumbers);
            }
        }
    }

    private void loadContactFromNet(List<String>  netNumbers)
    {
        String requestParams = BatchUserInfoRequest.getRequestMsgParamsByEmployeeId(netNumbers);
        BatchUserInfoRequest request = new BatchUserInfoRequest(requestParams);
        MPHttpManager.asyncRequest(request, new RequestContactsCallBack());
    }
    private void customListView(ListView listView)
    {
        // The self row is looked up by the employee id derived from the upper-cased login name; no
        // header is added if the database has no such contact.
        String selfAccount = Commons.getUserName().toUpperCase();
        String selfEmployeeId = XmppUtil.format2EmployeeId(selfAccount);
        final ContactEntity self = ContactDBHelper.getInstance().findByEmployeeId(selfEmployeeId);
        if (self != null)
        {
            View head = View.inflate(activity, R.layout.w3s_share_contact_item, null);
            // Reuses the contact item layout with the index letter and both contact-type markers
            // hidden.
            head.findViewById(R.id.indexer_tv).setVisibility(View.GONE);
            head.findViewById(R.id.enterprise_contact).setVisibility(View.GONE);
            head.findViewById(R.id.w3s_contact).setVisibility(View.GONE);
            // checkBox
            final CheckBox checkBox = (CheckBox)head.findViewById(R.id.checked);
            // friendIcon
            final ImageView icon = (ImageView)head.findViewById(R.id.friend_icon);
            TextView nameTv = (TextView)head.findViewById(R.id.friend_name);
            TextView departmentTv = (TextView)head.findViewById(R.id.friend_department);

            nameTv.setText(self.nickName);
            departmentTv.setText(self.primaryAndLastdeptname);
            Utils.setImageViewUrlFromBitmap(self.iconUrl, icon, defaultImage);
            listView.addHeaderView(head);
            // The click listener and preselection are set up only while under the selection limit;
            // otherwise the row is shown without a click action and a toast reports the limit.
            if (activity.getIsChecked().size() <= activity.share_max_vo_count - 1) {
                head.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        switchResult(checkBox, self.contactsId, self.name, icon.getDrawable(), self);
                    }
                });
                List<String> employeeNumbers = activity.getEmployeeNumbers();
                if (employeeNumbers != null && employeeNumbers.contains(selfEmployeeId))
                {
                    // Removing self from the activity's list keeps loadForTaskManager from
                    // processing it again as an enterprise contact; here it is selected with a
                    // null icon.
                    employeeNumbers.remove(selfEmployeeId);
                    switchResult(checkBox, self.contactsId, self.name, null, self);
                }
            }
            else
            {
                String msg = String.format(getString(R.string.share_max_vo_count), activity.share_max_vo_count);
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Toggles account in the activity's selection map and mirrors the change on cb. Removing is
     * always allowed; adding is refused at the limit, and the early return then leaves cb
     * unchanged so it stays in step with the map.
     */
    private void switchResult(CheckBox cb, String account, String name, Drawable drawable, ContactEntity contact)
    {
        if (activity.getIsChecked().containsKey(account)) {
            activity.getIsChecked().remove(account);
            activity.onDeleteSelected(account);
        } else {
            if (activity.getIsChecked().size() <= activity.share_max_vo_count - 1) {
                activity.onAddSelected(account, name, drawable, contact);
            } else {
                String msg = String.format(getString(R.string.share_max_vo_count), activity.share_max_vo_count);
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        cb.toggle();
    }

    private class RequestContactsCallBack implements com.huawei.w3.mobile.core.http.Callback {

        @Override
        public void onResponse(MPHttpResult result) {
            // The entity is converted to ContactEntity objects; a null or empty result leaves the
            // placeholders as they are.
            if (result != null && result.getEntity() != null) {
                List<ContactEntity> contactEntityList = Utils.convertObjectListByClass(
                        (List)result.getEntity(), ContactEntity.class);
                if (contactEntityList != null && !contactEntityList.isEmpty()) {
                    refreshEnterpriseContacts(contactEntityList);
                }

            }
        }

        @Override
        public void onFailure(Request<?> request, MPHttpException e) {
            // Failures are shown through the default error policy bound to the host activity.
            MPHttpExceptionHandler errorHandler = new MPHttpExceptionHandler(
                    new DefaultShowErrorPolicy(SelectLocalContactsFragment.this.activity));
            errorHandler.dealException(request, e);
        }
    }
    /**
     * <p/>
     * 功能描述:查询本地联系人
     */
    private class SelectLocalContactsTask extends DBAsyncTask<Integer, Void, List<ContactEntity>> {
        /**
         * first limits the task-manager preload to the first completed query, so later searches
         * that reuse this task don't reselect the employee numbers.
         */
        private boolean first = true;
        private boolean loadForTaskManager = false;
        SelectLocalContactsTask() {
            if ("taskmanager".equals(activity.getFrom()))
            {
                loadForTaskManager = true;
            }
        }
        
        @Override
        protected List<ContactEntity> doInBackground(Integer params) {
            // Queries with the current searchKey, limited to ContactType.CONTACT entries.
            return ContactDBHelper.getInstance().findContactsBySearchAndTpye(searchKey,
                    ContactType.CONTACT);
        }

        @Override
        protected void onPostExecute(List<ContactEntity> result) {
            setListViewHeight();
            // w3sContacts must be emptied before getIndexerCounts appends the new result, or rows
            // from the previous query would stay.
            w3sContacts.clear();
            indexerCounts = getIndexerCounts(result);
            listIndexer.setCounts(indexerCounts);

            // With a key, an empty result shows emptyView and the footer offers the enterprise
            // search; without one, the group row, letter bar and normal empty state come back.
            if (!TextUtils.isEmpty(searchKey)) {
                listView.setEmptyView(emptyView);
                footerView.setVisibility(View.VISIBLE);
            } else {
                footerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                listView.setEmptyView(null);
                if(activity.getEnableSelectGroup()){
                	groupLl.setVisibility(View.VISIBLE);                	
                }
                letterBar.setHide(false);
            }

            notifyChange();
            activity.setSearchViewEnable(true);
            if (first && loadForTaskManager)
            {
                first = false;
                loadForTaskManager();
            }
        }
    }

    /**
     * 更新数据库，刷新页面
     * 
     * @param contactEntityList
     */
    private void refreshEnterpriseContacts(List<ContactEntity> contactEntityList) {
        // Copies server details onto matching placeholders in enterpriseContacts, then refreshes
        // the list and saves the server list locally; entries with a null contactsId are skipped.
        for (ContactEntity contactEntity : contactEntityList) {
            if (contactEntity == null || contactEntity.contactsId == null) {
                continue;
            }
            for (ContactEntity contact : enterpriseContacts) {
                // The server's employeeId is compared case-insensitively with the placeholder's
                // contactsId, which loadForTaskManager set to the employee number.
                if (contact != null
                        && contactEntity.employeeId.equalsIgnoreCase(contact.contactsId)) {
                    contact.department = contactEntity.department;
                    contact.nickName = contactEntity.nickName;
                    contact.otherName = contactEntity.otherName;
                    contact.primaryAndLastdeptname = contactEntity.primaryAndLastdeptname;
                }
            }
            // Marked OTHER before saving, which keeps these apart from the ContactType.CONTACT
            // entries the local query reads.
            contactEntity.contactsType = ContactType.OTHER;
        }
        if (friendAdapter != null) {
            friendAdapter.notifyDataSetChanged();
        }
        saveToLocal(contactEntityList);
    }

    /**
     * 更新到本地
     * 
     * @param contactEntityList 联系人list
     */
    private void saveToLocal(final List<ContactEntity> contactEntityList) {
        // The database write runs on a new thread so the UI thread is not blocked.
        new Thread() {
            @Override
            public void run() {
                ContactDBHelper.getInstance().saveAll(contactEntityList);
            }
        }.start();
    }

}
