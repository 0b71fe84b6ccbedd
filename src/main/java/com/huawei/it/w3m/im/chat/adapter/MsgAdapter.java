/*
 * Feeds chat messages to a list view: each row's layout type comes from the message type and from
 * whether the current user sent it, and MsgItemFactory builds the rows. The adapter and the
 * factory share one map, created here and handed to the factory in the constructor. clear()
 * empties that map along with the messages, and so does setData(), which calls it. getMsgMap
 * returns the same live instance.
 */
package com.huawei.it.w3m.im.chat.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.huawei.it.w3m.im.chat.entity.MsgItemFactory;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.util.ContentType;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgAdapter extends ArrayAdapter<MsgEntity> {

	private MsgItemFactory itemFactory;
	private Map<String, Integer> msgMap = new HashMap<String, Integer>();

	public MsgAdapter(Context context) {
		super(context, 0);
		// Passing msgMap here means the factory and the adapter work on one map object, so
		// clearing it in clear() also resets what the factory sees.
		itemFactory = new MsgItemFactory(MsgAdapter.this, context, msgMap);
	}

	/**
	 * Maps a message type and its direction (sent by me or received) to a view type index.
	 */
	private int switchType(String msgType, boolean flag) {
		// Sent messages map to 0–13 and received ones to 14–28. Only received messages also accept
		// NOTICE, matched case-insensitively. A type that matches no branch stays -1. Example: a
		// plain text message sent by me gives 1, and the same type received gives 15.
		int msgKey = -1;
		if (flag) {
			if ("instantshare".equals(msgType)) {
				msgKey = 0;
			} else if (MessageType.TEXT_PLAIN.getValue().equals(msgType)) {
				msgKey = 1;
			} else if (MessageType.AUDIO_OGG.getValue().equals(msgType)) {
				msgKey = 2;
			} else if (MessageType.FILE_IMAGE.getValue().equals(msgType)) {
				msgKey = 3;
			} else if (MessageType.VCARD_USER.getValue().equals(msgType)) {
				msgKey = 4;
			} else if ("pub/news".equals(msgType)) {
				msgKey = 5;
			} else if (MessageType.VCARD_PUBSUBNODE.getValue().equals(msgType)) {
				msgKey = 6;
			} else if (MessageType.NEWS_DOCUMENT.getValue().equals(msgType)) {
				msgKey = 7;
			} else if (MessageType.NEWS_AUDIO.getValue().equals(msgType)) {
				msgKey = 8;
			} else if (MessageType.NEWS_VIDEO.getValue().equals(msgType)) {
				msgKey = 9;
			} else if (MessageType.NEWS_IMAGE.getValue().equals(msgType)) {
				msgKey = 10;
			} else if (MessageType.TODO.getValue().equals(msgType)) {
				msgKey = 11;
			} else if (MessageType.VCARD_HOTLINE.getValue().equals(msgType)) {
				msgKey = 12;
			} else if (MessageType.BUSINESS_COMMON.getValue().equals(msgType)) {
				msgKey = 13;
			}
		} else {
			if ("instantshare".equals(msgType)) {
				msgKey = 14;
			} else if (MessageType.TEXT_PLAIN.getValue().equals(msgType)) {
				msgKey = 15;
			} else if (MessageType.AUDIO_OGG.getValue().equals(msgType)) {
				msgKey = 16;
			} else if (MessageType.FILE_IMAGE.getValue().equals(msgType)) {
				msgKey = 17;
			} else if (MessageType.VCARD_USER.getValue().equals(msgType)) {
				msgKey = 18;
			} else if ("pub/news".equals(msgType)) {
				msgKey = 19;
			} else if (MessageType.VCARD_PUBSUBNODE.getValue().equals(msgType)) {
				msgKey = 20;
			} else if (MessageType.NEWS_DOCUMENT.getValue().equals(msgType)) {
				msgKey = 21;
			} else if (MessageType.NEWS_AUDIO.getValue().equals(msgType)) {
				msgKey = 22;
			} else if (MessageType.NEWS_VIDEO.getValue().equals(msgType)) {
				msgKey = 23;
			} else if (MessageType.NEWS_IMAGE.getValue().equals(msgType)) {
				msgKey = 24;
			} else if ("NOTICE".equalsIgnoreCase(msgType)) {
				msgKey = 25;
			} else if (MessageType.TODO.getValue().equals(msgType)) {
				msgKey = 26;
			} else if (MessageType.VCARD_HOTLINE.getValue().equals(msgType)) {
				msgKey = 27;
			} else if (MessageType.BUSINESS_COMMON.getValue().equals(msgType)) {
				msgKey = 28;
			}
		}
		return msgKey;
	}

	@Override
	public int getItemViewType(int position) {
		String msgType = getItem(position).msgType;
		String sender = getItem(position).msgSender;
		// The direction comes from the sender field via Utils.isMeSend, so the same msgType gives
		// different view types for sent and received rows, and ListView then recycles only
		// matching layouts.
		return switchType(msgType, Utils.isMeSend(sender));
	}

	@Override
	public int getViewTypeCount() {
		// The count is the number of ContentType constants.
		return ContentType.values().length;
	}

	@SuppressLint("NewApi")
	public void setData(List<MsgEntity> Msgs) {
		// This calls this class's clear(), so msgMap is reset together with the old messages
		// before the new list is added.
		clear();
		addAll(Msgs);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Building rows and recycling convertView are left entirely to the factory.
		return itemFactory.getMsgItemByContentType(convertView,
				getItem(position), position);
	}

	@Override
	public int getPosition(MsgEntity item) {
		return super.getPosition(item);
	}

	public void clear() {
		super.clear();
		// This keeps the shared map in step with the list, so entries added while the old messages
		// were shown do not survive a reload.
		msgMap.clear();
	}

	public Map<String, Integer> getMsgMap() {
		return msgMap;
	}

}
