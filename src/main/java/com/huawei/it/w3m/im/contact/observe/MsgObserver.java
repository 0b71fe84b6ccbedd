package com.huawei.it.w3m.im.contact.observe;

import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.w3.mobile.core.utility.LogTools;

/**
 * 消息观察类
 * 
 */
public class MsgObserver {
	/**
	 * 打印日志
	 */
	private static final String TAG = MsgObserver.class.getSimpleName();

	/**
	 * 房间ID
	 */
	private String longKey;

	/**
	 * 获得房间ID
	 * 
	 * @return 返回房间ID
	 */
	public String getLongKey() {
		return longKey;
	}

	/**
	 * 设置房间ID
	 * 
	 * @param longKey
	 *            房间ID
	 */
	public void setLongKey(String longKey) {
		// Set by MsgObserveControll.registerObserver and read back by unregisterObserver, so it
		// must stay unchanged while the observer is registered.
		this.longKey = longKey;
	}

	/**
	 * 接收消息
	 * 
	 * @param message
	 *            消息
	 */
	public void onReceiveMsg(MsgEntity message) {
		// Each callback only logs; subclasses override the ones they need. Callbacks run on the
		// thread that calls notifyChange.
		LogTools.d(TAG, "onReceiveMsg");
	}

	/**
	 * 发送消息
	 * 
	 * @param message
	 *            消息
	 */
	public void onSendMsg(MsgEntity message) {
		LogTools.d(TAG, "onSendMsg");
	}

	/**
	 * 更新消息
	 * 
	 * @param message
	 *            消息
	 */
	public void onUpdateMsg(MsgEntity message) {
		LogTools.d(TAG, "onUpdateMsg");
	}
	
	/**
	 * 重发消息
	 * 
	 * @param message
	 *            消息
	 */
	public void onResendMsg(MsgEntity message) {
		LogTools.d(TAG, "onResendMsg");
	}

	/**
	 * 删除消息
	 * 
	 * @param message
	 *            消息
	 */
	public void onDeletMsg(MsgEntity message) {
		LogTools.d(TAG, "onDeletMsg");
	}
	
	/**
	 * 更新图片消息
	 * 
	 * @param message
	 *            消息
	 */
	public void onUpdateImageMsg(MsgEntity message) {
		LogTools.d(TAG, "onUpdateImageMsg");
	}
}
