package com.huawei.it.w3m.im.contact.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView that keeps the section title of the first visible row pinned at its top, drawn over
 * the rows; when the next section arrives the title is pushed up and faded out. The adapter says
 * per row whether the title is hidden, shown or being pushed, and writes the title text.
 */
public class PinnedHeaderListView extends ListView {

    /**
     * Implemented by the adapter of this list. States: 0 hidden, 1 shown, 2 pushed up by the next
     * section. Positions are adapter positions (list header views not counted).
     */
    public interface PinnedHeaderAdapter {
        int getPinnedHeaderState(int position);

        void configurePinnedHeader(TextView header, int position, int alpha);
    }

    private static final int STATE_GONE = 0;

    private static final int STATE_VISIBLE = 1;

    private static final int STATE_PUSHED_UP = 2;

    private static final int MAX_ALPHA = 255;

    private TextView mHeaderView;

    private boolean mHeaderViewVisible;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Creates the pinned title view; without it nothing is pinned.
     */
    public void setPinnedHeaderView() {
        TextView header = new TextView(getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics());
        header.setPadding(padding, padding / 3, padding, padding / 3);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        header.setTextColor(Color.rgb(0x66, 0x66, 0x66));
        header.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
        header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mHeaderView = header;
        // The pinned title replaces the top fading edge.
        setFadingEdgeLength(0);
        requestLayout();
    }

    private ListAdapter getWrappedAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mHeaderView != null) {
            mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // AbsListView reports every scroll step here, so the title follows even when no scroll
        // listener forwards it.
        configureHeaderView(getFirstVisiblePosition());
    }

    /**
     * Places and fills the pinned title for the given first visible list position.
     */
    public void configureHeaderView(int firstVisibleItem) {
        ListAdapter listAdapter = getWrappedAdapter();
        if (mHeaderView == null || !(listAdapter instanceof PinnedHeaderAdapter)) {
            return;
        }
        PinnedHeaderAdapter adapter = (PinnedHeaderAdapter) listAdapter;
        int position = firstVisibleItem - getHeaderViewsCount();
        int width = mHeaderView.getMeasuredWidth();
        int height = mHeaderView.getMeasuredHeight();
        // Nothing is pinned over list header views, footer views or an empty list.
        int state = position < 0 || position >= listAdapter.getCount() ? STATE_GONE
                : adapter.getPinnedHeaderState(position);
        switch (state) {
            case STATE_VISIBLE:
                adapter.configurePinnedHeader(mHeaderView, position, MAX_ALPHA);
                if (mHeaderView.getTop() != 0) {
                    mHeaderView.layout(0, 0, width, height);
                }
                mHeaderViewVisible = true;
                break;
            case STATE_PUSHED_UP:
                View firstView = getChildAt(0);
                int y = 0;
                int alpha = MAX_ALPHA;
                if (firstView != null) {
                    int bottom = firstView.getBottom();
                    int headerHeight = mHeaderView.getHeight();
                    if (headerHeight > 0 && bottom < headerHeight) {
                        y = bottom - headerHeight;
                        alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
                    }
                }
                adapter.configurePinnedHeader(mHeaderView, position, alpha);
                mHeaderView.setAlpha(alpha / (float) MAX_ALPHA);
                if (mHeaderView.getTop() != y) {
                    mHeaderView.layout(0, y, width, height + y);
                }
                mHeaderViewVisible = true;
                break;
            case STATE_GONE:
            default:
                mHeaderViewVisible = false;
                break;
        }
        if (mHeaderViewVisible && mHeaderView.getAlpha() != 1f && mHeaderView.getTop() == 0) {
            mHeaderView.setAlpha(1f);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderViewVisible && mHeaderView != null) {
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }
}
