/*
 * Binds contacts sorted by letter to rows showing a full name, a department and an avatar, with a
 * letter header above the first row of each letter group. Each row compares its sortLetterName
 * with the previous item's. A change shows the header and hides the divider line; no change hides
 * the header and shows the divider. getPositionForSection lets a letter index jump to the first
 * matching row.
 */
package com.huawei.it.w3m.im.contact.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.w3.mobile.core.utility.StringUtils;

public class ShareAdapter extends SuperAdapter<ContactEntity> {

    private Drawable defaultImage = W3mApp.getInstance().getResources().getDrawable(R.drawable.chat_default_head);

    public ShareAdapter() {
        super(null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (null == convertView) {
            convertView = View.inflate(W3mApp.getInstance(), R.layout.share_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.indexTxt = (TextView) convertView.findViewById(R.id.indextTextView);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            viewHolder.nameTxt = (TextView) convertView.findViewById(R.id.nameTextView);
            viewHolder.departmentTxt = (TextView) convertView.findViewById(R.id.departmentTextView);
            viewHolder.line = convertView.findViewById(R.id.line);
            viewHolder.lineA = convertView.findViewById(R.id.lineA);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ContactEntity contact = getItem(position);
        if (null == contact) {
            // A null item leaves the recycled view exactly as it was last bound.
            return convertView;
        }
        // Letter of the previous row; null for the first row.
        String befreName = null;
        if (position - 1 < 0) {
            befreName = null;
        } else {
            befreName = getItem(position - 1).sortLetterName;
        }

        // The default head is set first, so a recycled row shows it rather than the previous
        // contact's avatar.
        viewHolder.imageView.setImageResource(R.drawable.chat_default_head);
        viewHolder.departmentTxt.setVisibility(View.VISIBLE);
        viewHolder.departmentTxt.setText(contact.department);
        String url = contact.iconUrl;
        Utils.setImageViewUrlFromBitmap(url, viewHolder.imageView, defaultImage);

        viewHolder.nameTxt.setText(contact.fullName);
        viewHolder.indexTxt.setClickable(false);
        viewHolder.indexTxt.setOnClickListener(null);
        // lineA appears only under the last row; it is reset to GONE first because row views are
        // recycled.
        viewHolder.lineA.setVisibility(View.GONE);
        if (position == getCount() - 1) {
            viewHolder.lineA.setVisibility(View.VISIBLE);
        }

        // equalsIgnoreCase(null) is false, so the first row always gets a header. Letters A, A, B
        // give header "A" at 0, a divider at 1 and header "B" at 2.
        if (!contact.sortLetterName.equalsIgnoreCase(befreName)) {
            viewHolder.indexTxt.setText(contact.sortLetterName);
            viewHolder.indexTxt.setVisibility(View.VISIBLE);
            viewHolder.line.setVisibility(View.GONE);
        } else {
            viewHolder.indexTxt.setVisibility(View.GONE);
            viewHolder.line.setVisibility(View.VISIBLE);
        }
        return convertView;

    }

    /**
     * Returns the index of the first contact whose sortLetterName contains sectionName, skipping
     * empty or null letters. Returns -1 when sectionName is empty or null, when there is no data,
     * or when nothing matches. It uses contains rather than equals, so "A" also matches a letter
     * field such as "AB".
     */
    public int getPositionForSection(String sectionName) {
        if (StringUtils.isEmptyOrNull(sectionName) || null == mDatas) {
            return -1;
        }
        int count = mDatas.size();

        for (int i = 0; i < count; i++) {
            ContactEntity contact = mDatas.get(i);
            if (StringUtils.isEmptyOrNull(contact.sortLetterName)) {
                continue;
            }

            if (contact.sortLetterName.contains(sectionName)) {
                return i;
            }
        }
        return -1;

    }

    class ViewHolder {
        TextView indexTxt;
        ImageView imageView;
        TextView nameTxt;
        TextView departmentTxt;
        View line;
        View lineA;
    }
}
