package com.huawei.it.w3m.im.commom.util;

/**
 * Enum ordinals match the numbers in the comments, so keep the constant order.
 */
public class State {
	/**
	 * 消息接收过程中状态 0-接受中 1-失败 2-成功
	 */
	public enum SendState {
		SENDING,FAIL,SUCCEED
	}

	/**
	 * 消息接收到的状态 0-已读 1-未读
	 */
	public enum ReadState {
		READED,UNREAD
	}
}
