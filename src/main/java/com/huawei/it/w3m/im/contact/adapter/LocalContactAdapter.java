/*
 * Shows local contact search results with an avatar, a full name and a primary/last department
 * name. getView reuses or inflates a row, gets its holder through getHolder and fills it from the
 * item at that position. A default head image is loaded once in the constructor and used by
 * Utils.setImageViewUrl as the fallback avatar.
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

import java.util.List;

public class LocalContactAdapter extends SuperAdapter<ContactEntity> {
	private Drawable defaultDrawable;
	public LocalContactAdapter(List<ContactEntity> data) {
		super(data);
		defaultDrawable = W3mApp.getInstance().getResources().getDrawable(R.drawable.chat_default_head);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The item is used without a null check, so every position must hold a contact.
		ContactEntity contactVO = getItem(position);
		if(convertView == null){
			convertView = View.inflate(W3mApp.getInstance(), R.layout.local_search_item, null);
		}
		Holder holer = getHolder(convertView);
		Utils.setImageViewUrl(contactVO.iconUrl, holer.iv, defaultDrawable);
		holer.nameTv.setText(contactVO.getFullName());
		holer.departMentTv.setText(contactVO.getPrimaryAndLastDeptName());
		return convertView;
	}
	
	/**
	 * The holder is created and stored in the tag only once per inflated view.
	 */
	private Holder getHolder(View view){
		Holder holer =(Holder) view.getTag();
		if(holer == null){
			holer = new Holder();
			holer.iv = (ImageView) view.findViewById(R.id.pic);
			holer.nameTv = (TextView) view.findViewById(R.id.nameTextView);
			holer.departMentTv = (TextView) view.findViewById(R.id.departmentTextView);
			view.setTag(holer);
		}
		return holer;
	}
	
	
	class Holder{
		ImageView iv;
		TextView nameTv;
		TextView departMentTv;
	}

}
