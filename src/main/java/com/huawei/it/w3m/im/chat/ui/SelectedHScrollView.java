/*
 * Horizontally scrolling strip of 42dp selection thumbnails, each keyed by a tag the caller
 * supplies. A FrameLayout holds a 34dp empty TextView and the horizontal LinearLayout that
 * receives the thumbnails, and the images map ties each tag to its ImageView. Adding an item
 * appends the view, records it and scrolls to the end. Tapping a thumbnail removes it from the row
 * and the map and reports its tag to the OnItemRemovedListener, while removeItem does the same
 * removal from code without notifying the listener. The item count comes from the row's children
 * and the tags from the map's keys.
 */
package com.huawei.it.w3m.im.chat.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.w3.mobile.core.utility.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * 选中项呈现控件
 * 
 */
public class SelectedHScrollView extends HorizontalScrollView {

	/**
	 * May be null, in which case a tap still removes the item but nobody is notified.
	 */
	protected OnItemRemovedListener mOnItemRemovedListener;

	private LinearLayout itemLlayout;

	/**
	 * 选中项标识与其展现图片的对应关系
	 */
	private Map<Object, ImageView> images;

	/**
	 * The pending scroll, kept so a newer request can cancel it; set back to null once it has run.
	 */
	private Runnable scrollRun;

	private Context mContext;

	public SelectedHScrollView(Context context) {
		super(context);
		mContext = context;
		initView();

	}

