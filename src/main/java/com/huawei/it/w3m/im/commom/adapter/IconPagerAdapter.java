/*
 * Gives a pager's page count and an icon resource id per position.
 */
package com.huawei.it.w3m.im.commom.adapter;

public interface IconPagerAdapter {
    int getIconResId(int position);

    int getCount();
}
