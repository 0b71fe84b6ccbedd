/*
 * Empty abstract base type for message view holders in this package.
 */
package com.huawei.it.w3m.im.subscription.adapter.holder;

public abstract class BaseMessageHolder {
}
