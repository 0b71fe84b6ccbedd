/*
 * Stand-in for the host framework: turns a failed request into a message shown by the policy
 * (a toast); called on the main thread.
 */
package com.huawei.w3.mobile.core.http.exception;

import com.huawei.w3.mobile.core.exception.MPBaseException;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.show.DefaultShowErrorPolicy;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;

public class MPHttpExceptionHandler {

    private static final String TAG = "MPHttpExceptionHandler";

    private final DefaultShowErrorPolicy policy;

    public MPHttpExceptionHandler(DefaultShowErrorPolicy policy) {
        this.policy = policy;
    }

    public void dealException(MPBaseException exception) {
        dealException(null, exception);
    }

    public void dealException(Request<?> request, MPBaseException exception) {
        LogTools.w(TAG, (request == null ? "" : request.getClass().getSimpleName() + ": ") + exception, exception);
        String message = exception.getMessage();
        if (exception instanceof MPHttpException
                && ((MPHttpException) exception).getError_code() == MPHttpException.NETWORK_ERROR) {
            message = "zh".equals(Commons.getLanguage()) ? "网络连接失败" : "network error";
        }
        policy.showError(message);
    }
}
