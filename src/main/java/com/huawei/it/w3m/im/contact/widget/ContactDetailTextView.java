/*
 * Displays a string as a single TextView child inside a vertical LinearLayout. Each setter stores
 * its value and calls reset, which prepares the measuring paint and rebuilds the child through
 * DrawTextViews. Until setText supplies non-empty text, the setters only store values that the
 * next rebuild applies.
 */
package com.huawei.it.w3m.im.contact.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ContactDetailTextView extends LinearLayout {
    /**
     * Sized in dip by reset; read only by autoSplit for measuring.
     */
    private Paint mPaint = new Paint();
    private String content;
    private int textColor = Color.WHITE; // 字体默认白色
    /**
     * Applied as sp to the child TextView and as dip to the measuring paint.
     */
    private float textSize = 15;// 字体默认大小
    /**
     * Read only by autoSplit.
     */
    private boolean isSingleLine = false;
    private ColorStateList colorStateList;

    public ContactDetailTextView(Context context) {
        super(context);
    }

    public ContactDetailTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String str) {
        this.content = str;
        reset();
    }

    private void reset() {
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setTextSize(getRawSize(TypedValue.COMPLEX_UNIT_DIP, textSize));
        this.setOrientation(LinearLayout.VERTICAL);
        DrawTextViews();
    }

    public void setTextSize(float textsize) {
        this.textSize = textsize;
        reset();
    }

    public void setSingleLine(boolean isSingLeLine) {
        this.isSingleLine = isSingLeLine;
        reset();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        reset();
    }

    public void setTextColor(ColorStateList colorStates) {
        this.colorStateList = colorStates;
        reset();
    }

    /**
     * 绘制函数，并不需要绘图，所以没有使用Canvas的绘图函数，只使用他的逻辑判断
     */
    protected void DrawTextViews() {
        // Returns before removeAllViews, so setting empty text leaves the previously shown child
        // in place.
        if (TextUtils.isEmpty(this.content)) {
            return;
        }
        this.removeAllViews();

        // The text view is added whatever the width, so a setter called before layout shows its
        // text too; a view wrapping no child would never get a width.
        if (!TextUtils.isEmpty(content)) {
            TextView tv = new TextView(getContext());
            tv.setText(content);
            tv.setTextSize(textSize);
            // 0 (transparent) means no colour was set and is not applied.
            if (textColor != 0) {
                tv.setTextColor(textColor);
            }
            // Applied after the plain colour, so a colour state list, once set, overrides
            // textColor.
            if (colorStateList != null) {
                tv.setTextColor(colorStateList);
            }
            tv.setGravity(Gravity.START);
            addView(tv);
        }
    }

    /**
     * Returns the whole text when it fits. Otherwise it widens a window one character at a time;
     * when the window measures wider than width, it emits the window minus its last character as a
     * line. Unused array slots stay null. In single-line mode the first line has its last
     * character replaced by "..." and is returned at once.
     */
    private String[] autoSplit(String content, Paint p, float width) {
        int length = content.length();
        float textWidth = p.measureText(content);
        if (textWidth <= width) {
            return new String[] { content };
        }

        int start = 0, end = 1, i = 0;
        // Example: text 250 px wide in 100 px gives ceil(2.5) = 3 lines and an array of 8.
        int lines = (int) Math.ceil(textWidth / width);
        if (lines > 100) {
            lines = 100;
        }
        String[] lineTexts = new String[lines + 5];
        while (start < length) {
            if (p.measureText(content, start, end) > width) {
                String spitString = (String) content.subSequence(start, end - 1);
                start = end - 1;
                if (isSingleLine) {
                    int lastSpilt = spitString.length();
                    if (spitString.length() > lastSpilt - 1) {
                        spitString = spitString.substring(0, spitString.length() - 1) + "...";
                    }
                }

                if (!TextUtils.isEmpty(spitString)) {
                    lineTexts[i] = spitString;
                    i++;
                }
                if (isSingleLine) {
                    return lineTexts;
                }
            }
            if (end == length) {
                lineTexts[i] = (String) content.subSequence(start, end);
                break;
            }
            end++;
        }

        return lineTexts;
    }

    /**
     * Uses the view's context metrics, or the system's when there is no context; 15 dip at density
     * 2.0 gives 30 px.
     */
    public float getRawSize(int unit, float value) {
        Context c = getContext();
        Resources r;

        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }

        return TypedValue.applyDimension(unit, value, r.getDisplayMetrics());

    }

    public String getText() {
        return this.content;
    }
}
