/*
 * Arranges ring child views on an arc around the view's bottom-right corner and rotates them with
 * drags and flings. trunRound tracks a start angle and a start index into roundView, placing views
 * every 22.5 degrees inside the visible band and hiding the rest. Touch moves become angle steps
 * through getAngle. A release is either a tap, sent to the child under it, or a fling handed to
 * mScroller, whose progress WheelView.computeScroll feeds back into trunRound. The center view
 * sits on a point 90dp in from the corner, and the top view is shifted to the top-left corner,
 * with a line drawn between the two.
 */
package com.huawei.it.w3m.im.contact.organization;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 自定义四分之一圆视图<br>
 *
 */
public class QuarterWheelView extends WheelView {

    /**
     * Angle between neighbouring ring views. The visible band, above 337.5 or below 112.5 degrees,
     * spans an open 135 degrees, so at most six views show at once.
     */
    private static final float CIRCLE_DISTANCE = 22.5f;

    /**
     * 起始角度
     */
    private double startAngle = 0;

    /**
     * Radius of the ring the views sit on; it is set in onMeasure and kept when the edge circle
     * resizes.
     */
    private float mRadius;

    /**
     * Radius of the drawn circle, scaled from mRadius by setEdgeCircle.
     */
    private float edgeRadius;

    private int mWidth, mHeight;

    /**
     * sx and sy hold the previous touch point for step-by-step rotation; tx and ty hold the down
     * point for tap detection.
     */
    private float sx, sy, tx, ty;

    private long startTime;

    /**
     * Degrees rotated during the current gesture, reset on release; its integer part becomes the
     * fling distance.
     */
    private double tempAngle;

    /**
     * Index in roundView of the view placed at startAngle; trunRound moves it whenever startAngle
     * is pulled out of the hidden band.
     */
    private int startIndex = 0;

    public QuarterWheelView(Context context) {
        this(context, null);
    }

