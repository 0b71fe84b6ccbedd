/*
 * Shows two contact lists as one: enterprise contacts come first, then w3s contacts. Any position
 * past the enterprise block is shifted back by the enterprise size before the w3s list is read.
 * Each row is reset and then filled: a group title on the first row of each block, a tick when the
 * contact's id is a key in the shared checked map, and, for w3s rows, a letter header at the start
 * of each indexer section. As a PinnedHeaderAdapter it also reports and labels the floating letter
 * header, converting list positions into w3s positions the same way.
 */
package com.huawei.it.w3m.im.contact.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;
import java.util.HashMap;

public class ShareContactsAdapter extends SuperAdapter<ContactEntity>
        implements PinnedHeaderListView.PinnedHeaderAdapter {

    /**
     * The constructor replaces both lists with its arguments, so the adapter reads the caller's
     * lists directly and sees their later changes after a refresh.
     */
    private ArrayList<ContactEntity> w3sContacts = new ArrayList<ContactEntity>();
    private ArrayList<ContactEntity> enterpriseContacts = new ArrayList<ContactEntity>();
    /**
     * Keyed by contactsId and only read here, so the tick state is owned by the caller.
     */
    private HashMap<String, ContactEntity> mIsChecked;
    private boolean isPinnedHeaderVisible = true;
    private W3SSectionIndexer mIndexer;
    private int mLocationPosition = -1;

    private Drawable defaultImage = W3mApp.getInstance().getResources()
            .getDrawable(R.drawable.chat_default_head);

    private Context context;

    public ShareContactsAdapter(Context context, ArrayList<ContactEntity> w3sContactsArraylist,
                                ArrayList<ContactEntity> enterpriseContactsArrayList, HashMap<String, ContactEntity> ischeckedMap,
                                W3SSectionIndexer indexer) {
        this.context = context;
        w3sContacts = w3sContactsArraylist;
        enterpriseContacts = enterpriseContactsArrayList;
        mIsChecked = ischeckedMap;
        mIndexer = indexer;
    }

    /**
     * Despite its name, this turns the pinned header off: afterwards getPinnedHeaderState returns
     * 0 for every position, and nothing shown turns it back on.
     */
    public void setPinnedHeaderVisible() {
        isPinnedHeaderVisible = false;
    }

    @Override
    public int getCount() {
        // Null lists count as empty in this sum.
        int sum = 0;
        if (w3sContacts != null) {
            sum += w3sContacts.size();
        }
        if (enterpriseContacts != null) {
            sum += enterpriseContacts.size();
        }
        return sum;
    }

    @Override
    public ContactEntity getItem(int position) {
        // With 2 enterprise and 5 w3s contacts, position 1 reads enterpriseContacts[1], while
        // position 3 becomes 3 - 2 = 1 and reads w3sContacts[1].
        ContactEntity vo = null;
        if (enterpriseContacts.size() > 0) {
            if (position < enterpriseContacts.size()) {
                vo = enterpriseContacts.get(position);
            } else {
                position = position - enterpriseContacts.size();
                vo = w3sContacts.get(position);
            }
        } else {
            vo = w3sContacts.get(position);
        }
        return vo;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder v;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.w3s_share_contact_item, parent, false);
            v = new ViewHolder();
            v.indexTv = (TextView) convertView.findViewById(R.id.indexer_tv);
            v.checkBox = (CheckBox) convertView.findViewById(R.id.checked);
            v.icon = (ImageView) convertView.findViewById(R.id.friend_icon);
            v.nameTv = (TextView) convertView.findViewById(R.id.friend_name);
            v.departmentTv = (TextView) convertView.findViewById(R.id.friend_department);
            v.EnterpriseTv = (TextView) convertView.findViewById(R.id.enterprise_contact);
            v.W3sTv = (TextView) convertView.findViewById(R.id.w3s_contact);
            convertView.setTag(v);
        } else {
            v = (ViewHolder) convertView.getTag();
        }
        // initHolder must run before processHolder. Recycled rows may still show a title, letter
        // header or tick from their last use, and the process methods turn titles and ticks on but
        // never off.
        initHolder(v);
        processHolder(v, position);
        return convertView;
    }

    private void initHolder(ViewHolder v) {
        v.EnterpriseTv.setVisibility(View.GONE);
        v.W3sTv.setVisibility(View.GONE);
        v.indexTv.setVisibility(View.GONE);
        v.checkBox.setChecked(false);
    }

    private void processHolder(ViewHolder v, int position) {
        if (enterpriseContacts.size() > 0) {
            if (position < enterpriseContacts.size()) {
                //get data of the enterprise contacts
                processEnterpriseContacts(v, position);
            } else {
                //get data of the W3s contacts
                processW3scontact(v, position);
            }
        } else {
            processW3scontact(v, position);
        }
    }

    private void processEnterpriseContacts(ViewHolder v, int position) {
        ContactEntity vo = enterpriseContacts.get(position);

        // Only the first enterprise row carries the enterprise group title.
        if (position == 0) {
            v.EnterpriseTv.setVisibility(View.VISIBLE);
        }
        if (mIsChecked.containsKey(vo.contactsId)) {
            v.checkBox.setChecked(true);
        }
        v.nameTv.setText(vo.nickName);
        v.departmentTv.setText(vo.department);
        v.w3account = vo.contactsId;
        v.name = "";
        // generateIconUrl is called on every bind, before iconUrl is read for the image loader.
        vo.generateIconUrl();

        Utils.setImageViewUrlFromBitmap(vo.iconUrl, v.icon, defaultImage);
    }

    private void processW3scontact(ViewHolder v, int position) {
        // Converts a combined position into a w3s index: with 2 enterprise contacts, position 2
        // becomes 0, the first w3s row. With no enterprise contacts the position is already a w3s
        // index.
        if (enterpriseContacts.size() > 0) {
            if (position > enterpriseContacts.size() - 1) {
                position = position - enterpriseContacts.size();
            }
        }
        ContactEntity vo = w3sContacts.get(position);
        // The w3s group title appears only when an enterprise block comes before it.
        if (position == 0 && enterpriseContacts.size() > 0) {
            v.W3sTv.setVisibility(View.VISIBLE);
        }

        int section = mIndexer.getSectionForPosition(position);
        // A letter header shows only on the first row of its section, found by mapping the
        // position to its section and back. It also needs the indexer to report sections as
        // visible.
        if (mIndexer.getPositionForSection(section) == position && mIndexer.getSectionVisible()) {
            v.indexTv.setVisibility(View.VISIBLE);
            v.indexTv.setText(W3SLetterBar.sections[section]);
        } else {
            v.indexTv.setVisibility(View.GONE);
        }
        if (mIsChecked.containsKey(vo.contactsId)) {
            v.checkBox.setChecked(true);
        }

        v.nameTv.setText(vo.nickName);
        v.departmentTv.setText(vo.department);
        v.w3account = vo.contactsId;
        v.name = "";
        vo.generateIconUrl();
        Utils.setImageViewUrlFromBitmap(vo.iconUrl, v.icon, defaultImage);
    }

    @Override
    public int getPinnedHeaderState(int position) {
        // 0: header gone, 1: header visible, 2: header pushed up by the next section
        int state = 0;
        // The state uses the w3s position. With 3 enterprise contacts, list position 5 becomes 2;
        // if the next section starts at 3, then 2 == 3 - 1 and the state is 2, the last row before
        // a new letter. A next-section position of -1 means there is none, which gives 1.
        if (isPinnedHeaderVisible && position >= 0
                && (mLocationPosition == -1 || mLocationPosition != position)) {
            mLocationPosition = -1;
            int realPosition = position - enterpriseContacts.size();
            int section = mIndexer.getSectionForPosition(realPosition);
            int nextSectionPosition = mIndexer.getPositionForSection(section + 1);
            if (nextSectionPosition != -1 && realPosition == nextSectionPosition - 1) {
                state = 2;
            } else {
                state = 1;
            }
        }

        return state;
    }

    @Override
    public void configurePinnedHeader(TextView header, int position, int alpha) {
        // Same conversion to a w3s position as getPinnedHeaderState; a negative section leaves the
        // header text as it was.
        int realPosition = position - enterpriseContacts.size();
        int section = mIndexer.getSectionForPosition(realPosition);
        if (section >= 0) {
            String title = (String) mIndexer.getSections()[section];
            header.setText(title);
        }
    }

    /**
     * Besides the row views, it holds name, set to the empty string on every bind, and w3account,
     * set to the bound contact's contactsId.
     */
    public class ViewHolder {
        TextView indexTv;
        public ImageView icon;
        TextView nameTv;
        TextView departmentTv;
        public CheckBox checkBox;
        TextView EnterpriseTv;
        TextView W3sTv;
        public String name;
        public String w3account;
    }

}
