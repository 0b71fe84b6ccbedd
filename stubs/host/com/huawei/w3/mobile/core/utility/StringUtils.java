/*
 * Stand-in for the host framework: string helpers.
 */
package com.huawei.w3.mobile.core.utility;

public class StringUtils {

    public static boolean isEmptyOrNull(String s) {
        return s == null || s.length() == 0;
    }
}
