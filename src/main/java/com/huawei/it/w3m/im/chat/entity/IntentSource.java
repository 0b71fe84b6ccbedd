/*
 * Four fixed launch-source labels, with NONE as the no-source value.
 */
package com.huawei.it.w3m.im.chat.entity;

public enum IntentSource {
    NATIVE_APP_INTENT,
    PRODUCT_SEARCH_LINK,
    ZXING_LINK,
    NONE

}
