/*
 * Fetches recent room messages since a given time in one blocking HTTP request and stores them as
 * offline last messages. execute builds the request, converts the response entity into RoomMessage
 * objects and appends them to a buffer. saveMsg2DB then reverses the buffer, bulk-inserts it and
 * clears it.
 */
package com.huawei.it.w3m.im.commom.util.initialize;

import com.huawei.it.w3m.im.chat.handler.RoomOfflineMsgManager;
import com.huawei.it.w3m.im.commom.task.RequestLatelyChatMsgRequest;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.RoomMessage;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class HandlerLatelyChatMsgs {

	/**
	 * 获取消息任务对象
	 */
	private RequestLatelyChatMsgRequest mLatelyChatMsgTask;

	/**
	 * Emptied after each insert, so messages do not carry over between calls.
	 */
	private ArrayList<RoomMessage> mRoomMsgList = new ArrayList<RoomMessage>();

	private void saveMsg2DB() {
		if ((mRoomMsgList != null) && (mRoomMsgList.size() > 0)) {// 倒序后批量插入
			// Rows are inserted in reverse of the received order; for example, [c, b, a] becomes
			// [a, b, c].
			Collections.reverse(mRoomMsgList);
			RoomOfflineMsgManager.getInstance().bulkInsertOfflineLastMsg(mRoomMsgList);
			mRoomMsgList.clear();
		}
	}



	public void execute(String logTime) {
		LogTools.p("RoomOfflineMsg", "请求时间:"+logTime);
		String requestUrl = RequestLatelyChatMsgRequest.getRequestUrl(logTime);
		// The task is set to null at the end of each call, so a normal call builds a new request
		// for its own URL.
		if (mLatelyChatMsgTask == null) {
			mLatelyChatMsgTask = new RequestLatelyChatMsgRequest(requestUrl, new HashMap<String, Object>());
		}

		MPHttpResult result = MPHttpManager.syncRequest(mLatelyChatMsgTask);

		// A null result or entity adds nothing, and saveMsg2DB then skips the insert because the
		// buffer is empty.
		if ((result != null) && (result.getEntity() != null)) {
			List<RoomMessage> roomMsgList = Utils.convertObjectListByClass((List<RoomMessage>) result.getEntity(), RoomMessage.class);

			if (roomMsgList != null) {
				mRoomMsgList.addAll(roomMsgList);
			}
		}

		// 保存获取的最新消息到DB
		saveMsg2DB();

		mLatelyChatMsgTask = null;
	}
}
