/*
 * Declares an empty class with no fields or methods.
 */
package com.huawei.it.w3m.im.chat.ui;

public class ConversationMsgActivity
{
}
