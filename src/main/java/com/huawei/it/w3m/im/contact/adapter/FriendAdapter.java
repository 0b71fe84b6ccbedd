/*
 * A contact picker list: each row shows an avatar, a name, a department and a checkbox, with
 * letter headers driven by a W3SSectionIndexer. The indexer decides where each section starts,
 * both for the inline index labels in getView and for the pinned header the list asks about
 * through getPinnedHeaderState and configurePinnedHeader. Scroll events reach onScroll, which
 * tells a PinnedHeaderListView to reposition its header. The checkbox state comes from two maps
 * keyed by contact id that the caller owns: one for checked contacts and one for contacts whose
 * checkbox is locked.
 */
package com.huawei.it.w3m.im.contact.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.commom.widget.W3SLetterBar;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.widget.PinnedHeaderListView;
import com.huawei.it.w3m.im.contact.widget.W3SSectionIndexer;

import java.util.HashMap;

public class FriendAdapter extends SuperAdapter<ContactEntity> implements PinnedHeaderListView.PinnedHeaderAdapter,
        AbsListView.OnScrollListener
{
    /**
     * Used only to inflate row layouts.
     */
    private Context mContext;
    
    /**
     * 已选中的
     */
    private HashMap<String, String> mIsChecked;
    
    /**
     * Keys are contact ids whose checkbox is shown disabled. May be null.
     */
    private HashMap<String, String> mUnChanged;
    
    private W3SSectionIndexer mIndexer;
    
    /**
     * Starts at -1 and is reset to -1 inside getPinnedHeaderState.
     */
    private int mLocationPosition = -1;
    
    private boolean isPinnedHeaderVisible = true;
    
    private Drawable defaultImage = W3mApp.getInstance().getResources().getDrawable(R.drawable.chat_default_head);
    
    public FriendAdapter(Context context, W3SSectionIndexer indexer, HashMap<String, String> isChecked,
            HashMap<String, String> unChanged)
    {
        // No initial data is passed; rows come from mDatas in the superclass.
        super(null);
        this.mContext = context;
        this.mIndexer = indexer;
        this.mIsChecked = isChecked;
        this.mUnChanged = unChanged;
    }
    
    /**
     * Turns the pinned header off: afterwards getPinnedHeaderState always returns 0. Nothing shown
     * turns it back on.
     */
    public void setPinnedHeaderVisible()
    {
        isPinnedHeaderVisible = false;
    }
    
    @Override
    public int getPinnedHeaderState(int position)
    {
        // A negative position or a disabled header gives state 0.
        if (isPinnedHeaderVisible && position >= 0 && (mLocationPosition == -1 || mLocationPosition != position))
        {
            mLocationPosition = -1;
            int realPosition = position;
            int section = mIndexer.getSectionForPosition(realPosition);
            int nextSectionPosition = mIndexer.getPositionForSection(section + 1);
            // 2: 标题被推上, 1: 标题可见, 0: 标题隐藏
            if (nextSectionPosition != -1 && realPosition == nextSectionPosition - 1)
            {
                return 2;
            }
            return 1;
        }
        return 0;
    }
    
    @Override
    public void configurePinnedHeader(TextView header, int myPosition, int alpha)
    {
        // A negative section leaves the header text unchanged. The alpha argument is not used.
        int section = mIndexer.getSectionForPosition(myPosition);
        if (section >= 0)
        {
            String title = (String) mIndexer.getSections()[section];
            header.setText(title);
        }
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Forwards the first visible row so the list can recompute the pinned header state.
        if (view instanceof PinnedHeaderListView)
        {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder vh;
        if (convertView == null)
        {
            convertView =
                LayoutInflater.from(mContext).inflate(R.layout.start_chat_friend_list_item, parent, false);
            vh = new ViewHolder();
            
            vh.indexTv = (TextView) convertView.findViewById(R.id.indexer_tv);
            vh.checkBox = (CheckBox) convertView.findViewById(R.id.checked);
            vh.icon = (ImageView) convertView.findViewById(R.id.friend_icon);
            vh.nameTv = (TextView) convertView.findViewById(R.id.friend_name);
            vh.departTv = (TextView) convertView.findViewById(R.id.friend_department);
            vh.line = convertView.findViewById(R.id.line);
            
            convertView.setTag(vh);
        }
        else
        {
            vh = (ViewHolder) convertView.getTag();
        }
        
        ContactEntity contact = mDatas.get(position);
        
        // A row shows its letter label only when it is the first row of its section and the
        // indexer has sections turned on.
        int section = mIndexer.getSectionForPosition(position);
        if (mIndexer.getPositionForSection(section) == position && mIndexer.getSectionVisible())
        {
            vh.indexTv.setVisibility(View.VISIBLE);
            vh.indexTv.setText(W3SLetterBar.sections[section]);
        }
        else
        {
            vh.indexTv.setVisibility(View.GONE);
        }
        mIndexer.getSectionForPosition(position + 1);
        // The separator appears only between two rows of the same section, so the last row of each
        // section has none.
        if (mIndexer.getSectionForPosition(position + 1) == mIndexer.getSectionForPosition(position) && mIndexer.getSectionVisible())
        {
            vh.line.setVisibility(View.VISIBLE);
        }
        else
        {
            vh.line.setVisibility(View.GONE);
        }
        
        // The holder keeps the contact id and display name, so code reading the row's tag can
        // identify the contact. The name falls back to the id when empty, but the text shown comes
        // from nickName.
        vh.w3account = contact.contactsId;
        vh.name = contact.name;
        if (TextUtils.isEmpty(contact.name))
        {
            vh.name = contact.contactsId;
        }
        
        // The checked map is queried without a null check, so the caller must always supply one.
        if (mIsChecked.containsKey(vh.w3account))
        {
            vh.checkBox.setChecked(true);
        }
        else
        {
            vh.checkBox.setChecked(false);
        }
        
        if (mUnChanged != null && mUnChanged.containsKey(vh.w3account))
        {
            vh.checkBox.setEnabled(false);
        }
        else
        {
            vh.checkBox.setEnabled(true);
        }
        
        Utils.setImageViewUrlFromBitmap(contact.iconUrl, vh.icon, defaultImage);
        vh.nameTv.setText(contact.nickName);
        vh.departTv.setText(contact.department);
        
        return convertView;
    }
    
    public class ViewHolder
    {
        TextView indexTv;
        
        public CheckBox checkBox;
        
        public ImageView icon;
        
        TextView nameTv;
        
        TextView departTv;
        
        public View line;
        
        public String w3account;
        
        public String name;
    }
}
