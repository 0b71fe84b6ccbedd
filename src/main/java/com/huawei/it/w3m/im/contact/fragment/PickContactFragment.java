/*
 * Provides the screen for choosing contacts to share with, hosting a PickLocalContactFragment
 * child that shows the list. The parent keeps the picks in an account-to-ContactEntity map and
 * mirrors them as a horizontal strip of avatars; the child reports picks through onAddSelected and
 * onDeleteSelected. Removing an avatar from the strip clears the map entry and unticks the child's
 * row. The OK button shows the strip's item count and, when pressed with picks, hands
 * "contactsId:name" strings to the TransmitActivity host. Search text and enterprise contacts
 * returned from another screen are forwarded to the child.
 */
package com.huawei.it.w3m.im.contact.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.ui.SelectedHScrollView;
import com.huawei.it.w3m.im.commom.util.ShareHelper;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.widget.MPSearchView;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.ui.TransmitActivity;
import com.huawei.w3.mobile.core.widget.MPImageButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 互动名片中选择分享的人界面<br>
 * 
 */
public class PickContactFragment extends Fragment implements View.OnClickListener,
        SelectedHScrollView.OnItemRemovedListener
{
    
    private static final int DEFAULT_MAX_VO_COUNT = 10;
    
    /**
     * Public and starts at the default of 10; nothing in this class reads it.
     */
    public int share_max_vo_count = DEFAULT_MAX_VO_COUNT;
    
    /**
     * Picked contacts keyed by account; it holds the entities from which getSelectedAccount builds
     * the share list.
     */
    private HashMap<String, ContactEntity> isChecked;
    
    private MPSearchView searchView;
    
    private String queryText;
    
    private PickLocalContactFragment friendListFm;
    
    private TextView okBtn;
    
    private TextView countText;
    
    private boolean enableSelectGroup = true;
    
    private SelectedHScrollView selectedList;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.contact_transmit_contact_fragment, container, false);
        
        initTitleBar(view);
        
        // 搜索框
        searchView = (MPSearchView)view.findViewById(R.id.start_chat_searchView);
        searchView.setQueryHint(getString(R.string.chat_list_search_hint));
        searchView.setQueryTextSize(16);
        searchView.setGravity(Gravity.CENTER);
        // The search box is centred and its search layout hidden; typing still reaches the
        // listener set in setSearchListener.
        searchView.setSearchLayoutVisibility(false);
        selectedList = (SelectedHScrollView)view.findViewById(R.id.start_chat_selected_hsv);
        okBtn = (TextView)view.findViewById(R.id.start_chat_ok_btn);
        okBtn.setOnClickListener(this);
        selectedList.setOnItemRemovedListener(this);
        countText = (TextView)view.findViewById(R.id.count);
        // Runs before initData with an empty strip, so the button starts grey, unclickable, with
        // count "0".
        okBtnChanged();
        
        // 初始化数据
        initData();
        
        // 设置配置事件监听器
        setSearchListener();
        
        return view;
    }
    
    /**
     * 初始化标题条
     * 
     * @param view
     */
    private void initTitleBar(View view)
    {
        RelativeLayout mTitleBar = (RelativeLayout)view.findViewById(R.id.titleBar);
        MPImageButton mLeftButton = (MPImageButton)mTitleBar.findViewById(R.id.w3_left_button);
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FragmentActivity activity = getActivity();
                if (activity != null)
                {
                    activity.onBackPressed();
                }
            }
        });
        TextView mTitleText = (TextView)mTitleBar.findViewById(R.id.w3_title);
        mTitleText.setText(getString(R.string.w3s_select_contact));
    }
    
    /**
     * 初始化数据<br>
     * 
     */
    private void initData()
    {
        // 初始化选中状态列表
        isChecked = new HashMap<String, ContactEntity>();
        
        processIntent();
        
        // 初始化联系人列表
        onFriendList();
    }
    
    /**
     * 处理intent数据
     */
    private void processIntent()
    {
        // Defaults to true when the launching intent carries no such extra.
        enableSelectGroup = getActivity().getIntent().getBooleanExtra("enableSelectGroup", true);
    }
    
    /**
     * 设置搜索事件监听器<br>
     * 
     */
    private void setSearchListener()
    {
        // 搜索框变化监听
        searchView.setOnQueryTextListener(new MPSearchView.OnQueryTextListener()
        {
            @Override
            public void onQueryTextSubmit(CharSequence query)
            {
            }
            
            @Override
            public void onQueryTextChange(CharSequence newText)
            {
                // 获取当前搜索的关键字
                String searchKey = newText.toString().trim();
                if (friendListFm != null)
                {
                    // The child fragment is created in initData, before this listener exists, so
                    // the null check covers only an unusual ordering.
                    friendListFm.searchW3s(searchKey);
                }
            }
        });
        
    }
    
    /**
     * 添加选中响应<br>
     * 
     * @param account
     *            联系人账号
     * @param name
     *            联系人称呼
     * @param drawable
     *            联系人图标
     * @param vo
     *            联系人实体
     */
    public void onAddSelected(String account, String name, Drawable drawable, ContactEntity vo)
    {
        // A duplicate account is ignored, so the strip never shows the same contact twice. Without
        // a drawable the strip is given the entity itself to build the avatar.
        if (!isChecked.containsKey(account))
        {
            isChecked.put(account, vo);
            // 显示头像
            if (drawable != null)
            {
                selectedList.addItem(account, name, drawable);
            }
            else
            {
                selectedList.addItem(account, name, vo);
            }
            okBtnChanged();
        }
    }
    
    /**
     * 删除监听方法
     * 
     * @param account
     */
    public void onDeleteSelected(String account)
    {
        // Only the strip and the button change; removing the map entry is left to the caller.
        selectedList.removeItem(account);
        okBtnChanged();
    }
    
    /**
     * 确定按钮动态变化<br>
     * 
     */
    private void okBtnChanged()
    {
        String okStr = W3mApp.getInstance().getResources().getString(R.string.ok);
        int size = 0;
        
        if (selectedList != null)
        {
            // The count comes from the strip, not from isChecked. Example: three avatars make the
            // button blue and clickable and show "3"; none makes it grey, unclickable and "0".
            size = selectedList.getItemCount();
        }
        
        if (size > 0)
        {
            okBtn.setTextColor(getResources().getColor(R.color.w3s_blue_textcolor));
            okBtn.setText(okStr);
            countText.setText(String.valueOf(size));
            okBtn.setClickable(Boolean.valueOf(true));
        }
        else
        {
            okBtn.setTextColor(Color.GRAY);
            okBtn.setText(okStr);
            countText.setText(String.valueOf(size));
            okBtn.setClickable(Boolean.valueOf(false));
        }
    }
    
    /**
     * 显示联系人列表
     */
    public void onFriendList()
    {
        // The child is created once and reused: the first call adds it under the tag "FriendList",
        // and later calls just show it.
        if (friendListFm == null)
        {
            friendListFm = PickLocalContactFragment.newInstance();
        }
        
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        if (!friendListFm.isAdded())
        {
            fragmentTransaction.add(R.id.fragment_content, friendListFm, "FriendList");
        }
        else
        {
            fragmentTransaction.show(friendListFm);
        }
        fragmentTransaction.commit();
    }
    
    public String getQueryText()
    {
        return queryText;
    }
    
    public void setQueryText(String queryText)
    {
        this.queryText = queryText;
    }
    
    @Override
    public void onItemRemoved(Object account)
    {
        
        // 获取出来的是account
        if (account instanceof String)
        {
            // 删除map值，同时触发已选中列表中的删除事件
            isChecked.remove(account);
            
            // 修改list选中状态
            friendListFm.notifySelectedChange((String)account);
            
            okBtnChanged();
        }
    }
    
    @Override
    public void onClick(View v)
    {
        int groupCount = isChecked.size();
        // This guard checks the map size, separately from the button's clickable state, which
        // follows the strip count.
        if (groupCount == 0)
        {
            Utils.toast(R.string.chat_list_select_empty_prompt);
            return;
        }
        
        ArrayList<String> accountList = getSelectedAccount();
        FragmentActivity activity = getActivity();
        if (activity != null)
        {
            ((TransmitActivity)activity).shareByContacts(accountList);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handles only a successful search result; the picked entity comes from the
        // "select_enterprise_contact_key" extra and is passed on only while the child is added and
        // visible. The super call always runs afterwards.
        if (requestCode == ShareHelper.REQUEST_CODE_SERACH && resultCode == Activity.RESULT_OK)
        {
            Bundle bundle = data.getExtras();
            ContactEntity vo = (ContactEntity)bundle.get("select_enterprise_contact_key");
            if (friendListFm != null && !friendListFm.isHidden())
            {
                friendListFm.processEnterpriseContact(vo);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * 返回所有已选中联系人的“id:名称”列表
     * 
     * @return
     */
    private ArrayList<String> getSelectedAccount()
    {
        ArrayList<String> accountList = new ArrayList<String>();
        // The list follows HashMap iteration order, not the order in which contacts were picked.
        for (Map.Entry<String, ContactEntity> entry : isChecked.entrySet())
        {
            ContactEntity vo = entry.getValue();
            accountList.add(vo.contactsId + ":" + vo.name);
        }
        return accountList;
    }
    
    public void setShowAll()
    {
        // Clears the query; the query listener, if called, then passes an empty key to the child.
        searchView.setQuery("");
    }
    
    public HashMap<String, ContactEntity> getIsChecked()
    {
        return isChecked;
    }
    
    public void setSearchViewEnable(boolean enable)
    {
        // Both clickable and enabled are set together so the search view blocks taps and shows the
        // matching state.
        searchView.setClickable(enable);
        searchView.setEnabled(enable);
    }
    
    public boolean getEnableSelectGroup()
    {
        return enableSelectGroup;
    }
}