    public QuarterWheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuarterWheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY) {
            mWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            mHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        }

        // Example: a 300 by 400 pixel view at density 2 gets 300 minus 20, a 280 pixel radius.
        mRadius = edgeRadius = Math.min(mWidth, mHeight) - dp2px(10);
    /*圆心距右边和下边各90dp*/
        center.x = mWidth - dp2px(90);
        center.y = mHeight - dp2px(90);

    /*测量所有子视图*/
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
    /*将mWidth, mHeight作为measure的值*/
        setMeasuredDimension(mWidth, mHeight);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Skips layout until onMeasure has given a positive center and at least eight children
        // exist.
        if (center.x <= 0 || center.y <= 0 || getChildCount() < 8) {
            return;
        }

        /*centerView以圆心为中心布局*/
        if (centerView != null) {
            int halfW = centerView.getMeasuredWidth() / 2;
            int halfH = centerView.getMeasuredHeight() / 2;
            centerView.layout((int) (center.x - halfW), (int) (center.y - halfH), (int) (center.x + halfW), (int) (center.y + halfH));
        }

    /*topView以圆心为中心布局后，向左平移center.x，向上平移center.y*/
        if (topView != null) {
            int halfW = topView.getMeasuredWidth() / 2;
            int halfH = topView.getMeasuredHeight() / 2;
            topView.layout((int) (center.x - halfW), (int) (center.y - halfH), (int) (center.x + halfW), (int) (center.y + halfH));
            topView.setTranslationX(-center.x);
            topView.setTranslationY(-center.y);
        }

    /*以极小的角度旋转一次，完成周边子视图的布局*/
        trunRound(1e-5);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (topView != null) {
      /*从左上角到圆心画线*/
            canvas.drawLine(0, 0, center.x, center.y, paint);
        }
        // Centered on the bottom-right corner, so only the circle's upper-left quarter falls
        // inside the view.
        canvas.drawCircle(mWidth, mHeight, edgeRadius, paint);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops any running fling and returns true so the later move and up events of this
                // gesture arrive here.
                mScroller.forceFinished(true);
                tx = sx = event.getX();
                ty = sy = event.getY();
                startTime = System.currentTimeMillis();
                return true;
            case MotionEvent.ACTION_MOVE:
                // sx and sy are the previous point, so a step that starts on the top view's area
                // does not rotate the wheel.
                if (!onTopView((int) sx, (int) sy)) {
                    double sa = getAngle(sx, sy);
                    double ea = getAngle(event.getX(), event.getY());
                    double da = ea - sa;
                    // Keeps a step within plus or minus 180 degrees; for example, a move from 10
                    // to 200 gives 190, which is taken as minus 170.
                    if (da > 180) {
                        da = da - 360;
                    } else if (da < -180) {
                        da = 360 + da;
                    }
                    tempAngle += da;
                    trunRound(da);
                }
                sx = event.getX();
                sy = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - tx;
                float dy = event.getY() - ty;
                // A release within 10 pixels horizontally and 20 vertically of the down point
                // counts as a tap, and no fling starts.
                if (Math.abs(dx) < 10 && Math.abs(dy) < 20) {
                    tempAngle = 0;
                    click(event);
                    return true;
                }
                long time = System.currentTimeMillis() - startTime;
                if (tempAngle != 0 && time > 0) {
                    // The fling covers the gesture's whole angle, truncated to an int, over its
                    // elapsed milliseconds.
                    mScroller.startScroll((int) tempAngle, time);
                    postInvalidate();
                }
                tempAngle = 0;
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void trunRound(double distanceAngle) {
        if (distanceAngle == 0) {
            return;
        }
        startAngle += distanceAngle;

        if (startAngle >= 360) {
            startAngle -= 360;
        } else if (startAngle < 0) {
            startAngle += 360;
        }

        int size = roundView.size();
        // A copy whose entries are set to null once placed, so roundView itself is untouched and
        // the views left over can be found for hiding.
        View[] rounds = roundView.toArray(new View[size]);

        // Pulls startAngle back out of the first half of the hidden band, shifting startIndex down
        // with wraparound so each step hands the start slot to the previous view. Example: 120
        // degrees at index 0 of 8 becomes 97.5 at index 7.
        while (startAngle >= 112.5 && startAngle < 225) {
            startAngle -= CIRCLE_DISTANCE;
            /*起始角度进入不显示区域的前半段，角度减小，起始序号减小*/
            startIndex--;
            if (startIndex < 0) {
                startIndex += size;
            }
        }

        // Same for the second half, moving forward. Example: 230 degrees takes five steps to reach
        // 342.5, and startIndex advances by five modulo the ring size.
        while (startAngle <= 337.5 && startAngle >= 225) {
            startAngle += CIRCLE_DISTANCE;
            /*起始角度进入不显示区域的后半段，角度增大，起始序号增大*/
            startIndex++;
            if (startIndex > size - 1) {
                startIndex -= size;
            }
        }

        double angle2 = startAngle;
    /*从起始序号向后依次布局*/
        for (int i = 0; i < size; i++) {
            int index = startIndex + i;
            if (index > size - 1) {
                index -= size;
            }
            View child = rounds[index];
            if (isShowArea(angle2) && child != null) {
                // Sine gives the horizontal offset and cosine the vertical one, so 0 degrees is
                // straight above the corner and 90 is straight to its left.
                double a = Math.PI * angle2 / 180;
                double dx = Math.sin(a) * mRadius;
                double dy = Math.cos(a) * mRadius;
                child.setVisibility(View.VISIBLE);
                layoutChild(child, dx, dy);
                rounds[index] = null;
            } else {
                break;
            }
            angle2 += CIRCLE_DISTANCE;
        }
    /*从起始序号向前依次布局*/
        angle2 = startAngle - CIRCLE_DISTANCE;
        for (int i = 0; i < size; i++) {
            int index = startIndex - i - 1;
            if (index < 0) {
                index += size;
            }
            View child = rounds[index];
            if (isShowArea(angle2) && child != null) {
                double a = Math.PI * angle2 / 180;
                double dx = Math.sin(a) * mRadius;
                double dy = Math.cos(a) * mRadius;
                child.setVisibility(View.VISIBLE);
                layoutChild(child, dx, dy);
                rounds[index] = null;
            } else {
                break;
            }
            angle2 -= CIRCLE_DISTANCE;
        }

    /*隐藏未布局的子视图*/
        for (View child : rounds) {
            if (child != null) {
                child.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * 角度归为0-360度后，小于112.5度或大于337.5度的子视图显示
     *
     * @param angle 角度
     * @return true 显示
     */
    private boolean isShowArea(double angle) {
        // Example: 370 becomes 10 and is shown; -22.5 becomes 337.5, which is not above 337.5 and
        // stays hidden.
        if (angle < 0) {
            angle += 360;
        }
        if (angle > 360) {
            angle -= 360;
        }

        return angle < 112.5 || angle > 337.5;
    }

    /**
     * 把角度对应的View放于对应的位置
     *
     * @param child 孩子View
     * @param dx 相对右下角的横向距离
     * @param dy 相对右下角的纵向距离
     */
    private void layoutChild(final View child, final double dx, final double dy) {
        int w = child.getMeasuredWidth();
        int h = child.getMeasuredHeight();
        // The child's center is the corner minus the offset, so its measured size must already be
        // set.
        int childPossitionX = (int) (mWidth - dx);
        int childPossitionY = (int) (mHeight - dy);

        child.layout(
                childPossitionX - w / 2,
                childPossitionY - h / 2,
                w / 2 + childPossitionX,
                h / 2 + childPossitionY);
    }

    /**
     * 点击检测，找到点击位置对应的视图并触发点击
     *
     * @param event 触摸事件
     */
    private void click(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        final int count = getChildCount();
        Rect rect;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // The first child in child order whose area holds the point is clicked. The top view
            // uses the fixed topViewRect, and the center view uses a DEFAULT_DIAMETER square
            // around the center point, rather than their laid-out bounds.
            if (child == topView) {
                rect = topViewRect;
            } else if (child == centerView) {
                rect = new Rect((int) (center.x - WheelViewFactory.DEFAULT_DIAMETER / 2),
                        (int) (center.y - WheelViewFactory.DEFAULT_DIAMETER / 2),
                        (int) (center.x + WheelViewFactory.DEFAULT_DIAMETER / 2),
                        (int) (center.y + WheelViewFactory.DEFAULT_DIAMETER / 2));
            } else {
                rect = new Rect();/*第一个参数为控件左边距到左边的距离x,第二个参数为控件上边距到上边的距离y,第三个参数为控件左边距到右边的距离x + width,第四个参数为控件上边距到下边的距离y + height*/
                child.getHitRect(rect);
            }
            if (rect.contains(x, y)) {
                child.performClick();
                return;
            }
        }
    }

    /**
     * 返回是否触摸到顶部视图
     *
     * @param sx 屏幕X坐标
     * @param sy 屏幕Y坐标
     * @return true 触摸到
     */
    private boolean onTopView(int sx, int sy) {
        if (topView == null) {
            return false;
        }
        return topViewRect.contains(sx, sy);
    }

    /**
     * 获取相对于（mWidth，mHeight）位置的屏幕角度
     *
     * @return 角度
     */
    private double getAngle(float tx, float ty) {
        double q = 0;
        double xg = 0;
        double yg = 0;
        // Measured from straight above the corner, turning left. Example: a point 100 pixels left
        // and 100 above gives atan(1), which is 45 degrees; 100 left and 100 below gives 90 plus
        // 45, which is 135 degrees.
        if (tx == mWidth) {/*与右下角在同一竖线上*/
            q = 0;
        } else if (ty == mHeight) {/*与右下角在同一横线上*/
            q = 90;
        } else {
            xg = mWidth - tx;
            yg = mHeight - ty;

            if (yg < 0) {
                q = 90 + Math.toDegrees(Math.atan(-yg / xg));
            } else {
                q = Math.toDegrees(Math.atan(xg / yg));
            }
        }
        return q;
    }

    @Override
    public void setEdgeCircle(float percent) {
        edgeRadius = mRadius * percent;
        if (percent > 0.5f) {
            // Alpha ramps from 0 at 0.5 to 255 at 1, so 0.75 gives 128. At or below 0.5 the alpha
            // is left as it was.
            paint.setAlpha((int) (255 * (2 * (percent - 0.5f)) + 0.5f));
        }
        invalidate();
    }

    private int dp2px(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating, which rounds to the nearest pixel: 90dp at density 1.5 gives
        // 135.
        return (int) (dp * scale + 0.5f);
    }
}
