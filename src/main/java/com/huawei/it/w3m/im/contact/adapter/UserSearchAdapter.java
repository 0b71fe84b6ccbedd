/*
 * Binds user search results to rows showing a nickname and an avatar loaded with Glide, using the
 * default head both as placeholder and on error. The list passed to the constructor becomes the
 * adapter's data itself, and resetData swaps its contents in place.
 */
package com.huawei.it.w3m.im.contact.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;

import java.util.List;

/**
 * A simple adapter use to bind the user search result of share page.
 */
public class UserSearchAdapter extends SuperAdapter<ContactEntity> {

    private Drawable resId = W3mApp.getInstance().getResources().getDrawable(R.drawable.chat_default_head);

    public UserSearchAdapter(List<ContactEntity> entities) {
        super();
        // The caller's list is used directly, so it must not be null before resetData runs, and
        // both sides see each other's changes.
        mDatas = entities;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(W3mApp.getInstance(), R.layout.start_chat_ypage_list_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.user_icon);
            holder.nameTv = (TextView) convertView.findViewById(R.id.user_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ContactEntity item = mDatas.get(position);
        Glide.with(W3mApp.getInstance()).load(item.iconUrl).placeholder(resId).error(resId).into(holder.icon);

        holder.nameTv.setText(item.nickName);
        // Keeps the contact's name and id on the row's holder next to its views.
        holder.name = item.name;
        holder.w3account = item.contactsId;
        return convertView;
    }

    public class ViewHolder {
        public ImageView icon;
        public TextView nameTv;
        public String name;
        public String w3account;
    }

    public void resetData(List<ContactEntity> entities) {
        // Clears first, so null or empty input leaves an empty list; because the list is shared,
        // this also empties the one passed to the constructor.
        mDatas.clear();
        if (null != entities && !entities.isEmpty()) {
            mDatas.addAll(entities);
        }
        notifyDataSetChanged();
    }
}
