/*
 * Stand-in for the host framework: the title-bar button, a Button (text, colours, size) that can
 * also show an image, drawn centred over it in the button's state (so selectors work).
 */
package com.huawei.w3.mobile.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class MPImageButton extends Button {

    private Drawable image;

    public MPImageButton(Context context) {
        super(context);
    }

    public MPImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MPImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageResource(int resId) {
        if (image != null) {
            image.setCallback(null);
        }
        image = resId == 0 ? null : getContext().getResources().getDrawable(resId);
        if (image != null) {
            image.setCallback(this);
            image.setState(getDrawableState());
            setMinimumWidth(Math.max(getSuggestedMinimumWidth(), image.getIntrinsicWidth()));
            setMinimumHeight(Math.max(getSuggestedMinimumHeight(), image.getIntrinsicHeight()));
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (image != null && image.isStateful()) {
            image.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == image || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image != null) {
            int w = image.getIntrinsicWidth() > 0 ? Math.min(image.getIntrinsicWidth(), getWidth()) : getWidth();
            int h = image.getIntrinsicHeight() > 0 ? Math.min(image.getIntrinsicHeight(), getHeight()) : getHeight();
            int left = (getWidth() - w) / 2;
            int top = (getHeight() - h) / 2;
            image.setBounds(left + getScrollX(), top + getScrollY(), left + w + getScrollX(), top + h + getScrollY());
            image.draw(canvas);
        }
    }
}
