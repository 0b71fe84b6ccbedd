package com.huawei.it.w3m.im.commom;

/**
 * W3S请求回调
 * 
 */
public interface IW3SRequestCallBack {
	/**
	 * 请求成功
	 */
	void onSuccess(Object result);

	/**
	 * 请求失败
	 */
	void onFailed(Object result);
}
