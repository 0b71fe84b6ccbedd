/*
 * Binds a list of ContactEntity items to rows that show an avatar, a name and a department, and
 * can show one extra footer view by keeping a placeholder entity with a reserved contactsId at the
 * end of that list. getView spots the placeholder at the last position and returns the footer view
 * in place of a row. addFooterView and removeFooterView add and remove the placeholder. The data
 * list is shared state: updateListData swaps it, appendData and clearData change it in place, and
 * each change calls notifyDataSetChanged so the list redraws.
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

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Title: 黄页和搜索的适配器
 * 
 */
public class YellowPageListAdapter extends SuperAdapter<ContactEntity> {

	/**
	 * Loaded once in the constructor and passed as the fallback image for every row's avatar.
	 */
	private Drawable defaultImage;

	/**
	 * Set by addFooterView and cleared by removeFooterView, and only reported through
	 * hasFooterView; getView goes by the placeholder entity, not by this flag.
	 */
	private boolean hasFooterView = false;
	private View footerView;

	/**
	 * Reserved contactsId that marks the placeholder entity standing for the footer in the data
	 * list.
	 */
	private static final String FOOTER_VIEW_TAG = "footer_view_w3account=0";

	public YellowPageListAdapter(List<ContactEntity> mDatas) {
		super(mDatas);
		defaultImage = W3mApp.getInstance().getResources().getDrawable(R.drawable.chat_default_head);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		// The footer view has no ViewHolder tag, so when the list hands it back for reuse a new
		// row layout is inflated instead of casting its tag.
		if (null == convertView || convertView == footerView) {
			convertView = View.inflate(W3mApp.getInstance(), R.layout.w3s_ypage_search_item, null);
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			viewHolder.nameTxt = (TextView) convertView.findViewById(R.id.nameTextView);
			viewHolder.departmentTxt = (TextView) convertView.findViewById(R.id.departmentTextView);
			viewHolder.spliteLine = convertView.findViewById(R.id.splite_line);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// 填充图片和姓名
		ContactEntity contact = mDatas.get(position);

		if (contact != null) {

			// The footer is drawn only when the placeholder sits at the last position; the row
			// view prepared above is then discarded and the footer view is returned.
			if (position == getCount() - 1 && FOOTER_VIEW_TAG.equals(contact.contactsId)) {
				convertView = footerView;
			} else {
				// 设置头像
				Utils.setImageViewUrlFromBitmap(contact.iconUrl, viewHolder.imageView, defaultImage);
				// 设置名字
				viewHolder.nameTxt.setText(contact.fullName);
				// 设置部门
				viewHolder.departmentTxt.setText(contact.getPrimaryAndLastDeptName());

				// The separator is hidden under the last row only; with 5 items, row 4 hides it
				// and rows 0 to 3 show it.
				if (position == getCount() - 1) {
					viewHolder.spliteLine.setVisibility(View.GONE);
				} else {
					viewHolder.spliteLine.setVisibility(View.VISIBLE);
				}
			}
		}
		return convertView;
	}

	public void updateListData(List<ContactEntity> newList) {
		if (newList != null) {
			// The given list is kept by reference, so later changes through this adapter also
			// change the caller's list, and getListItems returns that same list.
			mDatas = newList;
			notifyDataSetChanged();
		}
	}

	public void appendData(List<ContactEntity> moreDatas) {
		if (moreDatas != null && moreDatas.size() > 0) {
			mDatas.addAll(moreDatas);
			notifyDataSetChanged();
		}
	}

	public void clearData() {
		if (mDatas != null) {
			mDatas.clear();
			notifyDataSetChanged();
		}
	}

	public List<ContactEntity> getListItems() {
		return mDatas;
	}

	class ViewHolder {
		ImageView imageView;
		TextView nameTxt;
		TextView departmentTxt;
		View spliteLine;
	}

	public void addFooterView(View footerView) {
		this.footerView = footerView;
		hasFooterView = true;
		List<ContactEntity> listItems = mDatas;
		// With no list yet, a new one is created and then installed through updateListData.
		if (listItems == null) {
			listItems = new ArrayList<ContactEntity>();
		}

		ContactEntity contactVO = new ContactEntity();
		contactVO.contactsId = FOOTER_VIEW_TAG;

		listItems.add(contactVO);

		updateListData(listItems);
	}

	public boolean hasFooterView() {
		return hasFooterView;
	}

	public boolean isFooterView(ContactEntity contact) {
		if (contact != null && FOOTER_VIEW_TAG.equalsIgnoreCase(contact.contactsId)) {
			return true;
		}
		return false;
	}

	public void removeFooterView() {
		hasFooterView = false;
		List<ContactEntity> listItems = mDatas;
		// Only a placeholder in the last slot is removed; hasFooterView is cleared either way.
		if (listItems != null && listItems.size() > 0) {
			ContactEntity contact = listItems.get(listItems.size() - 1);
			if (FOOTER_VIEW_TAG.equals(contact.contactsId)) {
				mDatas.remove(mDatas.size() - 1);
				notifyDataSetChanged();
			}
		}

	}

}
