/*
 * Empty class for a notice message's view holder in this package.
 */
package com.huawei.it.w3m.im.subscription.adapter.holder;

public class NoticeViewMessageHolder {
}
