/*
 * Adds pull-to-refresh and load-more to a list. onTouchEvent turns each finger movement into
 * visible height on the header, when the list's top is showing, or into bottom margin on the
 * footer, when its last row is showing. On release it decides whether to start a refresh or a
 * load, then animates the header or footer back with a Scroller that computeScroll steps frame by
 * frame. mScrollBack tells computeScroll which of the two the running animation drives, so only
 * one runs at a time. mPullRefreshing and mPullLoading block repeated callbacks until stopRefresh
 * or stopLoadMore clears them.
 */
package com.huawei.it.w3m.im.commom.widget.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

/**
 * A ListView with pull-to-refresh at the top (XListViewHeader) and load-more at the bottom
 * (XListViewFooter: pulling up past the end, or a tap on the footer; off until enabled);
 * the header is the list's first header view, the footer its last footer view. The listener is
 * told onRefresh / onLoadMore, and the screen ends them with stopRefresh / stopLoadMore.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final int SCROLLBACK_HEADER = 0;
    private static final int SCROLLBACK_FOOTER = 1;
    private static final int SCROLL_DURATION = 400;

    /**
     * Drag distance is divided by this, so the header and footer follow the finger at a slower rate.
     */
    private static final float OFFSET_RADIO = 1.8f;

    /**
     * -1 means no gesture is being tracked. Raw Y is a screen coordinate, so deltas are not skewed
     * as the list itself moves.
     */
    private float mLastY = -1;

    private Scroller mScroller;

    /**
     * Either SCROLLBACK_HEADER or SCROLLBACK_FOOTER; set just before each startScroll.
     */
    private int mScrollBack;

    private IXListViewListener mListViewListener;

    private XListViewHeader mHeaderView;

    private int mHeaderViewHeight;

    private boolean mEnablePullRefresh = true;

    private boolean mPullRefreshing = false;

    private XListViewFooter mFooterView;

    private boolean mEnablePullLoad = false;

    private boolean mPullLoading = false;

    private boolean mIsFooterReady = false;

    /**
     * Pulling the footer up by more than this starts loading.
     */
    private int mPullLoadMoreDelta;

    public XListView(Context context) {
        super(context);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWithContext(context);
    }

    private void initWithContext(Context context) {
        mScroller = new Scroller(context, new DecelerateInterpolator());
        // At density 3 this is 150 px of pull-up needed to start a load.
        mPullLoadMoreDelta = (int) (50 * context.getResources().getDisplayMetrics().density);
        mHeaderView = new XListViewHeader(context);
        // The header is the list's first row, so getFirstVisiblePosition() == 0 means it is at the
        // top.
        addHeaderView(mHeaderView);
        mFooterView = new XListViewFooter(context);
        // The footer stays folded until setPullLoadEnable(true).
        mFooterView.hide();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer is added once, right before the first adapter, so it stays the last row.
        if (!mIsFooterReady) {
            mIsFooterReady = true;
            addFooterView(mFooterView);
        }
        super.setAdapter(adapter);
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        // A header in the middle of a refresh is left for stopRefresh to fold away.
        if (!enable && !mPullRefreshing) {
            mHeaderView.setVisiableHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        if (!enable) {
            mFooterView.hide();
            mFooterView.setOnClickListener(null);
        } else {
            // Clears any earlier loading flag, so a load can start again right away.
            mPullLoading = false;
            mFooterView.show();
            mFooterView.setState(XListViewFooter.STATE_NORMAL);
            mFooterView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on the footer during a load are ignored.
                    if (!mPullLoading) {
                        startLoadMore();
                    }
                }
            });
        }
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListViewListener = listener;
    }

    public XListViewFooter getViewFooter() {
        return mFooterView;
    }

    /**
     * Ends a refresh: the header folds away.
     */
    public void stopRefresh() {
        // Does nothing when no refresh is running, so extra calls are harmless.
        if (mPullRefreshing) {
            mPullRefreshing = false;
            mHeaderView.setState(XListViewHeader.STATE_NORMAL);
            resetHeaderHeight();
        }
    }

    /**
     * Ends a load: the footer shows its hint again.
     */
    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            mFooterView.setState(XListViewFooter.STATE_NORMAL);
        }
    }

    /**
     * Shows the footer loading and asks the listener (if set) for more.
     */
    public void startLoadMore() {
        // Does not check mPullLoading itself; the callers in this class do, but a direct call
        // starts a new load even while one runs.
        mPullLoading = true;
        mFooterView.setState(XListViewFooter.STATE_LOADING);
        if (mListViewListener != null) {
            mListViewListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When the gesture's down event never reached this view, the first event seeds mLastY, so
        // the first delta is zero.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves down. Example: an 18 px move down grows the
                // header by 18 / 1.8 = 10 px.
                final float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // The header branch wins. While the header is partly open, upward moves also reach
                // it and shrink it.
                if (mEnablePullRefresh && getFirstVisiblePosition() == 0
                        && (mHeaderView.getVisiableHeight() > 0 || deltaY > 0)) {
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                } else if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1
                        && (mFooterView.getBottomMargin() > 0 || deltaY < 0)) {
                    // Negated so that pulling up grows the footer: deltaY = -36 adds 20 px of
                    // margin.
                    updateFooterHeight(-deltaY / OFFSET_RADIO);
                }
                break;
            // getAction() is not masked, so up, cancel and multi-touch pointer events all land
            // here and end the tracked gesture.
            default:
                mLastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    // A refresh starts only when the header was pulled past its full content
                    // height.
                    if (mEnablePullRefresh && !mPullRefreshing
                            && mHeaderView.getVisiableHeight() > getHeaderViewHeight()) {
                        mPullRefreshing = true;
                        mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
                        if (mListViewListener != null) {
                            mListViewListener.onRefresh();
                        }
                    }
                    // Runs whether or not a refresh started: the header folds to zero, or to its
                    // full height while refreshing.
                    resetHeaderHeight();
                }
                if (getLastVisiblePosition() == getCount() - 1) {
                    // Example: margin 160 against a 150 px threshold starts a load; 140 only folds
                    // the footer back.
                    if (mEnablePullLoad && !mPullLoading && mFooterView.getBottomMargin() > mPullLoadMoreDelta) {
                        startLoadMore();
                    }
                    resetFooterHeight();
                }
                break;
        }
        // The list still gets the event, so normal scrolling and item clicks go on.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // True while an animation runs. postInvalidate brings another frame, whose draw calls
        // computeScroll again, until the Scroller finishes.
        if (mScroller.computeScrollOffset()) {
            if (mScrollBack == SCROLLBACK_HEADER) {
                mHeaderView.setVisiableHeight(mScroller.getCurrY());
            } else {
                mFooterView.setBottomMargin(mScroller.getCurrY());
            }
            postInvalidate();
        }
        super.computeScroll();
    }

    /**
     * The full height of the header's content, measured once; pulling beyond it arms the refresh.
     */
    private int getHeaderViewHeight() {
        // The cached height is reused once positive; zero means it has not been measured yet.
        if (mHeaderViewHeight <= 0) {
            View content = mHeaderView.getChildAt(0);
            if (content != null) {
                // The real width is used once the list is laid out, so wrapping text measures as
                // it will be shown.
                int width = getWidth() > 0 ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                content.measure(width, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                mHeaderViewHeight = content.getMeasuredHeight();
            }
            if (mHeaderViewHeight <= 0) {
                // Falls back to 60dp when the content cannot be measured.
                mHeaderViewHeight = (int) (60 * getResources().getDisplayMetrics().density);
            }
        }
        return mHeaderViewHeight;
    }

    private void updateHeaderHeight(float delta) {
        // The (int) cast truncates, so a move of under 1.8 px changes nothing.
        mHeaderView.setVisiableHeight((int) delta + mHeaderView.getVisiableHeight());
        if (!mPullRefreshing) {
            mHeaderView.setState(mHeaderView.getVisiableHeight() > getHeaderViewHeight()
                    ? XListViewHeader.STATE_READY : XListViewHeader.STATE_NORMAL);
        }
        // Keeps the header row at the top while it grows.
        setSelection(0);
    }

    private void resetHeaderHeight() {
        int height = mHeaderView.getVisiableHeight();
        if (height == 0) {
            return;
        }
        // While refreshing, a header pulled no further than its full height stays as it is.
        if (mPullRefreshing && height <= getHeaderViewHeight()) {
            return;
        }
        int finalHeight = mPullRefreshing ? getHeaderViewHeight() : 0;
        mScrollBack = SCROLLBACK_HEADER;
        // Example: refreshing with height 250 and full height 120 scrolls from 250 by -130 to 120
        // over 400 ms; when not refreshing it goes to 0.
        mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
        invalidate();
    }

    private void updateFooterHeight(float delta) {
        // The new height may be negative; setBottomMargin ignores it, so the margin stops at its
        // last value rather than going below zero.
        int height = mFooterView.getBottomMargin() + (int) delta;
        if (!mPullLoading) {
            mFooterView.setState(height > mPullLoadMoreDelta ? XListViewFooter.STATE_READY
                    : XListViewFooter.STATE_NORMAL);
        }
        mFooterView.setBottomMargin(height);
    }

    private void resetFooterHeight() {
        int bottomMargin = mFooterView.getBottomMargin();
        if (bottomMargin > 0) {
            mScrollBack = SCROLLBACK_FOOTER;
            // Animates the margin from its current value down to zero.
            mScroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
            invalidate();
        }
    }
}
