/*
 * Logs a database exception's message under the caller-supplied tag.
 */
package com.huawei.it.w3m.im.commom.handler;

import com.huawei.w3.mobile.core.utility.LogTools;

public class DbExceptionHandler {
	public static void Handle(String TAG, Exception e) {
			LogTools.e(TAG,e.getMessage());
	}
}
