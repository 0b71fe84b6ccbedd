/*
 * Declares an empty public class with no fields or methods.
 */
package com.huawei.it.w3m.im.subscription.task;

public class W3PubsubIQMsgTask{
}
