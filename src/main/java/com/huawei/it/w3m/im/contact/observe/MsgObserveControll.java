/*
 * Routes messages to per-conversation observables, all held in one process-wide instance and keyed
 * by conversation ID string. Registering stamps the key onto the observer and creates the
 * conversation's observable on first use. Unregistering reads that stamped key back, removes the
 * observer and drops the observable once it is empty. Dispatch looks up the message's conversation
 * ID and forwards the message to that observable, so a message for a conversation with no
 * observers goes nowhere.
 */
package com.huawei.it.w3m.im.contact.observe;

import android.database.Observable;

import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MsgObserveControll {
	/**
	 * 打印日志
	 */
	public static final String TAG = MsgObserveControll.class.getSimpleName();

	/**
	 * 单例
	 */
	private static MsgObserveControll instance = new MsgObserveControll();

	/**
	 * 观察者容器
	 */
	private Map<String, Observable<MsgObserver>> observerMap = null;

	/**
	 * 构造
	 */
	private MsgObserveControll() {
		if (observerMap == null) {
			// A ConcurrentHashMap lets notifyChange read without taking the lock that register and
			// unregister hold.
			observerMap = new ConcurrentHashMap<String, Observable<MsgObserver>>();
		}
	}

	/**
	 * 返回单例
	 * 
	 * @return 返回单例
	 */
	public static MsgObserveControll getInstance() {
		return instance;
	}

	/**
	 * 注册观察者
	 * 
	 * @param key
	 * @param observer
	 */
	public synchronized void registerObserver(String key, MsgObserver observer) {
		if (key == null || observer == null) {
			LogTools.e(TAG, "register observer fail, key or observer is empty.");
			return;
		}

		if (observerMap == null) {
			LogTools.e(TAG, "register observer fail, container map is null.");
			return;
		}
		// The key is stored on the observer so that unregisterObserver can find its observable
		// later. Registering the same observer under another key overwrites it, and unregister
		// then searches only the last key's observable.
		observer.setLongKey(key);
		if (!observerMap.containsKey(key) || observerMap.get(key) == null) {
			// Only MsgObservable instances are ever put in the map, which is what the casts in
			// unregisterObserver and notifyChange rely on.
			MsgObservable newObservable = new MsgObservable();
			observerMap.put(key, newObservable);
		}
		observerMap.get(key).registerObserver(observer);
	}

	/**
	 * 注销观察者
	 * 
	 * @param observer
	 */
	public synchronized void unregisterObserver(MsgObserver observer) {
		String key = observer.getLongKey();
		if (key == null) {
			LogTools.e(TAG, "unregister observer fail, key is empty.");
			return;
		}
		if (observerMap == null) {
			LogTools.e(TAG, "unregister observer fail, container map is null.");
			return;
		}

		if (observerMap.containsKey(key) && observerMap.get(key) != null) {
			// The base Observable throws IllegalStateException if the observer is not in this
			// observable's list.
			observerMap.get(key).unregisterObserver(observer);
			// Dropping an empty observable means the next registration under this key creates a
			// fresh one.
			if (((MsgObservable) observerMap.get(key)).getObserversSize() == 0) {
				observerMap.remove(key);
			}
		}
	}

	/**
	 * 通知观察者
	 * 
	 * @param msg
	 */
	public void notifyChange(MsgEntity msg) {
		String roomId = msg.conversationId;
		if (roomId != null) {
			Observable<MsgObserver> observable = observerMap.get(roomId);
			if (observable != null) {
				((MsgObservable) observable).notifyChange(msg);
			}
		}
	}
}
