/*
 * Animation subclass whose transformation step only defers to the Animation default, adding no
 * change of its own.
 */
package com.huawei.it.w3m.im.contact.organization;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 进入下一级组织结构的动画
 */
public class ToChildAnimation extends Animation {

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
    }

}
