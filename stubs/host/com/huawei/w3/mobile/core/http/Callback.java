/*
 * Stand-in for the host framework: the answer of MPHttpManager.asyncRequest, delivered on the main
 * thread.
 */
package com.huawei.w3.mobile.core.http;

import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;

public interface Callback {

    void onResponse(MPHttpResult result);

    void onFailure(Request<?> request, MPHttpException error);
}
