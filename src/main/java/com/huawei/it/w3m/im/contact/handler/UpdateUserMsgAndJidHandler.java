/*
 * Declares an empty handler class with no fields or methods.
 */
package com.huawei.it.w3m.im.contact.handler;

public class UpdateUserMsgAndJidHandler {
}
