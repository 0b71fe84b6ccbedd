package com.huawei.it.w3m.im.commom.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The letter index bar under the name some screens and layouts use; the widget is W3SLetterBar
 * (IMLetterView.LetterListener is W3SLetterBar.LetterListener).
 */
public class IMLetterView extends W3SLetterBar {

    public IMLetterView(Context context) {
        super(context);
    }

    public IMLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
