/*
 * A Scroller with a decelerating interpolator that turns one touch gesture's distance and duration
 * into a longer scroll and reports movement per frame. startScroll sets a reset flag so the next
 * computeScrollOffset counts from 0. getDistanceX gives the pixels moved since the previous
 * computeScrollOffset call.
 */
package com.huawei.it.w3m.im.contact.organization;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * 滑动辅助
 */
public class OrganScroll extends Scroller {
    private boolean mReset = false;

    private int lastPosition;

    public OrganScroll(Context context) {
        super(context, new DecelerateInterpolator(2.0f));
    }

    /**
     * 开始滑动
     * 
     * @param pixels
     *            单次触屏操作滑动的距离
     * @param duration
     *            单次触屏操作的持续时间
     */
    public void startScroll(int pixels, long duration) {
        mReset = true;

        int delta = 0;
        // Average speed in pixels per second; a duration of 0 throws ArithmeticException from the
        // long division.
        long avg = pixels * 1000 / duration;
        int frameRate = 30;
        int currentDuration = 0;

        // 速度单位为像素/秒，每帧按1.0666递减，直到不超过20
        long speed = 1;
        // Example: 30 px in 1000 ms gives avg 30, then 28, 26, 24, 22 and 20. The first step adds
        // 1 to delta and the rest add 0, so the scroll is 100 px over 150 ms.
        while (Math.abs(avg) > 20) {
            speed = avg / frameRate;
            delta = (int) (delta + speed);
            currentDuration += frameRate;
            avg = (long) (avg / 1.0666f);
        }

        super.startScroll(0, 0, delta * 100, 0, currentDuration);
    }

    @Override
    public boolean computeScrollOffset() {
        if (mReset) {
            lastPosition = 0;
            mReset = false;
        }
        else {
            // Records X before advancing, so getDistanceX reports the movement of this step alone.
            lastPosition = getCurrX();
        }
        return super.computeScrollOffset();
    }

    public final int getDistanceX() {
        return getCurrX() - lastPosition;
    }
}
