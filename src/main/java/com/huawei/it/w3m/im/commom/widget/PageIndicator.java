/*
 * Contract for a page indicator bound to a ViewPager: it receives page-change callbacks, can start
 * at a given page, forwards events to another listener and refreshes when the pages change.
 */
package com.huawei.it.w3m.im.commom.widget;

import android.support.v4.view.ViewPager;

public abstract interface PageIndicator extends ViewPager.OnPageChangeListener {
    public abstract void setViewPager(ViewPager viewPager);

    public abstract void setViewPager(ViewPager viewPager, int initialPosition);

    public abstract void setCurrentItem(int item);

    public abstract void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    public abstract void notifyDataSetChanged();
}
