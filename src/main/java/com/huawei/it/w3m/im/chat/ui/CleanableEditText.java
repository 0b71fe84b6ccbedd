/*
 * updateClearIcon puts the clear icon into the right compound-drawable slot, or removes it, and
 * runs on construction, on each text change and on each focus change. onTouchEvent treats an
 * ACTION_UP at or right of the icon's left edge as a tap on the icon, but only while the icon is
 * present. ClearDrawable draws the icon itself, sized to its bounds.
 */
package com.huawei.it.w3m.im.chat.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An edit box with a clear icon at its right end. The icon shows while the box has focus and text;
 * tapping it empties the box.
 */
public class CleanableEditText extends EditText {
    private final Drawable clearIcon;

    public CleanableEditText(Context context) {
        this(context, null);
    }

    public CleanableEditText(Context context, AttributeSet attrs) {
        // Passes the platform edit-text style as the default, so XML-less construction looks like
        // a normal EditText.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public CleanableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 20 dp turned into pixels; at density 2.0 that is 40 px.
        int side = (int) (20 * context.getResources().getDisplayMetrics().density);
        clearIcon = new ClearDrawable(side);
        // Bounds must be set here, because setCompoundDrawables uses the drawable's own bounds
        // rather than its intrinsic size.
        clearIcon.setBounds(0, 0, side, side);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearIcon();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Sets the starting state; the box is not focused yet, so the icon starts hidden.
        updateClearIcon();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Slot 2 is the right drawable, so taps are only intercepted while the icon is shown, and
        // only when the finger lifts.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            // With a width of 300, right padding of 10 and a 40 px icon, the icon starts at x =
            // 250, so a lift at x ≥ 250 clears the text.
            int iconLeft = getWidth() - getPaddingRight() - clearIcon.getBounds().width();
            if (event.getX() >= iconLeft) {
                setText("");
                // Returning true consumes the event, so the base class does not also handle this
                // tap.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private void updateClearIcon() {
        Drawable[] drawables = getCompoundDrawables();
        boolean show = isFocused() && length() > 0;
        Drawable right = show ? clearIcon : null;
        // Skips the call when the right slot already holds the wanted drawable, sparing a
        // redundant layout pass on every keystroke.
        if (drawables[2] != right) {
            setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
        }
    }

    /**
     * A grey disc with a white cross.
     */
    private static class ClearDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final int side;

        ClearDrawable(int side) {
            this.side = side;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            // Radius is half the shorter side: a 40×40 box gives r = 20, a stroke of 5 and arms of
            // about 9.1 px from the centre.
            float r = Math.min(b.width(), b.height()) / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF9E9E9E);
            canvas.drawCircle(cx, cy, r, paint);
            paint.setColor(0xFFFFFFFF);
            // The same fill paint draws the cross, now white with a stroke width of a quarter of
            // the radius.
            paint.setStrokeWidth(r / 4f);
            float d = r / 2.2f;
            canvas.drawLine(cx - d, cy - d, cx + d, cy + d, paint);
            canvas.drawLine(cx - d, cy + d, cx + d, cy - d, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return side;
        }

        @Override
        public int getIntrinsicHeight() {
            return side;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent because the corners outside the disc stay transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
