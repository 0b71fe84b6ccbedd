/*
 * Lazily creates one shared instance; getInstance is synchronized so concurrent first calls cannot
 * create two.
 */
package com.huawei.it.w3m.im.chat.handler;

public class LastMsgsHandler {

    private static LastMsgsHandler mHandler = null;
    
    public synchronized static LastMsgsHandler getInstance() {
        if (null == mHandler) {
            mHandler = new LastMsgsHandler();
        }
        return mHandler;
    }
    
}
