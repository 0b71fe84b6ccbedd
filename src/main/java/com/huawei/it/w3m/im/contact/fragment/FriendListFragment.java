/*
 * Shows a searchable, letter-indexed contact list whose rows the user ticks to pick chat members,
 * or room members when the host is in mode 3. It must be attached to a StartChatActivity: the
 * activity supplies the mode, the two selection maps and the room id, and is told about every
 * added or removed pick. A background FriendListTask queries the database with the current search
 * key. When it finishes, it sizes the list, fills the section indexer with per-letter counts and
 * hands the rows to FriendAdapter. The adapter shares the activity's maps, so a row's tick
 * reflects the same state the activity holds.
 */
package com.huawei.it.w3m.im.contact.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.ui.StartChatActivity;
import com.huawei.it.w3m.im.commom.task.DBAsyncTask;
import com.huawei.it.w3m.im.commom.widget.IMLetterView;
import com.huawei.it.w3m.im.commom.widget.MPSearchView;
import com.huawei.it.w3m.im.commom.widget.W3SLetterBar;
import com.huawei.it.w3m.im.contact.adapter.FriendAdapter;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.it.w3m.im.contact.ui.ContactGroupActivity;
import com.huawei.it.w3m.im.contact.widget.PinnedHeaderListView;
import com.huawei.it.w3m.im.contact.widget.W3SSectionIndexer;
import com.huawei.w3.mobile.core.utility.StringUtils;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.HashMap;
import java.util.List;

/**
 * 好友列表fragment
 */
public class FriendListFragment extends Fragment
{
    
    private W3SLetterBar letterBar;
    
    private PinnedHeaderListView listView;
    
    private FriendAdapter friendAdapter;
    
    private StartChatActivity activity;
    
    private LinearLayout groupLl;
    
    private W3SSectionIndexer listIndexer;
    
    private MPSearchView searchView;
    
    private FriendListTask friendListTask;
    
    private String searchKey = "";
    
    /**
     * Selection map owned by the host activity and shared with the adapter; keyed by account,
     * which is how click handling tests whether a row is already picked.
     */
    private HashMap<String, String> isChecked;
    
    private HashMap<String, String> unChanged;
    
    private TextView mTitleText;
    
    private FrameLayout listLayout;
    
    public static FriendListFragment newInstance()
    {
        return new FriendListFragment();
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host must be a StartChatActivity; any other activity fails this cast on attach.
        this.activity = (StartChatActivity)activity;
    }
    
    @Override
    public void onDestroy()
    {
        if (letterBar != null)
        {
            letterBar.removeOverLay();
        }
        super.onDestroy();
    }
    
    /**
     * When the fragment is hidden, the current search key is handed to the activity. When it is
     * shown again, the search box and key are reset, so the next load is unfiltered.
     */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        
        if (hidden)
        {
            activity.setQueryText(searchKey);
        }
        else
        {
            searchView.setQuery("");
            searchKey = "";
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View contentView = View.inflate(getActivity(), R.layout.start_chat_friend_list_fm, null);
        
        initTitleBar(contentView);
        
        // 模式3为选择群主
        if (activity.getCurrentMode() != 3)
        {
            mTitleText.setText(R.string.w3s_select_contact);
        }
        else
        {
            mTitleText.setText(R.string.selelct_ower);
        }
        
        // 搜索框
        searchView = (MPSearchView)contentView.findViewById(R.id.start_chat_searchView);
        searchView.setQueryHint(getString(R.string.chat_list_search_hint));
        searchView.setQueryTextSize(16);
        
        // 群组
        groupLl = (LinearLayout)contentView.findViewById(R.id.start_chat_group_rl);
        // The group entry stays hidden for the life of the view unless the activity enables group
        // selection; the search listener re-applies this check when the query is cleared.
        if (!activity.getEnableSelectGroup())
        {
            groupLl.setVisibility(View.GONE);
        }
        
        // 右边的字母表
        letterBar = (W3SLetterBar)contentView.findViewById(R.id.start_chat_friend_list_letter);
        
        // 内容区域
        listView = (PinnedHeaderListView)contentView.findViewById(R.id.start_chat_friend_list);
        
        // 空数据显示页
        listView.setEmptyView(contentView.findViewById(R.id.start_chat_friend_list_empty));
        
        // listview父类
        listLayout = (FrameLayout)contentView.findViewById(R.id.start_chat_friend_list_fl);
        
        // 初始化数据
        initData();
        
        initListView();
        
        // 设置监听器
        setListener();
        
        return contentView;
    }
    
