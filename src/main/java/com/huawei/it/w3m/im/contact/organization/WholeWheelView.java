/*
 * Places child circles evenly on a ring around a centre circle, with an optional top view pinned
 * to the upper-left corner and joined to the centre by a drawn line. onMeasure sets the shared
 * centre and ring radius, onLayout positions the centre and top views and picks a start angle, and
 * trunRound lays out the ring by angle; layout and drawing do nothing until a measure has set a
 * positive centre. Touches are handled entirely in dispatchTouchEvent: a drag rotates the ring by
 * the angle swept around the centre, a short tap is routed to the child under the finger, and a
 * drag's total angle and duration are passed to mScroller to continue the motion.
 */
package com.huawei.it.w3m.im.contact.organization;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 整体成员圆盘轮盘<br>
 * 子节点均匀分布在以中心节点为圆心的圆上
 */
public class WholeWheelView extends WheelView {
	/**
	 * Only a pair of children starts off-axis, at 45 degrees; angle 0 points straight up, as
	 * trunRound maps sine to x and cosine to upward y.
	 */
	private static final int DEFAULT_ANGLE_FOR_ONE = 0;
	private static final int DEFAULT_ANGLE_FOR_TWO = 45;
	private static final int DEFAULT_ANGLE_FOR_THREE = 0;
	private static final int DEFAULT_ANGLE_FOR_FOUR = 0;
	private static final int DEFAULT_ANGLE_FOR_FIVE = 0;
	private static final int DEFAULT_ANGLE_FOR_SIX = 0;

	/**
	 * 第一个子节点所在的角度
	 */
	public double startAngle;
	/**
	 * 子节点所在圆的半径
	 */
	public float radius;
	/**
	 * 外圈
	 */
	public float edgeRadius;

	public WholeWheelView(Context context) {
		this(context, null);
	}

	public WholeWheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WholeWheelView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Without exact sizes both dimensions fall back to getDefaultSize, so the centre still
		// derives from a usable size.
		if (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY) {
			width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
			height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		}

		// Half the width and half the height. For 1080x1920 the centre is (540, 960)
		// and the radius is 0.7*540 = 378.
		center.x = width / 2;
		center.y = height / 2;
		radius = edgeRadius = Math.min(center.x, center.y) * 0.7f;

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// A zero centre means no measure has run yet, or the view has zero size.
		if (center.x <= 0 || center.y <= 0) {
			// 未onMeasure()
			return;
		}

		if (centerView != null) {
			// Zero offsets put the centre view's middle on the centre point.
			layoutChild(centerView, 0, 0);
		}

		if (topView != null) {
			layoutChild(topView, 0, 0);
			// Laid out at the centre, then shifted by minus the centre so it appears at the
			// top-left corner where the connecting line starts.
			topView.setTranslationX(- center.x);
			topView.setTranslationY(- center.y);
		}

		// Defaults apply only while startAngle is 0, so later layouts keep any rotation the user
		// made.
		if (startAngle == 0) {
			switch (roundView.size()) {
				case 0:
					return;
				case 1:
					startAngle = DEFAULT_ANGLE_FOR_ONE;
					break;
				case 2:
					startAngle = DEFAULT_ANGLE_FOR_TWO;
					break;
				case 3:
					startAngle = DEFAULT_ANGLE_FOR_THREE;
					break;
				case 4:
					startAngle = DEFAULT_ANGLE_FOR_FOUR;
					break;
				case 5:
					startAngle = DEFAULT_ANGLE_FOR_FIVE;
					break;
				default:
					startAngle = DEFAULT_ANGLE_FOR_SIX;
					break;
			}	
		}
		// trunRound ignores a zero delta, so this tiny nudge forces the ring to be positioned with
		// an effectively unchanged angle.
		trunRound(0.001);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (center.x <= 0 || center.y <= 0) {
			// 未onMeasure()
			return;
		}
		
