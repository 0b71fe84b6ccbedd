/*
 * Binds enterprise contact search results to rows that show a nickname, a department line and an
 * avatar loaded from the contact's icon URL, plus an add button on each row. Rows whose contactsId
 * is in the list given to setAlreadyAdd get a disabled "already added" button. Other rows get an
 * enabled button whose click hands the contact to the AddListener given to the constructor.
 * resetData replaces the rows and refreshes the list.
 */
package com.huawei.it.w3m.im.contact.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple adapter use to bind the enterprise friends search result of share page.
 */
public class SearchEnterpriseAdapter extends SuperAdapter<ContactEntity> {
    private Drawable defaultImage = W3mApp.getInstance().getResources().getDrawable(R.drawable.chat_default_head);
    private Context mContext;
    /**
     * Ids of contacts already added, stored by reference, so changes the caller makes later show
     * up the next time rows are bound; null means no contact counts as added.
     */
    private ArrayList<String> alreadyAdd;
    /**
     * May be null, in which case clicks on the add button do nothing.
     */
    private AddListener listener;

    /**
     * constructor of SearchEnterpriseAdapter.
     *
     * @param context applicable context
     */
    public SearchEnterpriseAdapter(Context context, AddListener listener) {
        super();
        mContext = context;
        this.listener = listener;
    }

    public void setAlreadyAdd(ArrayList<String> al) {
        alreadyAdd = al;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContactEntity item = mDatas.get(position);

        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(W3mApp.getInstance(), R.layout.w3s_share_enterprise_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.user_icon);
            holder.nameTv = (TextView) convertView.findViewById(R.id.user_name);
            holder.departmentTv = (TextView) convertView.findViewById(R.id.depart_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.nameTv.setText(item.nickName);
        holder.departmentTv.setText(item.primaryAndLastdeptname);
        Utils.setImageViewUrlFromBitmap(item.iconUrl, holder.icon, defaultImage);

        Button add = (Button) convertView.findViewById(R.id.add);
        // Both button states are set in full on every bind, because a recycled row may still carry
        // the other state.
        initBtn(add, item);

        return convertView;
    }

    /**
     * Sets up the add button; a click passes the item to the AddListener.
     */
    private void initBtn(Button add, final ContactEntity item) {
        // contains compares with equals, so a contact counts as added only when its contactsId
        // matches an entry exactly.
        if (alreadyAdd != null && alreadyAdd.contains(item.contactsId)) {
            add.setBackgroundColor(0xffffff);
            add.setEnabled(false);
            add.setText(R.string.w3s_already_add);
            add.setTextColor(mContext.getResources().getColor(R.color.gray_back));
        } else {
            add.setBackgroundResource(R.drawable.w3_search_pubsub_attention);
            add.setEnabled(true);
            add.setText(R.string.w3s_add);
            add.setTextColor(Color.parseColor("#2694e8"));
        }

        // The listener is attached in both states; a disabled button delivers no clicks, so only
        // rows that can still be added reach onAdd.
        add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdd(item);
                }
            }
        });
    }

    public class ViewHolder {
        ImageView icon;
        TextView nameTv;
        TextView departmentTv;
    }

    public interface AddListener {
        void onAdd(ContactEntity contact);
    }

    public void resetData(List<ContactEntity> entities) {
        // Null or empty input returns early and leaves the current rows on screen rather than
        // clearing them.
        if (null == entities || entities.isEmpty()) {
            return;
        }
        if (mDatas == null) {
            mDatas = new ArrayList<>();
        } else {
            mDatas.clear();
        }
        mDatas.addAll(entities);
        notifyDataSetChanged();
    }
}