    /**
     * 初始化标题条
     * 
     * @param contentView
     */
    private void initTitleBar(View contentView)
    {
        RelativeLayout mTitleBar = (RelativeLayout)contentView.findViewById(R.id.titleBar);
        MPImageButton mLeftButton = (MPImageButton)mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().finish();
            }
        });
        mTitleText = (TextView)mTitleBar.findViewById(R.id.w3_title);
    }
    
    /**
     * 初始化数据
     */
    private void initData()
    {
        isChecked = activity.getIsChecked();
        unChanged = activity.getUnChanged();
        // Called from onCreateView, so every new view starts a load with the current searchKey; on
        // first creation that key is empty, meaning no filter.
        friendListTask = new FriendListTask();
        
        // 加载所有好友
        friendListTask.execute(0);
    }
    
    /**
     * 初始化联系人列表视图
     */
    private void initListView()
    {
        listIndexer = new W3SSectionIndexer(W3SLetterBar.letters);
        friendAdapter = new FriendAdapter(activity, listIndexer, isChecked, unChanged);
        listView.setAdapter(friendAdapter);
        // The adapter also acts as the scroll listener, keeping the pinned section header in step
        // with the visible rows.
        listView.setOnScrollListener(friendAdapter);
        listView.setPinnedHeaderView();
    }
    
    /**
     * 设置监听器
     */
    private void setListener()
    {
        // 搜索框变化监听
        searchView.setOnQueryTextListener(new MPSearchView.OnQueryTextListener()
        {
            @Override
            public void onQueryTextSubmit(CharSequence query)
            {
                if (searchView.getQueryText().trim().equals(""))
                {
                    Toast.makeText(activity, R.string.chat_list_search_hint_empty, Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onQueryTextChange(CharSequence newText)
            {
                // 获取当前搜索的关键字
                searchKey = newText.toString().trim();
                // 加载符合搜索关键字的好友
                friendListTask.execute(0);
                
                // A non-empty key hides the group entry, section headers and letter bar, because
                // filtered results are shown without letter sections. Clearing the key restores
                // them.
                if (!StringUtils.isEmptyOrNull(searchKey))
                {
                    groupLl.setVisibility(View.GONE);
                    // 隐藏index
                    listIndexer.setSectionVisible(false);
                    friendAdapter.setPinnedHeaderVisible();
                    letterBar.setHide(true);
                }
                else
                {
                    if (activity.getEnableSelectGroup())
                    {
                        groupLl.setVisibility(View.VISIBLE);
                    }
                    // 设置是否显示index
                    listIndexer.setSectionVisible(true);
                    friendAdapter.setPinnedHeaderVisible();
                    letterBar.setHide(false);
                }
            }
        });
        
        // 联系人条目点击监听
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View convertView, int position, long id)
            {
                FriendAdapter.ViewHolder holder = (FriendAdapter.ViewHolder)convertView.getTag();
                
                // 选中选择框操作，实现单选
                if (activity.isSingleChoice() && isChecked.size() != 0)
                {
                    String[] group = isChecked.values().toArray(new String[isChecked.size()]);
                    if (!group[0].equalsIgnoreCase(holder.w3account))
                    {
                        isChecked.clear();
                        notifySelectedChange(group[0]);
                        activity.onDeleteSelected(group[0]);
                    }
                }
                
                // 限制群聊人数
                int memberFull = 199;
                int toastRes = R.string.new_chat_multi_member_full;
                if (activity.getCurrentMode() == 2
                        && !activity.isSingleToMulti())
                {
                    // 群管理的创建群聊最大是199人，已存在的群成员需要额外加1
                    memberFull = 200;
                    toastRes = R.string.chat_multi_member_full;
                }
                
                // 判断联系人是否能选中,需要根据是否是发起单聊的模式进行判断
                if (isCannotSelect(holder.w3account, memberFull))
                {
                    Toast.makeText(getActivity(),
                            getActivity().getResources().getString(toastRes),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // Reached only when the cap allows the pick, or when the row is already picked and
                // is being unticked.
                changleCheckBox(holder);
            }
        });
        
        // 群组点击监听
        groupLl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 跳转到群组联系人列表
                Intent intent = new Intent(activity, ContactGroupActivity.class);
                if (!TextUtils.isEmpty(activity.getMsgId()))
                {
                    intent.putExtra("msgId", activity.getMsgId());
                }
                
                // The message id is forwarded only when non-empty, and the room-selection flag
                // only in mode 0.
                if (activity.getCurrentMode() == 0)
                {
                    intent.putExtra("fromSelectRoom", true);
                }
                startActivity(intent);
            }
        });
        
        // 字母表监听
        letterBar.setOnLetterListener(new IMLetterView.LetterListener()
        {
            @Override
            public void onTouchPosition(String letter)
            {
                if (listIndexer != null)
                {
                    int section = W3SLetterBar.getIndex(letter);
                    // A section with no contacts reports -1, so touching its letter leaves the
                    // scroll position unchanged.
                    if (listIndexer.getPositionForSection(section) > -1)
                    {
                        listView.setSelection(listIndexer.getPositionForSection(section));
                    }
                }
            }
        });
        
        letterBar.setOnHeightListener(new W3SLetterBar.OnHeightListener()
        {
            @Override
            public void onChange()
            {
                setListViewHeight();
            }
        });
    }
    
    /**
     * 多选时已选人数达到上限且该联系人未被选中，则不能再选
     */
    private boolean isCannotSelect(String name, int memberFull)
    {
        // Single choice is never capped, and an already picked account can always be unticked, so
        // only new picks past the limit are refused.
        return !activity.isSingleChoice() && isChecked.size() >= memberFull && !isChecked.containsKey(name);
    }
    
    /**
     * 点击条目切换复选框状态
     * 
     * @param holder
     */
    private void changleCheckBox(FriendAdapter.ViewHolder holder)
    {
        CheckBox cb = holder.checkBox;
        // Disabled boxes ignore clicks entirely: neither the box, the map nor the activity
        // changes.
        if (cb.isEnabled())
        {
            cb.toggle();
            // Unticking removes the account from the shared map and tells the activity. Ticking
            // only notifies the activity with the row's name and current avatar drawable; the map
            // itself is not written here.
            if (isChecked.containsKey(holder.w3account))
            {
                isChecked.remove(holder.w3account);
                activity.onDeleteSelected(holder.w3account);
            }
            else
            {
                activity.onAddSelected(holder.w3account, holder.name, holder.icon.getDrawable());
            }
        }
    }
    
    /**
     * 统计每个字母下的联系人数量
     * 
     * @Section: # A B C D E F G H I J K L M N O P Q R S T U V W X Y Z *
     */
    private int[] getIndexerCounts(List<ContactEntity> datas)
    {
        
        // One counter per letter-bar section. An empty or null result returns all zeros and hides
        // the letter bar, which only the search listener shows again.
        int[] nums = new int[W3SLetterBar.getLength()];
        
        if (datas == null || datas.isEmpty())
        {
            // 隐藏letterBar
            letterBar.setHide(true);
            return nums;
        }
        
        for (ContactEntity entity : datas)
        {
            // A null entity or missing sort letter becomes "", and indexOf("") is 0, so such rows
            // count under "#". Example: sortLetterName "C" gives index 3. A letter outside the
            // string is skipped.
            String letter = (entity != null && entity.sortLetterName != null) ? entity.sortLetterName : "";
            int index = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ*".indexOf(letter);
            if (index >= 0)
            {
                nums[index]++;
            }
        }
        
        return nums;
    }
    
    /**
     * 通知数据发生变化
     * 
     * @param account
     *            账号
     */
    public void notifySelectedChange(String account)
    {
        // 需要设置选中或反选
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        int length = last - first + 1;
        for (int i = 0; i < length; i++)
        {
            View view = listView.getChildAt(i);
            FriendAdapter.ViewHolder viewHolder = (FriendAdapter.ViewHolder)view.getTag();
            if (viewHolder != null && !TextUtils.isEmpty(viewHolder.w3account)
                    && viewHolder.w3account.equals(account))
            {
                CheckBox cb = viewHolder.checkBox;
                if (cb != null && cb.isEnabled())
                {
                    cb.toggle();
                    return;
                }
            }
        }
    }
    
    /**
     * 删除listview中的选中条目后，通知数据发生变化
     */
    public void notifyChange()
    {
        friendAdapter.notifyDataSetChanged();
    }
    
    /**
     * 设置ListView的高度与其父布局相同
     */
    private void setListViewHeight()
    {
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        // Copies the parent frame's current height onto the list. It runs after each load and
        // whenever the letter bar reports a height change.
        layoutParams.height = listLayout.getHeight();
        listView.setLayoutParams(layoutParams);
    }
    
    /**
     * 好友列表异步加载任务，任务执行在非UI线程，任务结束再UI线程
     */
    private class FriendListTask extends DBAsyncTask<Integer, Void, List<ContactEntity>>
    {
        
        @Override
        protected List<ContactEntity> doInBackground(Integer args)
        {
            // Mode 3 lists members of the activity's room filtered by the key; every other mode
            // searches contacts of type CONTACT. With an empty key this loads everything.
            if (activity.getCurrentMode() == 3)
            {
                List<ContactEntity> queryList = RoomDbHelper.getInstance()
                        .getRoomMember(activity.getRoomJid(), searchKey);
                return queryList;
            }
            else
            {
                // 根据关键字搜索符合的联系人
                List<ContactEntity> queryList = ContactDBHelper.getInstance().findContactsBySearchAndTpye(searchKey,
                        ContactType.CONTACT);
                return queryList;
            }
        }
        
        @Override
        protected void onPostExecute(List<ContactEntity> datas)
        {
            // 更新listview的高度
            setListViewHeight();
            int[] counts = getIndexerCounts(datas);
            // The counts reach the indexer before the adapter receives the rows, so section
            // positions already match the new list when it redraws.
            listIndexer.setCounts(counts);
            friendAdapter.setDatas(datas);
        }
    }
    
}
