/*
 * Keeps process-wide voice-message settings: a static application Context, a per-user voice
 * directory on external storage, and a fixed encoding, SPEEX. getVoiceDir builds the directory
 * path once, creates the directory and caches the path in a static field.
 */
package com.huawei.it.w3m.im.commom.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.w3.mobile.core.utility.Commons;

import java.io.File;
import java.util.Locale;

/**
 * 本次会话需要的公共参数
 */
public class Common {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = com.huawei.w3.mobile.core.utility.Commons.class
            .getSimpleName();

    /**
     * Taken from W3mApp when the class is first loaded.
     */
    public static Context context = W3mApp.getInstance();

    // 语音保存目录缓存
    private static String voiceDir;

    /**
     * 语音保存目录
     * 
     * @return
     */
    public static String getVoiceDir() {
        // Computed only while the cache is empty and the external storage root exists; if the root
        // is missing and nothing is cached, null is returned.
        if (TextUtils.isEmpty(voiceDir) && Environment.getExternalStorageDirectory().exists()) {

            // For example, the user name "Abc" gives a directory ending in
            // "/w3_mobile/voice/abc/".
            String user = com.huawei.w3.mobile.core.utility.Commons.getUserName()
                    .toLowerCase(Locale.getDefault());
            String dirStr = "/w3_mobile/voice/" + user + File.separator;
            File dir = new File(Environment.getExternalStorageDirectory(), dirStr);

            if (!dir.exists()) {
                dir.mkdirs();
            }

            // The trailing separator lets callers append a file name directly.
            voiceDir = dir.getAbsolutePath() + File.separator;
        }

        return voiceDir;
    }

    /**
     * 编码类型定义
     */
    public enum VoiceType {
        /**
         * 原始编码格式
         */
        RAW("wav"),
        /**
         * AMR编码格式
         */
        AMR("amr"),
        /**
         * SPEEX编码格式
         */
        SPEEX("ogg");

        private String ext;

        private VoiceType(String ext) {
            this.ext = ext;
        }

        public String getExt() {
            return ext;
        }
    }

    /**
     * 语音类型
     */
    private static VoiceType voiceType = VoiceType.SPEEX;


    /**
     * 语音文件扩展名
     * 
     * @return
     */
    public static String getFileExt() {
        return voiceType.getExt();
    }

    /**
     * 语音类型 getVoiceType
     * 
     * @return
     */
    public static VoiceType getVoiceType() {
        return voiceType;
    }
}
