/*
 * Draws a centred row of dots for the pages of the current page's group, with the current page's
 * dot in the darker colour. setChildData supplies the per-page arrays. showPage, called on every
 * pager change, records the page. Both only trigger a redraw, and onDraw reads the arrays at the
 * recorded page.
 */
package com.huawei.it.w3m.im.commom.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * The dots under the face pager: one dot per page of the group the current page belongs to, the
 * current page's dot dark. childPages and childIndexes are indexed by pager page (see FaceContainer):
 * the page count of the page's group and the page's index inside it.
 */
public class ChildPageIndicator extends FacePagerIndicator {
    private static final int COLOR_SELECTED = 0xFF666666;

    private static final int COLOR_NORMAL = 0xFFCCCCCC;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final float radius;

    private final float gap;

    private int[] childPages;

    private int[] childIndexes;

    private int currentPage;

    public ChildPageIndicator(Context context) {
        this(context, null);
    }

    public ChildPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        float density = context.getResources().getDisplayMetrics().density;
        // 3 dp and 8 dp; at density 2 that is 6 px and 16 px.
        radius = 3 * density;
        gap = 8 * density;
    }

    public void setChildData(int[] childPages, int[] childIndexes) {
        this.childPages = childPages;
        this.childIndexes = childIndexes;
        invalidate();
    }

    @Override
    protected void showPage(int page) {
        currentPage = page;
        invalidate();
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // One dot plus a gap: at density 2, 12 + 16 = 28 px, plus padding.
        int height = (int) (radius * 2 + gap) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Out-of-range pages and unset data draw nothing rather than throw.
        if (childPages == null || childIndexes == null || currentPage < 0 || currentPage >= childPages.length) {
            return;
        }
        int count = childPages[currentPage];
        // A group with a single page, or none, shows no dots.
        if (count <= 1) {
            return;
        }
        int selected = childIndexes[currentPage];
        float step = radius * 2 + gap;
        // At density 2 with 3 dots: step 28, total 3 × 28 − 16 = 68. The first centre sits at
        // (width − 68) / 2 + 6, and each next one 28 px further.
        float total = step * count - gap;
        float x = (getWidth() - total) / 2f + radius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selected ? COLOR_SELECTED : COLOR_NORMAL);
            canvas.drawCircle(x + i * step, y, radius, paint);
        }
    }
}
