/*
 * Stand-in for the host framework: one tab of the host main screen: its index (-1 when made from
 * a class name only), the fragment class name, the red-point count and whether it shows, and the
 * tab icons.
 */
package com.huawei.w3.mobile.core.autotab;

import android.graphics.drawable.Drawable;

public class AutoTabInfo {

    private final int index;

    private String className;

    private int count;

    private boolean visiable;

    private Drawable normalDrawable;

    private Drawable selectedDrawable;

    public AutoTabInfo(int index) {
        this.index = index;
    }

    public AutoTabInfo(String className) {
        this.index = -1;
        this.className = className;
    }

    public int getIndex() {
        return index;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isVisiable() {
        return visiable;
    }

    public void setVisiable(boolean visiable) {
        this.visiable = visiable;
    }

    public void setNormalDrawable(Drawable normalDrawable) {
        this.normalDrawable = normalDrawable;
    }

    public void setSelectedDrawable(Drawable selectedDrawable) {
        this.selectedDrawable = selectedDrawable;
    }
}