		if (topView != null) {
			canvas.drawLine(0, 0, center.x, center.y, paint);
		}
		canvas.drawCircle(center.x, center.y, edgeRadius, paint);
	}

	/**
	 * Gesture state: tx/ty hold the down point, sx/sy the previous point, tempAngle the rotation
	 * summed over the current drag, and startTime the down time.
	 */
	private long startTime;
	private float sx, sy;
	private float tx, ty;
	private double tempAngle;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// Stops any ongoing scroll so the finger takes over immediately.
				mScroller.forceFinished(true);
				sx = tx = event.getX();
				sy = ty = event.getY();
				startTime = System.currentTimeMillis();
				return true;
			}
			case MotionEvent.ACTION_UP: {
				float dx = (event.getX() - tx);
				float dy = (event.getY() - ty);
				// A tap means under 10 px of horizontal and 20 px of vertical travel from the down
				// point; rotation already applied during the gesture stays.
				if (Math.abs(dx) < 10 && Math.abs(dy) < 20) {
					tempAngle = 0;
					click(event);
					return true;
				}

				long time = System.currentTimeMillis() - startTime;
				if (tempAngle != 0 && time > 0) {
					// The summed angle is truncated to whole degrees; for example, 90.7 degrees
					// over 300 ms becomes startScroll(90, 300).
					mScroller.startScroll((int) tempAngle, time);
					postInvalidate();
				}
				tempAngle = 0;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// Drags starting inside the top view's rectangle do not rotate the ring.
				if (!onTopView((int) sx, (int) sy)) {
					double sa = getAngle(sx, sy);
					double ea = getAngle(event.getX(), event.getY());
					double da = ea - sa;
					// Wraps the difference across the top: moving from 350 to 10 degrees gives
					// -340, corrected to +20.
					if (da > 180) {
						da -= 360;
					} else if (da < -180) {
						da += 360;
					}
					tempAngle += da;
					trunRound(da);
				}

				sx = event.getX();
				sy = event.getY();
				break;
			}
		}
		// Children never see touch events because super.dispatchTouchEvent is not called; click()
		// is their only route to a click.
		return super.onTouchEvent(event);
	}

	/**
	 * The first child in index order whose rectangle holds the point gets performClick; the centre
	 * view uses a diameter-sized square around the centre point.
	 */
	private void click(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			Rect rect;
			if (child == topView) {
				rect = topViewRect;
			} else if (child == centerView) {
				rect = new Rect((int) (center.x - WheelViewFactory.DEFAULT_DIAMETER / 2), (int) (center.y - WheelViewFactory.DEFAULT_DIAMETER / 2),
								(int) (center.x + WheelViewFactory.DEFAULT_DIAMETER / 2), (int) (center.y + WheelViewFactory.DEFAULT_DIAMETER / 2));
			} else {
				rect = new Rect();
				child.getHitRect(rect);
			}

			if (rect.contains(x, y)) {
				child.performClick();
				break;
			}
		}
	}

	private boolean onTopView(int x, int y) {
		return topView != null && topViewRect.contains(x, y);
	}

	/**
	 * 更新圆盘上所有圆的位置
	 * @param distanceAngle 移动角度
	 */
	@Override
	public void trunRound(double distanceAngle) {
		if (distanceAngle == 0) {
			return;
		}

		startAngle += distanceAngle;
		double angle = startAngle;
		for (View child : roundView) {
			double degree = Math.PI * angle / 180.0;
			double dx = Math.sin(degree) * radius;
			double dy = Math.cos(degree) * radius;
			layoutChild(child, dx, dy);
			angle += 360.0 / roundView.size();
		}
	}

	private void layoutChild(View child, double dx, double dy) {
		int measuredWidth = child.getMeasuredWidth();
		int measuredHeight = child.getMeasuredHeight();
		int cx = (int) (center.x + dx);
		// Screen y grows downward, so the upward cosine offset is subtracted.
		int cy = (int) (center.y - dy);
		child.layout(cx - measuredWidth / 2, cy - measuredHeight / 2, measuredWidth / 2 + cx, measuredHeight / 2 + cy);
	}

	/**
	 * Returns the clockwise angle from the top in 0–360, matching trunRound; a point equally right
	 * and below the centre gives atan(1) = 45 plus offset 90, so 135.
	 */
	private double getAngle(float x, float y) {
		int cofficient = 0;
		double degrees;
		// Points exactly on an axis are resolved directly, so the quadrant ratios never divide by
		// zero.
		if (x == center.x) {
			degrees = y > center.y ? 180 : 0;
		} else if (y == center.y) {
			degrees = x > center.x ? 90 : 270;
		} else {
			double numerator;
			double denominator;
			if (x > center.x && y < center.y) {
				numerator = x - center.x;
				denominator = center.y - y;
			} else if (x > center.x && y > center.y) {
				numerator = y - center.y;
				denominator = x - center.x;
				cofficient = 90;
			} else if (x < center.x && y > center.y) {
				numerator = center.x - x;
				denominator = y - center.y;
				cofficient = 180;
			} else {
				numerator = center.y - y;
				denominator = center.x - x;
				cofficient = 270;
			}
			degrees = Math.toDegrees(Math.atan(numerator / denominator)) + cofficient;
		}
		return degrees;
	}

	@Override
	public void setEdgeCircle(float percent) {
		edgeRadius = radius * percent;
		if (percent > 0.5f) {
			// Alpha changes only above half, mapping 0.5–1 onto 0–255; 0.75 gives (int)(127.5 +
			// 0.5) = 128, and below half the last alpha remains.
			paint.setAlpha((int) (255 * ((percent - 0.5f) * 2) + 0.5f));
		}
		invalidate();
	}

}
