/*
 * Keeps the observers of one conversation and passes each message to all of them, calling the
 * callback that matches the message's handling type. Registration is filtered by a long key and by
 * whether the observer is already in the inherited observer list. Dispatch holds the same list
 * lock that the base class takes when registering and unregistering.
 */
package com.huawei.it.w3m.im.contact.observe;

import android.database.Observable;

import com.huawei.it.w3m.im.commom.entity.MsgEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息主题监听类
 * 
 */
public class MsgObservable extends Observable<MsgObserver> {
	/**
	 * 打印日志
	 */
	public static final String TAG = MsgObservable.class.getSimpleName();

	/**
	 * 房间IDkey
	 */
	private long key;

	/**
	 * 观察者容器
	 */
	private Map<Long, MsgObserver> observerMap = null;

	/**
	 * 消息类型
	 * 
	 */
	public enum HandlerMsgType {
		/**
		 * 接收消息
		 */
		RECEIVE_MSG,
		/**
		 * 发送消息
		 */
		SEND_MSG,
		/**
		 * 更新消息
		 */
		UPDATE_MSG,
		/**
		 * 删除消息
		 */
		DELETE_MSG,
		/**
		 * 重新发送消息
		 */
		RESEND_MSG,
		/**
		 * 更新图片消息
		 */
		UPDATE_IAMGE_MSG;
	};
	
	/**
	 * 构造
	 */
	public MsgObservable() {
		if (observerMap == null) {
			observerMap = new HashMap<Long, MsgObserver>();
		}
	}

	/**
	 * 获得房间ID
	 * 
	 * @return 返回房间ID
	 */
	public long getKey() {
		return key;
	}

	/**
	 * 设置房间ID
	 * 
	 * @param key
	 *            房间ID
	 */
	public void setKey(long key) {
		this.key = key;
	}

	/**
	 * 注册观察者，实现了对回话ID的相同的观察者进行过滤处理
	 */
	@Override
	public void registerObserver(MsgObserver observer) {
		// Registration goes ahead when the key has no entry yet or the observer is not already
		// listed. The map then holds the last observer put under the key, while the inherited list
		// holds every registered one.
		if (!observerMap.containsKey(getKey())
				|| !mObservers.contains(observer)) {
			observerMap.put(key, observer);
			super.registerObserver(observer);
		}
	}
	
	/**
	 * 发送消息通知观察者
	 * 
	 * @param msg
	 *            消息
	 */
	public void notifyChange(MsgEntity msg) {
		// A message whose type is null reaches no observer.
		HandlerMsgType state = msg.handlerMsgType;
		if (state != null) {
			// Callbacks run while the list lock is held, and the for-each walks the live list. A
			// callback must not register or unregister on this observable, because changing the
			// list mid-loop makes the iteration throw ConcurrentModificationException.
			synchronized (mObservers) {
				switch (state) {
				case RECEIVE_MSG:// 接收消息
					for (MsgObserver observer : mObservers) {
						observer.onReceiveMsg(msg);
					}
					break;
				case SEND_MSG:// 发送消息
					for (MsgObserver observer : mObservers) {
						observer.onSendMsg(msg);
					}
					break;
				case UPDATE_MSG: // 更新消息
					for (MsgObserver observer : mObservers) {
						observer.onUpdateMsg(msg);
					}
					break;
				case RESEND_MSG: // 重新发送消息
					for (MsgObserver observer : mObservers) {
						observer.onResendMsg(msg);
					}
					break;
				case DELETE_MSG: // 删除消息
					for (MsgObserver observer : mObservers) {
						observer.onDeletMsg(msg);
					}
					break;
				case UPDATE_IAMGE_MSG: // 更新图片消息
					for (MsgObserver observer : mObservers) {
						observer.onUpdateImageMsg(msg);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The controller reads this after unregistering, to drop an observable that has no observers
	 * left.
	 */
	public int getObserversSize() {
		return (null != mObservers) ? mObservers.size() : 0;
	}
}
