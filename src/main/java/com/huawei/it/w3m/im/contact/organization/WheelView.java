/*
 * Abstract container for a wheel of ContactCircleView children: one emphasized top view, one
 * center view, and ring views gathered through addView. It holds the center point, stroke paint
 * and OrganScroll that subclasses use. computeScroll converts scroller progress into trunRound
 * calls, so the wheel keeps turning during a fling. Subclasses supply trunRound and setEdgeCircle.
 */
package com.huawei.it.w3m.im.contact.organization;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 抽象的轮盘视图类<br>
 * <p/>
 */
public abstract class WheelView extends ViewGroup {

  protected ContactCircleView topView; // 重点突出的主位置视图
  protected ContactCircleView centerView;

  protected List<ContactCircleView> roundView = new ArrayList<ContactCircleView>();

  /**
   * Fixed square at the origin, one DEFAULT_DIAMETER wide, used as the top view's touch area
   * instead of its laid-out bounds.
   */
  protected Rect topViewRect = new Rect(0, 0, WheelViewFactory.DEFAULT_DIAMETER, WheelViewFactory.DEFAULT_DIAMETER);

  protected PointF center;// 圆点位置

  protected OrganScroll mScroller;

  protected Paint paint;

  public WheelView(Context context) {
    this(context, null);
  }

  public WheelView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public WheelView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // ViewGroup skips onDraw by default; this enables it so subclasses can draw their line and
    // circle.
    setWillNotDraw(false);
    center = new PointF();
    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setColor(0xffbbbbbb);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2);
    mScroller = new OrganScroll(getContext());
  }

  /**
   * 添加中心的重点突出的视图
   *
   * @param view 视图
   * @param params 布局参数
   */
  public void addTopView(ContactCircleView view, LayoutParams params) {
    topView = view;
    topView.setScaleX(2f);
    topView.setScaleY(2f);
    topView.topView();
    super.addView(topView, params);
  }

  public ContactCircleView getTopView() {
    return topView;
  }

  public void addCenterView(ContactCircleView centerView, LayoutParams params) {
    this.centerView = centerView;
    this.centerView.setScaleX(1.1f);
    this.centerView.setScaleY(1.1f);
    super.addView(this.centerView, params);
  }

  public ContactCircleView getCenterView() {
    return centerView;
  }

  @Override
  public void addView(View child, LayoutParams params) {

    // Only ContactCircleView children enter roundView. addTopView and addCenterView call
    // super.addView directly, so those two views stay out of the ring.
    if (child instanceof ContactCircleView) {
      roundView.add((ContactCircleView) child);
    }

    super.addView(child, params);
  }

  public List<ContactCircleView> getRoundView() {
    return roundView;
  }

  /**
   * 零点坐标相对于视图的位置
   *
   * @return 圆点位置
   */
  public PointF getCenter() {
    return center;
  }

  /**
   * 隐藏
   */
  public void hideSelf() {
    final int count = getChildCount();
    for (int i = 0; i < count; i++) {
      final View child = getChildAt(i);
      // Only alpha changes and layout is kept; showSelf restores child alpha 1 and paint alpha
      // 255.
      child.setAlpha(0.01f);
    }
    paint.setAlpha(1);
  }

  /**
   * 显示
   */
  public void showSelf() {
    final int count = getChildCount();
    for (int i = 0; i < count; i++) {
      final View child = getChildAt(i);
      child.setAlpha(1f);
    }
    paint.setAlpha(255);
  }

  /**
   * 设置边缘圆的大小
   *
   * @param percent 边缘圆大小比例，大于0.5时开始显示
   */
  public abstract void setEdgeCircle(float percent);

  /**
   * 旋转指定角度
   *
   * @param distanceAngle 旋转的角度
   */
  public abstract void trunRound(double distanceAngle);

  @Override
  public void computeScroll() {
    if (mScroller.computeScrollOffset()) {
      // The scroller's X distance is divided by 100 before being passed as the rotation step, so
      // 450 becomes 4.5.
      double distanceRadian = mScroller.getDistanceX() * 1.0 / 100;
      trunRound(distanceRadian);
      // 继续刷新直到滚动结束
      postInvalidate();
    }
  }
}
