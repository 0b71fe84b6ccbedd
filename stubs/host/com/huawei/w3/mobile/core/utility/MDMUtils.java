/*
 * Stand-in for the host framework's device-management (secure container) helpers. There is no
 * secure container here: initialisation always succeeds and links open in the device browser.
 */
package com.huawei.w3.mobile.core.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class MDMUtils {

    public interface InitMDMCallBack {
        void onSuccess();

        void onFail();
    }

    public static boolean initMDM() {
        return true;
    }

    /** Answers on the main thread. */
    public static void initMDM(final InitMDMCallBack callBack) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (initMDM()) {
                    callBack.onSuccess();
                } else {
                    callBack.onFail();
                }
            }
        });
    }

    public static void openUrl(Context context, String url, boolean secure) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
