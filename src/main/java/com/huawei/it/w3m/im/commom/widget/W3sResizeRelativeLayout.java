/*
 * Passes this layout's size changes on to one registered listener, along with a guess of whether
 * the soft keyboard is shown. onSizeChanged compares the old and new heights and hands all four
 * dimensions plus that state to the listener set through setOnResizeListener.
 */
package com.huawei.it.w3m.im.commom.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class W3sResizeRelativeLayout extends RelativeLayout {

    public enum KeyboardState {
        SHOW, HIDDEN;
    }

    public interface OnResizeListener {
        void onResize(int w, int h, int oldw, int oldh, KeyboardState keyboardState);
    }

    public W3sResizeRelativeLayout(Context context) {
        super(context);
    }

    public W3sResizeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public W3sResizeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Holds at most one listener. A later setOnResizeListener call replaces it, and null stops the
     * callbacks.
     */
    private OnResizeListener onResizeListener;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (onResizeListener != null) {
            KeyboardState state = KeyboardState.HIDDEN;
            // A shrinking height is taken as the soft keyboard being shown.
            state = (oldh > h) ? KeyboardState.SHOW : KeyboardState.HIDDEN;
            // For example, a height going from 1200 to 700 reports SHOW, while 700 back to 1200
            // reports HIDDEN. An unchanged height, as on a pure width change, also reports HIDDEN.
            onResizeListener.onResize(w, h, oldw, oldh, state);
        }
    }

    public void setOnResizeListener(OnResizeListener onResizeListener) {
        this.onResizeListener = onResizeListener;
    }

}
