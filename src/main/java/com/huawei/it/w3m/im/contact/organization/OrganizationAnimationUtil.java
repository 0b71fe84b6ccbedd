/*
 * Drives a four-phase transition between two WheelView rings, `out` and `in`. performAnimation
 * chains phase one, then phase two, then phases three and four together. Each phase is a
 * ValueAnimator that passes its animated value to an AnimationCallback's runX method and calls its
 * beforX/afterX hooks at start and end. ForwardAnimation and BackwardAnimation implement that
 * callback. Their after-hooks record per-view offsets in fadeMap (out views drawn toward the out
 * center) and bloomMap (in views opened out from the in center). Later run methods read those
 * maps, so each after-hook must finish before the next phase starts. rotate is a separate one-shot
 * flip of a view by 180 degrees around Y.
 */
package com.huawei.it.w3m.im.contact.organization;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.os.Build;
import android.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OrganizationAnimationUtil
{

	/**
	 * Durations are in milliseconds. Phases three and four overlap, so the full chain lasts 100 +
	 * 400 + 600 = 1100 ms. THIRD_DURATION is also passed to the view fades started in beforThird,
	 * so those fades last as long as phase three.
	 */
	private final static int FIRST_DURATION = 100;
	private final static int SECOND_DURATION = 400;
	private final static int THIRD_DURATION = 600;
	private final static int FOURTH_DURATION = 600;
	/**
	 * The listener is attached to the outer set only, so it gets one start and one end for the
	 * whole chain, not one per phase.
	 */
	public static void performAnimation(final AnimationCallback callback, final Animator.AnimatorListener listener)
	{
		
		ValueAnimator first = getFirst(callback);//选中View 缩小后还原
		ValueAnimator second = getSecond(callback);//外圈部门缩小、淡出并向中心收拢
		ValueAnimator third = getThird(callback);//选中View移向中心,中心View移向顶部
		ValueAnimator fourth = getFourth(callback);//内圈部门从中心展开并淡入
		AnimatorSet animatorSet = new AnimatorSet();
		// Phases three and four start together and, both being 600 ms, end together.
		animatorSet.playTogether(third, fourth);
		AnimatorSet connect = new AnimatorSet();
		connect.addListener(listener);
		connect.playSequentially(first, second, animatorSet);
		connect.start();
	}
	
	
	
	private static ValueAnimator getFirst(final AnimationCallback callback)
	{
		// The value dips from 1.0 to 0.95 and back within 100 ms, giving a short press pulse; the
		// callback decides what to scale with it.
		final ValueAnimator first = ValueAnimator.ofFloat(1.0f, 0.95f, 1.0f);
		first.setDuration(FIRST_DURATION);
		
		first.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				float value = (float) animation.getAnimatedValue();
				callback.runFirst(value);
			}
		});
		
		
		first.addListener(new SimpleAnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
				callback.beforFirst();
			}
			
			@Override
			public void onAnimationEnd(Animator animation)
			{
				callback.afterFirst();
			}
		});
		return first;
	}

	private static ValueAnimator getSecond(final AnimationCallback callback)
	{
		
		// Progress runs from 0 to 1; the callbacks map it to alpha, scale and translation.
		final ValueAnimator second = ValueAnimator.ofFloat(0.0f, 1.0f);
		second.setDuration(SECOND_DURATION);
		
		second.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				float value = (float) animation.getAnimatedValue();
				callback.runSecond(value);
			}
		});

		second.addListener(new SimpleAnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				callback.beforSecond();
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				callback.afterSecond();
			}
		});
		return second;
	}

	private static ValueAnimator getThird(final AnimationCallback callback)
	{
		
		final ValueAnimator third = ValueAnimator.ofFloat(0.0f, 1.0f);
		third.setDuration(THIRD_DURATION);
		
		third.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				float value = (float) animation.getAnimatedValue();
				callback.runThird(value);
			}
		});
		
		third.addListener(new SimpleAnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				callback.beforThird();
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				callback.afterThird();
			}
		});
		return third;
	}

	private static ValueAnimator getFourth(final AnimationCallback callback)
	{
		
		// ofFloat spaces these keyframes evenly, so about the first third of the 600 ms holds at
		// 0. The in ring stays hidden while phase three is under way, then rises to 0.5 and 1.
		final ValueAnimator fourth = ValueAnimator.ofFloat(0.0f, 0.0f, 0.5f, 1.0f);
		fourth.setDuration(FOURTH_DURATION);
		
		fourth.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				float value = (float) animation.getAnimatedValue();
				callback.runFourth(value);
			}
		});

		fourth.addListener(new SimpleAnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				callback.beforeFourth();
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				callback.afterFourth();
			}
		});
		return fourth;
	}
	
	
	    /**
	     * Starts from the view's current rotationY, so repeated calls accumulate: a view at 0 goes
	     * to 180, then the next call takes it to 360. A negative time makes setDuration throw
	     * IllegalArgumentException.
	     */
	    public static void rotate(final View view, int time) {
	    	if(view == null)
	    	{
	    		return;
	    	}
	        final float rotationY = view.getRotationY();
	        ValueAnimator rotateAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
	        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (float) animation.getAnimatedValue();
					view.setRotationY(rotationY + 180 * value);
				}
			});
	        rotateAnimator.setDuration(time);
	        rotateAnimator.start(); 
	    }
	    
	    /**
	     * No-op AnimatorListener, so the phase builders only override start and end.
	     */
	    static class SimpleAnimatorListener implements Animator.AnimatorListener {
	    	
	    	@Override
	    	public void onAnimationStart(Animator animation) {
	    	}
	    	
	    	@Override
	    	public void onAnimationEnd(Animator animation) {
	    	}
	    	
	    	@Override
	    	public void onAnimationCancel(Animator animation) {
	    	}
	    	
	    	@Override
	    	public void onAnimationRepeat(Animator animation) {
	    	}
	    }
	    
	   
	    /**
	     * Subclasses must supply the four run methods, which receive each phase's animated value;
	     * the before/after hooks default to doing nothing.
	     */
	    abstract static class AnimationCallback{
	    	protected abstract void runFirst(float value);
	    	protected void beforFirst()
	    	{
	    		
	    	}
	    	protected void afterFirst()
	    	{
	    		
	    	}
	    	
	    	protected abstract void runSecond(float value);
	    	protected void beforSecond()
	    	{
	    		
	    	}
	    	protected void afterSecond()
	    	{
	    		
	    	}
	    	
	    	protected abstract void runThird(float value);
	    	protected void beforThird()
	    	{
	    		
	    	}
	    	protected void afterThird()
	    	{
	    		
	    	}
	    	
	    	protected abstract void runFourth(float value);
	    	
	    	protected void beforeFourth()
	    	{
	    		
	    	}
	    	
	    	protected void afterFourth()
	    	{
	    		
	    	}

	    	
	    }


	    /**
	     * Callback for stepping back: out's top view moves to in's center, and the in view whose
	     * tag equals currentCode receives out's center view.
	     */
	    public static class BackwardAnimation extends  AnimationCallback{
			private Map<View, PointF> fadeMap;
			private Map<View, PointF> bloomMap;
			private WheelView in;
			private WheelView out;
			private String currentCode;
			
			public BackwardAnimation(WheelView in, WheelView out, String currentCode) {
			fadeMap = new HashMap<View, PointF>();
			bloomMap = new HashMap<View, PointF>();
			this.in = in;
			this.out = out;
			this.currentCode = currentCode;
			}

			@Override
			protected void runFirst(float value) {
				// Adds 1.0 to the pulse, so the top view's scale goes 2.0, 1.95, 2.0; runThird
				// later shrinks it from that 2.0.
				if(out.getTopView() != null) {
				out.getTopView().setScaleX(1.0f + value);
				out.getTopView().setScaleY(1.0f + value);
				}
			}
			
			@Override
			protected void afterFirst() {
				List<ContactCircleView> outViewList = out.getRoundView() ;
			for (ContactCircleView view: outViewList)
			{
				// Offset that would put this view's center on the ring center. For example, center
				// x 500, width 100 and x 100 give dx = 500 - 50 - 100 = 350. The halving is
				// integer division on the width.
				float dx = out.getCenter().x - view.getWidth() / 2 - view.getX();
				float dy = out.getCenter().y - view.getHeight() / 2 - view.getY();
				// A hardware layer is held during the alpha/scale/translation changes; afterFourth
				// drops it only below Lollipop.
				view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				fadeMap.put(view, new PointF(dx, dy));
			}
			}
			
			@Override
			protected void runSecond(float value) {
				// At the end the edge circle is set to 0, not to the 0.4 the formula would give,
				// so it disappears. Before that it shrinks from 1.0 toward 0.4.
				if (value == 1.0f)
				{
					out.setEdgeCircle(0.0f);
				}
				else
				{
					out.setEdgeCircle(0.6f * (1.0f - value) + 0.4f);
				}
				for (Map.Entry<View, PointF> me : fadeMap.entrySet()) {
					View view = me.getKey();
					PointF p = me.getValue();
					view.setAlpha(1.0f - value);
					view.setScaleX(0.6f * (1.0f - value) + 0.4f);
					view.setScaleY(0.6f * (1.0f - value) + 0.4f);
					// Views travel only 70% of the way to the center; the dx of 350 ends at 245.
					// Meanwhile alpha falls 1 to 0 and scale 1 to 0.4.
					view.setTranslationX(p.x * 0.7f * value);
					view.setTranslationY(p.y * 0.7f * value);
				}
			}
			
			/**
			 * Filled in afterSecond and read every frame in runThird.
			 */
			private float translationX ;
			private float translationY ;
			private PointF centerTran = new PointF();
			private PointF topTran = new PointF();

			@Override
			protected void afterSecond() {
				ContactCircleView inner = out.getCenterView();
				List<ContactCircleView> roundViews = in.getRoundView();
				for (ContactCircleView view : roundViews) {
					// The matching view is left out of bloomMap so it does not bloom. Its offset
					// from out's center view goes into centerTran instead. With no match,
					// centerTran keeps its initial (0,0).
					if (currentCode != null && currentCode.equals(view.getTag()))
					{
						centerTran.x = view.getX() - inner.getX();
						centerTran.y = view.getY() - inner.getY();
						continue;
					}
					view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
					float dx = in.getCenter().x - view.getWidth() / 2 - view.getX();
					float dy = in.getCenter().y - view.getHeight() / 2 - view.getY();
					bloomMap.put(view, new PointF(dx, dy));
				}
				ContactCircleView topView = out.getTopView();
				// 计算顶部View移动到中心位置的距离
				 translationX = topView.getTranslationX();
				 translationY = topView.getTranslationY();
				// Distance from out's top view to in's center view, which the top view covers
				// during phase three.
				topTran.x = in.getCenterView().getX() - topView.getX();
				topTran.y = in.getCenterView().getY() - topView.getY();
			}
			
			@Override
			protected void beforThird() {
				// A zero centerTran means no target view was found, or it sits exactly on the
				// center view. In that case runThird fades the center view out instead of moving
				// it, and fadeAbove is skipped.
				if (centerTran.x != 0 || centerTran.y != 0) {
					out.getCenterView().fadeAbove(THIRD_DURATION);
				}
				if (!out.getCenterView().isShowBehindDepartment())
				{
					out.getCenterView().fadeBehind(THIRD_DURATION);
				}
				out.getTopView().topToCenter(THIRD_DURATION);
				
			}
			
			@Override
			protected void runThird(float value) {
				// Same zero test as beforThird, so the fade/move choice is consistent across the
				// phase.
				if(centerTran.x == 0 && centerTran.y == 0)
				{
					out.getCenterView().setAlpha(1.0f - value);
				}
				else
				{
					out.getCenterView().setTranslationX(centerTran.x * value);
					out.getCenterView().setTranslationY(centerTran.y * value);
					// The center view shrinks from 1.1 to 1.0 as it reaches its target.
					out.getCenterView().setScaleX(1 + 0.1f*(1-value));
					out.getCenterView().setScaleY(1 + 0.1f*(1-value));
				}
				out.getTopView().setTranslationX(translationX + topTran.x * value);
				out.getTopView().setTranslationY(translationY + topTran.y * value);
				// Scale goes from 2.0, where phase one left it, down to 1.1 at the end.
				out.getTopView().setScaleX(1.1f +0.9f*(1-value));
				out.getTopView().setScaleY(1.1f +0.9f*(1-value));
				
			}
			
			@Override
			protected void runFourth(float value) {
				if (in.getTopView() != null) {
					in.getTopView().setAlpha(value);
				}
				// Mirror of the fade in runSecond: the edge circle grows 0.4 to 1.0. Each bloom
				// view starts 70% of the way toward the center and reaches its layout position at
				// value 1.
				in.setEdgeCircle(0.6f * value + 0.4f);
				for (Map.Entry<View, PointF> me : bloomMap.entrySet()) {
					View view = me.getKey();
					PointF p = me.getValue();
					view.setAlpha(value);
					view.setScaleX(0.6f * value + 0.4f);
					view.setScaleY(0.6f * value + 0.4f);
					view.setTranslationX(p.x * 0.7f * (1 - value));
					view.setTranslationY(p.y * 0.7f * (1 - value));
		        }
			}
			
			@Override
			protected void afterFourth() {
				// Hardware layers are released only on versions before Lollipop; on later versions
				// the views keep them.
				if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
					for (Iterator<Map.Entry<View, PointF>> it = fadeMap.entrySet().iterator(); it.hasNext(); ) {
						Map.Entry<View, PointF> me = it.next();
						me.getKey().setLayerType(View.LAYER_TYPE_NONE, null);
			        }
					
					for (Iterator<Map.Entry<View, PointF>> it = bloomMap.entrySet().iterator(); it.hasNext(); ) {
						Map.Entry<View, PointF> me = it.next();
						me.getKey().setLayerType(View.LAYER_TYPE_NONE, null);
					}

				}
			}
		}
	    
	    /**
	     * Callback for stepping forward: clickedView in the out ring moves onto in's center, and
	     * out's center view moves off toward the top.
	     */
	    public static class ForwardAnimation extends AnimationCallback {
			private Map<View, PointF> fadeMap;
			private Map<View, PointF> bloomMap;
			private WheelView in;
			private WheelView out;
			private ContactCircleView clickedView;
			private PointF inTrans;
			private PointF outTrans;
			
			public ForwardAnimation(WheelView in, WheelView out, ContactCircleView clickedView) {
			fadeMap = new HashMap<View, PointF>();
			bloomMap = new HashMap<View, PointF>();
			this.inTrans = new PointF();
			this.outTrans = new PointF();
			this.in = in;
			this.out = out;
			this.clickedView = clickedView;
			}
			
			@Override
			protected void runFirst(float value) {
				// The clicked view itself takes the 1.0, 0.95, 1.0 pulse.
				clickedView.setScaleX(value);
				clickedView.setScaleY(value);
			}

			@Override
			protected void afterFirst() {
				List<ContactCircleView> outViewList = out.getRoundView();
				for (ContactCircleView cc : outViewList)
				{
					// The clicked view is kept out of fadeMap, so it stays fully visible while the
					// rest of the ring fades.
					if (cc != clickedView)
					{
						float dx = out.getCenter().x - cc.getWidth() / 2 - cc.getX();
				        float dy = out.getCenter().y - cc.getHeight() / 2 - cc.getY();
				        cc.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				        fadeMap.put(cc, new PointF(dx, dy));
					}
				}
			}
			
			@Override
			protected void runSecond(float value) {
				if (value == 1.0f)
				{
					out.setEdgeCircle(0.0f);
				}
				else
				{
					out.setEdgeCircle(0.6f * (1.0f - value) + 0.4f);
				}

				for (Map.Entry<View, PointF> me : fadeMap.entrySet()) {
					View view = me.getKey();
					PointF p = me.getValue();
					view.setAlpha(1.0f - value);
					view.setScaleX(0.6f * (1.0f - value) + 0.4f);
					view.setScaleY(0.6f * (1.0f - value) + 0.4f);
					view.setTranslationX(p.x * 0.7f * value);
					view.setTranslationY(p.y * 0.7f * value);
				}
			}
			
			@Override
			protected void afterSecond() {
				// inTrans centers clickedView on in's center, using the same formula as the fade
				// offsets. outTrans is the center point of out's center view.
				inTrans.x = in.getCenter().x - clickedView.getWidth() / 2 - clickedView.getX();
				inTrans.y = in.getCenter().y - clickedView.getHeight() / 2 - clickedView.getY();
				outTrans.x = out.getCenterView().getX() + out.getCenterView().getWidth() / 2;
				outTrans.y = out.getCenterView().getY() + out.getCenterView().getHeight() / 2;
				// Unlike BackwardAnimation, every in view is put in bloomMap.
				Iterator<ContactCircleView> iteratorIn = in.getRoundView().iterator();
				 while (iteratorIn.hasNext()) {
					 ContactCircleView cc = iteratorIn.next();
			          float dx = in.getCenter().x - cc.getWidth() / 2 - cc.getX();
			          float dy = in.getCenter().y - cc.getHeight() / 2 - cc.getY();
			          cc.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			          bloomMap.put(cc, new PointF(dx, dy));
				 }
			}
			
			@Override
			protected void beforThird() {
				clickedView.fadeAbove(THIRD_DURATION);
				if (!clickedView.isShowBehindDepartment())
				{
					clickedView.fadeBehind(THIRD_DURATION);
				}
				out.getCenterView().centerToTop(THIRD_DURATION);
			}
			
			@Override
			protected void runThird(float value) {
				clickedView.setTranslationX(inTrans.x * value);
				clickedView.setTranslationY(inTrans.y * value);
				// The clicked view grows from 1.0 to 1.1 while it travels.
				clickedView.setScaleX(1 + 0.1f*value);
				clickedView.setScaleY(1 + 0.1f*value);
				out.getCenterView().setScaleX(1.1f + 0.9f*value);
				out.getCenterView().setScaleY(1.1f + 0.9f*value);
				// Translating by minus its own center moves the view's center toward the parent's
				// origin. A center at (300, 400) is shifted by (-300, -400) at value 1, while
				// scale rises from 1.1 to 2.0.
				out.getCenterView().setTranslationX(-outTrans.x * value);
				out.getCenterView().setTranslationY(-outTrans.y * value);
				// Out's top view fades out, with a null check since the ring may have no top view.
				if (out.getTopView() != null) {
					 out.getTopView().setAlpha(1.0f - value);
				}
			}
			
			@Override
			protected void runFourth(float value) {
				if (in.getTopView() != null) {
					 in.getTopView().setAlpha(value);
				}
				in.setEdgeCircle(0.6f * value + 0.4f);

				for (Map.Entry<View, PointF> me : bloomMap.entrySet()) {
					View view = me.getKey();
					PointF p = me.getValue();
		            view.setAlpha(value);
		            view.setScaleX(0.6f * value + 0.4f);
		            view.setScaleY(0.6f * value + 0.4f);
		            view.setTranslationX(p.x * 0.7f * (1 - value));
		            view.setTranslationY(p.y * 0.7f * (1 - value));
		        }
			}
			
			
			
			@Override
			protected void afterFourth() {
				if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
					for (Iterator<Map.Entry<View, PointF>> it = fadeMap.entrySet().iterator(); it.hasNext(); ) {
						Map.Entry<View, PointF> me = it.next();
						me.getKey().setLayerType(View.LAYER_TYPE_NONE, null);
			        }
					
					for (Iterator<Map.Entry<View, PointF>> it = bloomMap.entrySet().iterator(); it.hasNext(); ) {
						Map.Entry<View, PointF> me = it.next();
						me.getKey().setLayerType(View.LAYER_TYPE_NONE, null);
					}
					
		        }
			}
	    }
}
