/*
 * Draws the header of a pull-to-refresh list: a container inflated at zero height and anchored to
 * the bottom, which the caller reveals by raising its height through setVisiableHeight. setState
 * moves between the normal, ready and refreshing states. During refresh it swaps the arrow for a
 * spinning progress view. On each change it updates the hint text, turning the arrow up on
 * entering ready and back down on leaving ready for normal. The current state is kept so repeated
 * calls with the same state do nothing.
 */
package com.huawei.it.w3m.im.commom.widget.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;

/**
 * Description: pull-to-refresh header of the XListView<br>
 */
public class XListViewHeader extends LinearLayout {
    private LinearLayout mContainer;

    private ImageView mArrowImageView;
    private View mProgressBar;
    private TextView mHintTextView;
    /**
     * Starting at normal means an initial setState(STATE_NORMAL) returns early and the arrow and
     * hint stay as inflated.
     */
    private int mState = STATE_NORMAL;

    private Animation mRotateUpAnim;
    private Animation mRotateDownAnim;
    private Animation mProgressBarAnim;

    /**
     * Milliseconds, shared by both arrow rotations.
     */
    private final int ROTATE_ANIM_DURATION = 180;

    public static final int STATE_NORMAL = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_REFRESHING = 2;

    /**
     * <br> class constructor
     *
     * @param context <br>
     */
    public XListViewHeader(Context context) {
        super(context);
        initView(context);
    }

    /**
     * <br> class constructor
     *
     * @param context <br>
     * @param attrs <br>
     */
    public XListViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * @param context <br>
     */
    private void initView(Context context) {
        // 顶部刷新
        LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        // the content of the header global
        mContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.w3_widget_xlistview_header, null);
        // Zero height at first, so the header takes no space until setVisiableHeight grows it.
        addView(mContainer, lp);
        setGravity(Gravity.BOTTOM);// reset the container into the bottom

        // 箭头
        mArrowImageView = (ImageView) findViewById(R.id.w3_xlistview_header_arrow);
        // These lookups search this view's children, so they only find the header views once the
        // container has been added above.
        mHintTextView = (TextView) findViewById(R.id.w3_xlistview_header_hint_textview);
        // the progressBar
        mProgressBar = (View) findViewById(R.id.w3_xlistview_header_progressbar);

        // arrow animations rotate by 180 degrees around the arrow's own center in 180ms
        // the up arrow look up  
        mRotateUpAnim =
                new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateUpAnim.setDuration(ROTATE_ANIM_DURATION);
        // Fill-after holds the arrow at -180 degrees when the animation ends, keeping it turned up
        // in the ready state; the down animation starts from that same angle.
        mRotateUpAnim.setFillAfter(true);
        // the down arrow animation 
        mRotateDownAnim =
                new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateDownAnim.setDuration(ROTATE_ANIM_DURATION);
        mRotateDownAnim.setFillAfter(true);
        // progressbar animation
        mProgressBarAnim = AnimationUtils.loadAnimation(context, R.anim.w3_widget_loading);
        LinearInterpolator lir = new LinearInterpolator();
        // A linear interpolator gives the progress view a constant spin speed.
        mProgressBarAnim.setInterpolator(lir);
    }

    /**
     * @param state <br>
     */
    public void setState(int state) {
        if (state == mState) {
            // same state as before, nothing to change; animations only run when the state changes
            return;
        }

        // Refreshing swaps the arrow for the progress view; any other state shows the arrow again
        // and stops the spinner.
        if (state == STATE_REFRESHING) {
            mArrowImageView.clearAnimation();
            mArrowImageView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.startAnimation(mProgressBarAnim);

        } else {
            mArrowImageView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            mProgressBar.clearAnimation();
        }

        switch (state) {
            case STATE_NORMAL:
                // From ready the arrow turns back down over 180 ms; from refreshing its animation
                // is cleared so it reappears unrotated.
                if (mState == STATE_READY) {
                    mArrowImageView.startAnimation(mRotateDownAnim);
                }
                if (mState == STATE_REFRESHING) {
                    mArrowImageView.clearAnimation();
                }
                mHintTextView.setText(R.string.w3_widget_xlistview_header_hint_normal);
                break;
            case STATE_READY:
                // The early return already guarantees mState differs here, so this branch runs on
                // every entry into ready.
                if (mState != STATE_READY) {
                    mArrowImageView.clearAnimation();
                    mArrowImageView.startAnimation(mRotateUpAnim);
                    mHintTextView.setText(R.string.w3_widget_xlistview_header_hint_ready);
                }
                break;
            case STATE_REFRESHING:
                mHintTextView.setText(R.string.w3_widget_xlistview_header_hint_loading);
                break;
            // Unknown values skip the hint update but still show the arrow and are stored in
            // mState.
            default:
        }

        mState = state;
    }

    /**
     * @param height <br>
     */
    public void setVisiableHeight(int height) {
        // Negative heights are clamped: -15 becomes 0.
        if (height < 0) {
            height = 0;
        }
        // The cast holds because the container was added with LinearLayout.LayoutParams in
        // initView.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContainer.getLayoutParams();
        lp.height = height;
        mContainer.setLayoutParams(lp);
    }

    /**
     * @return <br>
     */
    public int getVisiableHeight() {
        // Returns the laid-out height, which can lag the last setVisiableHeight value until the
        // next layout pass.
        return mContainer.getHeight();
    }
}
