/*
 * Single-method callback through which room event handlers receive an integer stage code to branch
 * on.
 */
package com.huawei.it.w3m.im.chat.handler;

public interface PubsubEventCallBack {
    
    public void doCallBack(int source);
    
}
