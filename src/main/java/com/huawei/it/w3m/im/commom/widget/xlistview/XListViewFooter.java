/*
 * Builds the load-more row: a wrapper holding a centred horizontal content row with a small hidden
 * spinner and a grey hint. setState swaps the spinner's visibility and the hint text. The content
 * row's bottom margin is the pull-up stretch, which XListView reads and sets during drags. hide
 * and show change only the content row's height and visibility, so the footer view stays in the
 * list.
 */
package com.huawei.it.w3m.im.commom.widget.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;

/**
 * Load-more footer of the XListView: a hint ("load more", "release to load more") or a spinner with
 * "loading". Its bottom margin grows while the list is pulled up past its end. hide() folds the
 * content away (the footer stays in the list), show() brings it back.
 */
public class XListViewFooter extends LinearLayout {
    /**
     * State codes shared with XListView, which passes them to setState.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_LOADING = 2;

    private LinearLayout mContentView;

    private ProgressBar mProgressBar;

    private TextView mHintView;

    public XListViewFooter(Context context) {
        super(context);
        initView(context);
    }

    public XListViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (12 * density);
        mContentView = new LinearLayout(context);
        mContentView.setOrientation(HORIZONTAL);
        mContentView.setGravity(Gravity.CENTER);
        mContentView.setPadding(padding, padding, padding, padding);

        // The small platform spinner, hidden until the loading state.
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgressBar.setVisibility(View.GONE);
        // A 20dp square spinner with an 8dp gap before the hint.
        LayoutParams barParams = new LayoutParams((int) (20 * density), (int) (20 * density));
        barParams.rightMargin = (int) (8 * density);
        mContentView.addView(mProgressBar, barParams);

        mHintView = new TextView(context);
        mHintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mHintView.setTextColor(0xFF777777);
        mHintView.setText(R.string.w3_widget_xlistview_footer_hint_normal);
        mContentView.addView(mHintView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The content row is added with this class's LayoutParams, so the margin and height casts
        // below always hold.
        addView(mContentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setState(int state) {
        if (state == STATE_LOADING) {
            mProgressBar.setVisibility(View.VISIBLE);
            // The loading state reuses the header's loading string.
            mHintView.setText(R.string.w3_widget_xlistview_header_hint_loading);
        } else {
            mProgressBar.setVisibility(View.GONE);
            // Any state other than loading or ready shows the normal hint.
            mHintView.setText(state == STATE_READY ? R.string.w3_widget_xlistview_footer_hint_ready
                    : R.string.w3_widget_xlistview_footer_hint_normal);
        }
    }

    public void setBottomMargin(int height) {
        // A negative height is ignored, so the margin never goes below zero.
        if (height < 0) {
            return;
        }
        LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
        lp.bottomMargin = height;
        mContentView.setLayoutParams(lp);
    }

    public int getBottomMargin() {
        return ((LayoutParams) mContentView.getLayoutParams()).bottomMargin;
    }

    /**
     * Folds the footer's content to zero height.
     */
    public void hide() {
        LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
        // The row gets zero height as well as GONE.
        lp.height = 0;
        mContentView.setLayoutParams(lp);
        mContentView.setVisibility(View.GONE);
    }

    public void show() {
        LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
        // Restores the natural height; the bottom margin is left as it was.
        lp.height = LayoutParams.WRAP_CONTENT;
        mContentView.setLayoutParams(lp);
        mContentView.setVisibility(View.VISIBLE);
    }
}