	public SelectedHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}

	public SelectedHScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initView();
	}

	/**
	 * 初始化默认显示画面
	 */
	private void initView() {
		// 外层布局（用于支持左侧空白部）
		FrameLayout outerFlayout = new FrameLayout(mContext);

		// 创建空白部
		TextView emptyTv = new TextView(mContext);

		emptyTv.setBackgroundDrawable(null);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		// A fixed 34dp square; it and itemLlayout are children of the same FrameLayout, so they
		// overlap rather than sit side by side.
		layoutParams.width = DisplayUtils.dip2px(mContext, 34);
		layoutParams.height = DisplayUtils.dip2px(mContext, 34);
		outerFlayout.addView(emptyTv, layoutParams);

		// 其余选中项呈现用布局
		itemLlayout = new LinearLayout(mContext);
		itemLlayout.setOrientation(LinearLayout.HORIZONTAL);
		itemLlayout.setGravity(Gravity.CENTER_VERTICAL);
		outerFlayout.addView(itemLlayout);

		// 记录展现的图片
		images = new HashMap<Object, ImageView>();

		// HorizontalScrollView takes a single direct child, so everything is wrapped in
		// outerFlayout.
		addView(outerFlayout);
	}

	/**
	 * 
	 * 往选择中项容器中添加选择项
	 * 
	 * @param tag
	 *            选中项的唯一标识
	 * @param name
	 *            选中项的描述信息
	 * @param background
	 *            选中项在画面上的展现图片
	 */
	public void addItem(Object tag, String name, Drawable background) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		// Each thumbnail is a 42dp square followed by an 8dp gap before the next one.
		layoutParams.width = DisplayUtils.dip2px(mContext, 42);
		layoutParams.height = DisplayUtils.dip2px(mContext, 42);
		layoutParams.rightMargin = DisplayUtils.dip2px(mContext, 8);

		// 创建要显示的图片对象
		ImageView pic = new ImageView(mContext);
		pic.setImageDrawable(background);

		// 设置选中项被点击后其移除相关事件
		pic.setOnClickListener(itemRemovedClick);

		// 记录当前图片到images里
		images.put(tag, pic);
		// 将当前图片添加到container中
		itemLlayout.addView(pic, layoutParams);
		// 自动拖动至尾部
		smoothScrollToEnd();
	}

	/**
	 * 往选择中项容器中添加选择项，以默认图片方式进行
	 * 
	 * @param tag
	 *            选中项的唯一标识
	 */
	public void addItem(Object tag) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		layoutParams.width = DisplayUtils.dip2px(mContext, 42);
		layoutParams.height = DisplayUtils.dip2px(mContext, 42);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.rightMargin = DisplayUtils.dip2px(mContext, 8);

		// 创建要显示的图片对象
		ImageView pic = new ImageView(mContext);
		// Same layout as the Drawable overload, but it always shows chat_default_head.
		pic.setImageDrawable(mContext.getResources().getDrawable(R.drawable.chat_default_head));
		// 设置选中项被点击后其移除相关事件
		pic.setOnClickListener(itemRemovedClick);

		// 记录当前图片到images里
		images.put(tag, pic);
		// 将当前图片添加到container中
		itemLlayout.addView(pic, layoutParams);

		// 自动拖动至尾部
		smoothScrollToEnd();
	}

	/**
	 * 选中项在画面上对应的View被点击后，将其移除
	 * 
	 */
	View.OnClickListener itemRemovedClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 将该画面对象清除
			itemLlayout.removeView(v);

			// Finds the tag by comparing each stored view with the tapped one by identity.
			Set<Object> keys = images.keySet();

			ImageView image;
			for (Object key : keys) {
				image = images.get(key);
				if (image == v) {
					images.remove(key);
					if (mOnItemRemovedListener != null) {
						mOnItemRemovedListener.onItemRemoved(key);
					}
					// Stopping right after images.remove avoids iterating further over a HashMap
					// key set that was just changed, which would throw
					// ConcurrentModificationException.
					break;
				}
			}

		}
	};

	/**
	 * 快速拖到终端
	 */
	private void smoothScrollToEnd() {
		// Cancelling the pending runnable means a burst of adds or removes scrolls only once.
		if (scrollRun != null) {
			removeCallbacks(scrollRun);
		}

		scrollRun = new Runnable() {
			@Override
			public void run() {
				fullScroll(View.FOCUS_RIGHT);
				scrollRun = null;
			}
		};

		// Posting defers fullScroll until after the queued layout pass, so the width of a newly
		// added child is counted and FOCUS_RIGHT reaches the real end.
		post(scrollRun);
	}

	/**
	 * 选中项移除时时間點接口
	 * 
	 */
	public interface OnItemRemovedListener {
		/**
		 * 选中时呼叫选中项移除触发函数<br>
		 * 
		 * @param tag
		 *            选中项的唯一标识
		 */
		void onItemRemoved(Object tag);
	}

	/**
	 * 将选中项删除
	 * 
	 * @param tag
	 *            要删除改元素的标识
	 */
	public void removeItem(Object tag) {
		ImageView v = images.get(tag);

		// Unlike a tap, this removal does not call mOnItemRemovedListener.
		images.remove(tag);
		itemLlayout.removeView(v);

		smoothScrollToEnd();
	}

	/**
	 * 获取当前选中项个数
	 * 
	 * @return 当前画面中已显示的选中项个数
	 */
	public int getItemCount() {
		// Counts the views in the row, not the entries in images.
		return itemLlayout.getChildCount();
	}

	/**
	 * 获得当前画面中已显示的选中项的所有唯一标识
	 * 
	 * @return 画面中已选中项对应的对象唯一标识集合
	 */
	public List<String> getAllItemTag() {
		int count = getItemCount();
		// Tags are returned as toString() in HashMap order, which need not match the order on
		// screen; null keys are skipped.
		List<String> tags = new ArrayList<String>(count);

		Set<Object> keys = images.keySet();

		for (Object key : keys) {
			if (key != null) {
				tags.add(key.toString());
			}
		}

		return tags;
	}

	/**
	 * 设置选中项被移除时事件临听函数实现对象
	 * 
	 * @param listener
	 *            选中项被移除时监听函数实现对象
	 */
	public void setOnItemRemovedListener(OnItemRemovedListener listener) {
		mOnItemRemovedListener = listener;
	}

	public void addItem(Object tag, String name, ContactEntity vo) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.width = DisplayUtils.dip2px(mContext, 42);
		layoutParams.height = DisplayUtils.dip2px(mContext, 42);
		layoutParams.rightMargin = DisplayUtils.dip2px(mContext, 8);

		// The default head, taken from the application's resources, serves as Glide's placeholder
		// and error image and is also passed to Utils.setImageViewUrl.
		Drawable defaultDrawable = W3mApp.getInstance().getResources().getDrawable(R.drawable.chat_default_head);
		// 创建要显示的图片对象
		ImageView pic = new ImageView(mContext);
		// 设置选中项被点击后其移除相关事件
		pic.setOnClickListener(itemRemovedClick);

		// 记录当前图片到images里
		images.put(tag, pic);

		// Glide loads vo.iconUrl into pic asynchronously, so the view is added to the row at once
		// and its image appears when loading completes.
		Glide.with(W3mApp.getInstance()).load(vo.iconUrl).placeholder(defaultDrawable).error(defaultDrawable)
				.into(pic);
		Utils.setImageViewUrl(vo.iconUrl, pic, defaultDrawable);
		// 将当前图片添加到container中
		itemLlayout.addView(pic, layoutParams);
		smoothScrollToEnd();
	}

}
