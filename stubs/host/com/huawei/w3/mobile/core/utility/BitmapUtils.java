/*
 * Stand-in for the host framework: bitmap helpers.
 */
package com.huawei.w3.mobile.core.utility;

import android.graphics.Bitmap;

public class BitmapUtils {

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
