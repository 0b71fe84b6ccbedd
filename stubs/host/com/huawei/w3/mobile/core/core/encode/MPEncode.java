/*
 * Stand-in for the host framework: binary data as message text and back (Base64, no line breaks).
 */
package com.huawei.w3.mobile.core.core.encode;

import android.util.Base64;

public class MPEncode {

    public static String bytes2String(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] string2Bytes(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
