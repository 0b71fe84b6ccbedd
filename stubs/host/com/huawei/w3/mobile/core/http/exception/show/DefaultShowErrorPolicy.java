/*
 * Stand-in for the host framework: the default way to show a failed request to the user, a short
 * toast on the given context.
 */
package com.huawei.w3.mobile.core.http.exception.show;

import android.content.Context;
import android.widget.Toast;

import com.huawei.w3.mobile.core.utility.Commons;

public class DefaultShowErrorPolicy {

    private final Context context;

    public DefaultShowErrorPolicy(Context context) {
        this.context = context;
    }

    public void showError(String message) {
        String prefix = "zh".equals(Commons.getLanguage()) ? "请求失败：" : "Request failed: ";
        Toast.makeText(context, prefix + message, Toast.LENGTH_SHORT).show();
    }
}
