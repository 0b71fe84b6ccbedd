package com.huawei.it.w3m.im.commom.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * What the face pager's two indicators (GroupTabIndicator, ChildPageIndicator) share: the pager they follow, the
 * page they show (showPage), and every page change passed on to the listener set with setOnPageChangeListener.
 */
abstract class FacePagerIndicator extends LinearLayout implements PageIndicator {
    protected ViewPager viewPager;

    private ViewPager.OnPageChangeListener listener;

    FacePagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the pager page as the current one. */
    protected abstract void showPage(int page);

    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.setOnPageChangeListener(this);
        showPage(viewPager.getCurrentItem());
    }

    @Override
    public void setViewPager(ViewPager viewPager, int initialPosition) {
        setViewPager(viewPager);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        if (viewPager != null) {
            viewPager.setCurrentItem(item);
        }
        showPage(item);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        showPage(position);
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
