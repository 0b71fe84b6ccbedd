/*
 * Pages through a fixed list of prebuilt views. instantiateItem attaches the view at the position
 * and returns the view itself as the key, and destroyItem detaches it, so the same views are
 * reattached whenever they come back.
 */
package com.huawei.it.w3m.im.commom.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager over pages built beforehand (the face grids). Each page's key object is its view.
 */
public class FacePageAdapter extends PagerAdapter {
    private final List<View> pages;

    public FacePageAdapter(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity test is enough because instantiateItem returns the page view as its key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
