/*
 * Draws the content strings, the 28 index letters unless setTextContent replaces them, in equal
 * cells down its height. A touch or slide maps y to a cell, bolds that entry, tints the whole bar
 * and shows the entry in a popup centred on the window. It calls the LetterListener once per newly
 * entered cell. Lifting or cancelling the touch, hiding the bar or detaching it clears that state,
 * and the popup is built on first use and then reused.
 */
package com.huawei.it.w3m.im.commom.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The letter index bar beside a contact list: the letters stacked from top to bottom; touching or
 * sliding over a letter reports it to the LetterListener, shows the letter large in the middle of the
 * window (the overlay) and tints the bar. IMLetterView is the same widget under its other name.
 */
public class W3SLetterBar extends View {

    public interface LetterListener {
        void onTouchPosition(String letter);
    }

    public interface OnHeightListener {
        void onChange();
    }

    /**
     * The index letters; a letter's position is its section index ("#" is 0, "A" is 1, "*" is 27).
     */
    public static final String[] letters = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
        "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "*"};

    /**
     * The section titles of the lists indexed by this bar: the letters themselves.
     */
    public static final String[] sections = letters;

    /**
     * Its text size drives both the measured size and the drawn glyphs.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Never null: setTextContent swaps null for an empty array, so measuring and drawing need no
     * null check.
     */
    private String[] content = letters;

    private int touchedColor = 0x33000000;

    /**
     * Index into content of the touched cell, or -1 with no touch active; onDraw tints and bolds
     * only while it is 0 or more.
     */
    private int touchedIndex = -1;

    private LetterListener letterListener;

    private OnHeightListener heightListener;

    private PopupWindow overlay;

    private TextView overlayText;

    public W3SLetterBar(Context context) {
        this(context, null);
    }

    public W3SLetterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF555555);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Looks in the fixed letters, not the current content; a string not among them, or null, gives
     * -1.
     */
    public static int getIndex(String letter) {
        for (int i = 0; i < letters.length; i++) {
            if (letters[i].equals(letter)) {
                return i;
            }
        }
        return -1;
    }

    public static int getLength() {
        return letters.length;
    }

    public void setTextContent(String[] content) {
        this.content = content == null ? new String[0] : content;
        // The measured height depends on the number of entries.
        requestLayout();
        invalidate();
    }

    /**
     * Letter size in pixels.
     */
    public void setTextSize(int size) {
        paint.setTextSize(size);
        // Text size changes the measured width and height, so this re-lays out as well as redraws,
        // unlike setTextColor.
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * The bar's colour while it is touched.
     */
    public void setLetterViewBackgroundColor(int color) {
        touchedColor = color;
    }

    public void setOnLetterListener(LetterListener listener) {
        letterListener = listener;
    }

    public void setOnHeightListener(OnHeightListener listener) {
        heightListener = listener;
    }

    public void setHide(boolean hide) {
        setVisibility(hide ? View.GONE : View.VISIBLE);
        if (hide) {
            // Ends any touch, so a hidden bar leaves no overlay or tint behind.
            endTouch();
        }
    }

    /**
     * Takes the overlay letter off the window (when the screen goes away).
     */
    public void removeOverLay() {
        if (overlay != null) {
            if (overlay.isShowing()) {
                overlay.dismiss();
            }
            // Clearing both fields makes the next touch build a fresh popup.
            overlay = null;
            overlayText = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (paint.getTextSize() * 1.8f) + getPaddingLeft() + getPaddingRight();
        // A 24 px text size (12 sp at density 2) gives width 43 and height 24 × 1.5 × 28 = 1008,
        // plus padding, before resolveSize applies the parent's limits.
        int height = (int) (paint.getTextSize() * 1.5f * content.length) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a change in height is reported, not a width-only change.
        if (h != oldh && heightListener != null) {
            heightListener.onChange();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (touchedIndex >= 0) {
            canvas.drawColor(touchedColor);
        }
        if (content.length == 0) {
            return;
        }
        float cell = cellHeight();
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Since ascent is negative, this puts the midpoint between ascent and descent at the
        // cell's centre.
        float baseline = (cell - fm.ascent - fm.descent) / 2f;
        for (int i = 0; i < content.length; i++) {
            paint.setTypeface(i == touchedIndex ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            canvas.drawText(content[i], x, getPaddingTop() + cell * i + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Returning true for DOWN makes the view receive the MOVE and UP events of the same
            // gesture.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touchAt(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private float cellHeight() {
        int inner = getHeight() - getPaddingTop() - getPaddingBottom();
        // An inner height of 560 with 28 entries gives 20 px cells.
        return content.length == 0 ? 0 : inner / (float) content.length;
    }

    private void touchAt(float y) {
        float cell = cellHeight();
        // Before layout, or with no entries, the cell height is 0 and the touch is ignored.
        if (cell <= 0) {
            return;
        }
        int index = (int) ((y - getPaddingTop()) / cell);
        // With 20 px cells and no padding, y = 45 hits cell 2. Positions above or below the bar
        // clamp to the first or last entry, so sliding off an end keeps reporting it.
        index = Math.max(0, Math.min(content.length - 1, index));
        // Only a move into another cell redraws, updates the overlay and calls the listener, so
        // sliding within one cell reports it once.
        if (index != touchedIndex) {
            touchedIndex = index;
            invalidate();
            showOverlay(content[index]);
            if (letterListener != null) {
                letterListener.onTouchPosition(content[index]);
            }
        }
    }

    private void endTouch() {
        if (touchedIndex != -1) {
            touchedIndex = -1;
            invalidate();
        }
        if (overlay != null && overlay.isShowing()) {
            // Dismissed but kept, so the next touch reuses it.
            overlay.dismiss();
        }
    }

    private void showOverlay(String letter) {
        // Not attached to a window: the popup cannot be shown, so only the bar is updated.
        if (getWindowToken() == null) {
            return;
        }
        if (overlay == null) {
            float density = getResources().getDisplayMetrics().density;
            int size = (int) (80 * density);
            overlayText = new TextView(getContext());
            overlayText.setGravity(Gravity.CENTER);
            overlayText.setTextColor(0xFFFFFFFF);
            overlayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
            overlayText.setBackgroundDrawable(new ColorDrawable(0xAA333333));
            overlay = new PopupWindow(overlayText, size, size);
            overlay.setTouchable(false);
            // It takes neither touches nor focus, so input keeps going to the window below it.
            overlay.setFocusable(false);
        }
        overlayText.setText(letter);
        if (!overlay.isShowing()) {
            overlay.showAtLocation(getRootView(), Gravity.CENTER, 0, 0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dismisses and drops the popup so it does not stay on screen after the bar leaves its
        // window.
        removeOverLay();
        super.onDetachedFromWindow();
    }
}
