/*
 * Lists chat rooms with a name, a member count text and a round icon loaded by Glide.
 * setChatGroupVOs swaps the list and refreshes, and getCount and getItem treat a null list as
 * empty. Each icon load carries a signature built from a per-room timestamp in shared preferences,
 * so a changed timestamp makes Glide fetch the icon again instead of reusing its cached copy.
 */
package com.huawei.it.w3m.im.contact.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.bumptech.glide.transformations.CropCircleTransformation;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.w3.mobile.core.datastorage.MPPreferences;

import java.util.List;

/**
 * 
 * 聊天组适配器
 * 
 */
public class RoomListAdapter extends BaseAdapter {
	/**
	 * Holds the caller's list as given; null means no rows.
	 */
	private List<RoomEntity> chatGroupVOs;
	private Context mContext;
	private String defaultGroupName;
	/**
	 * Placeholder and error image for room icons.
	 */
	private Drawable defaultImage = W3mApp.getInstance().getResources().getDrawable(R.drawable.chatgroup_default_head);
	/**
	 * Taken once from Glide and passed to every circle-crop transformation.
	 */
	private BitmapPool glidePool;

	public RoomListAdapter(Context context) {
		this.mContext = context;
		defaultGroupName = context.getResources().getString(R.string.chat_multi_unrename);
		glidePool = Glide.get(mContext).getBitmapPool();
	}

	@Override
	public int getCount() {
		return chatGroupVOs == null ? 0 : chatGroupVOs.size();
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public RoomEntity getItem(int position) {
		if (chatGroupVOs == null) {
			return null;
		}
		// Out-of-range positions return null instead of throwing.
		if (position >= 0 && position < chatGroupVOs.size()) {
			return chatGroupVOs.get(position);
		}
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = getConvertView();
		}
		RoomEntity groupVO = getItem(position);
		// With no item the view is returned without binding.
		if (groupVO == null) {
			return convertView;
		}

		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		// Rooms flagged isDefaultRoomName show the shared default name string instead of roomName.
		if (groupVO.isDefaultRoomName) {
			viewHolder.groupName.setText(defaultGroupName);
		}else{
			viewHolder.groupName.setText(groupVO.roomName);
		}

		viewHolder.memberTotal.setText(groupVO.roomCountText);
		// 头像图片
		String iconUrl = groupVO.roomIconUrl;
		// Rooms with no stored time use 1000000. Storing a new time for a roomId changes the
		// signature below, so the old cached icon is skipped.
		long updateTime = MPPreferences.getSharedPreferences("w3_group_icons_file").getLong(groupVO.roomId, 1000000);
		Glide.with(mContext).load(iconUrl).bitmapTransform(new CropCircleTransformation(glidePool))
				.signature(new MediaStoreSignature("w3_group_icon_type", updateTime, 0)).placeholder(defaultImage)
				.error((defaultImage)).into(viewHolder.picture);
		return convertView;
	}

	private View getConvertView() {
		View convertView = View.inflate(mContext, R.layout.w3s_chat_group_list_item, null);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.groupName = (TextView) convertView.findViewById(R.id.w3s_groupname);
		viewHolder.memberTotal = (TextView) convertView.findViewById(R.id.w3s_member_total);
		viewHolder.picture = (ImageView) convertView.findViewById(R.id.w3s_group_picture);
		convertView.setTag(viewHolder);
		return convertView;
	}

	/**
	 * 
	 * 设置聊天组信息的list集合
	 * @param chatGroupVOs
	 */
	public void setChatGroupVOs(List<RoomEntity> chatGroupVOs) {
		// Stores the reference as given, then refreshes the list.
		this.chatGroupVOs = chatGroupVOs;
		notifyDataSetChanged();
	}

	/**
	 * 
	 * viewholer类
	 * 
	 */
	class ViewHolder {
		ImageView picture;

		TextView groupName;

		TextView memberTotal;
	}

}
