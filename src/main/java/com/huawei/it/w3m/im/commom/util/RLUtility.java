package com.huawei.it.w3m.im.commom.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.w3.mobile.core.utility.Commons;

import java.io.File;

/**
 * 工具类.
 */
public class RLUtility {
    /**
     * 判断网络是否可用.
     *
     * @param context 上下文对象
     * @return true可用，false则反之
     */
    public static boolean isConnectivityAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // Reports true if any network is connected, not only the active one.
            NetworkInfo[] netWorkInfos = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo netWorkInfo : netWorkInfos) {
                if (NetworkInfo.State.CONNECTED == netWorkInfo.getState()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * showToast.
     *
     * @param context    context
     * @param resouceId resId
     */
    public static void showToast(Context context,
                                 int resouceId) {
        // The layout must contain toast_message_tv, or the cast and setText below fail.
        View toastView =
                View.inflate(context, R.layout.toast_net_unavliable, null);
        ((TextView) toastView
                .findViewById(R.id.toast_message_tv)).setText(context
                .getResources().getString(resouceId));
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastView);
        toast.show();
    }

    public static String checkStr(String s) {

        // Both the bare and the quoted "null" become empty; any other value, including null, is
        // returned unchanged.
        if ("\"null\"".equals(s) || "null".equals(s)) {
            s = "";
        }
        return s;
    }

    /**
     * getLanguage.
     *
     * @param context context
     * @return lang
     */
    public static String getLanguage(Context context) {
        return Commons.getLanguage();
    }


    /**
     * getRequestLang.
     *
     * @param context context
     * @return langString
     */
    public static String getRequestLang(Context context) {
        // Falls back to "zh" when no language is set; the context argument is not used.
        String langString = getLanguage(context);
        if (langString == null) {
            langString = "zh";
        }
        return langString;
    }

    /**
     * 删除文件.
     *
     * @param file 文件
     */

    public static void deleteFile(File file) {
        // Children are removed first because File.delete fails on a non-empty directory. A path
        // that does not exist is left alone.
        if (file.exists() && file.isDirectory()) {
            if (file.listFiles().length == 0) {
                file.delete();
            } else {
                File[] delFile = file.listFiles();
                int i = file.listFiles().length;
                for (int j = 0; j < i; j++) {
                    if (delFile[j].isDirectory()) {
                        deleteFile(delFile[j]);
                    }
                    // Runs after the recursion, so a subdirectory is empty by the time it is
                    // deleted here.
                    delFile[j].delete();
                }
                file.delete();
            }
        } else if (file.exists() && file.isFile()) {
            file.delete();
        }
    }


    /**
     * 清除缓存
     * <p>
     * 电子流目录: w3_mobile/todo/todo_attachments/
     * 电子流缓存目录: w3_mobile/todo/todo_attachments_RMS/
     */

    public static void clearLogoutCache(Context context) {
        clearElectronFlow(context);
    }

    public static void clearElectronFlow(Context context) {
        // Relies on the leading "/" in the constant to form a path inside the cache directory.
        File mPath =
                new File(context.getCacheDir() + RLContant.TODO_ATTACHMENT_PHONE_PATH);
        deleteFile(mPath);
        // External paths are touched only while storage is mounted; both the old and new directory
        // layouts are removed.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mPath =
                    new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                            + File.separator + RLContant.TODO_ATTACHMENT_SDCARD_PATH);
            deleteFile(mPath);
            mPath =
                    new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                            + File.separator + RLContant.TODO_ATTACHMENT_SDCARD_PATH_NEW);
            deleteFile(mPath);
        }
        mPath =
                new File(context.getCacheDir() + RLContant.TODO_ATTACHMENT_PHONE_RMS_PATH);
        deleteFile(mPath);
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mPath =
                    new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                            + File.separator + RLContant.TODO_ATTACHMENT_SDCARD_RMS_PATH);
            deleteFile(mPath);
            mPath =
                    new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                            + File.separator
                            + RLContant.TODO_ATTACHMENT_SDCARD_RMS_PATH_NEW);
            deleteFile(mPath);
        }
    }

    /**
     * 针对webview开启远程调试，只适用于4.4及以上版本
     *
     * @param webview webview
     */
    public static void enableWebViewRemoteDebugging(WebView webview) {
        // The call exists from API 19 on. It is static, so it enables debugging for every WebView
        // in the process, not just the one passed in.
        if (Build.VERSION.SDK_INT >= 19) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }
}
