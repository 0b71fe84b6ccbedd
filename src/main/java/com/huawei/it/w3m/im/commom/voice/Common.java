/*
 * Supplies the per-user voice folder on external storage and the file extension of the voice
 * format in use, which is fixed to SPEEX.
 */
package com.huawei.it.w3m.im.commom.voice;

import android.os.Environment;
import android.text.TextUtils;

import com.huawei.w3.mobile.core.utility.Commons;

import java.io.File;
import java.util.Locale;

public class Common
{
    private static String voiceDir;

    private static VoiceType voiceType = VoiceType.SPEEX;

    public static String getVoiceDir()
    {
        // Built once and then cached; if external storage is absent on the first call, null is
        // returned. Example: user "Abc" gives <storage>/w3_mobile/voice/abc/, ending in a
        // separator.
        if (TextUtils.isEmpty(voiceDir) && Environment.getExternalStorageDirectory().exists())
        {
            String user = Commons.getUserName().toLowerCase(Locale.getDefault());
            String dirStr = "/w3_mobile/voice/" + user
                    + File.separator;
            File dir = new File(Environment.getExternalStorageDirectory(), dirStr);
            if (!dir.exists())
            {
                dir.mkdirs();
            }
            voiceDir = dir.getAbsolutePath() + File.separator;
        }

        return voiceDir;
    }

    public static String getFileExt()
    {
        return voiceType.getExt();
    }

    public static VoiceType getVoiceType()
    {
        return voiceType;
    }

    /**
     * Each format maps to the extension its files use; SPEEX files end in ogg.
     */
    public enum VoiceType
    {
        RAW("wav" ),
        AMR("amr" ),
        SPEEX("ogg" );
        private String ext;

        private VoiceType(String ext)
        {
            this.ext = ext;
        }

        public String getExt()
        {
            return ext;
        }
    }

}
