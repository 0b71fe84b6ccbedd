/*
 * Builds a row of bottom menu cells from a list of BottomMenuBarEntity objects and routes taps on
 * them. An entry with submenus shows its label with an arrow. Tapping it toggles a PopupWindow of
 * submenu names, built on first tap. An entry without submenus parses its command string as JSON
 * and passes it to the BottomMenuBarListener, and submenu taps do the same with the submenu's
 * command. mPopupWindow tracks the popup shown last, so opening another popup or tapping a command
 * item closes it first, and the arrow flips down on show and up on dismiss.
 */
package com.huawei.it.w3m.im.commom.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.subscription.connector.BottomMenuBarListener;
import com.huawei.it.w3m.im.subscription.entity.BottomMenuBarEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BottomMenuBar extends LinearLayout implements View.OnTouchListener {
	
	private Context context;

	/**
	 * Screen rectangle of the anchor cell, recorded each time createPopupWindow builds a popup,
	 * from getLocationOnScreen plus the anchor's width and height.
	 */
	public Rect anchorRect;
	
	private LinearLayout chat_bottom_menu_bar_root_view;
	
	private LayoutInflater mInflater;
	
	// 本地的菜单集合
	private List<BottomMenuBarEntity> menuEntityList;

	/**
	 * Arrow shown beside a submenu cell's label while its popup is closed; each popup's dismiss
	 * listener puts it back.
	 */
	private Drawable arrowUpDrawable;

	/**
	 * Arrow shown while the popup is open, set by showPopupWindow.
	 */
	private Drawable arrowDownDrawable;


	/**
	 * Popup shown most recently by any cell; showing a new popup dismisses this one first, and
	 * command taps and submenu taps dismiss it.
	 */
	private PopupWindow mPopupWindow;

	public PopupWindow getmPopupWindow() {
		return mPopupWindow;
	}

	public void setmPopupWindow(PopupWindow mPopupWindow) {
		this.mPopupWindow = mPopupWindow;
	}
	
	/**
	 * Receives each parsed command; it must be set before any command item or submenu item is
	 * tapped, as the click handlers call it without a null check.
	 */
	private BottomMenuBarListener bottomMenuBarListener;
	
	public void setChatBottomBarListener(BottomMenuBarListener bottomMenuBarListener) {
		this.bottomMenuBarListener = bottomMenuBarListener;
	}

	public BottomMenuBar(Context context) {
		this(context, null);
	}

	public BottomMenuBar(Context context, AttributeSet attrs) {
		// A null entity list leaves the bar empty, since setupViews returns before building cells.
		this(context, attrs, null);
	}
	
	public BottomMenuBar(Context context, AttributeSet attrs, List<BottomMenuBarEntity> menuEntityList) {
		super(context, attrs);
		this.context = context;
    	
    	// With this bar passed as root, the inflated layout is attached to it and the returned
    	// view is the bar itself, so cells added in createMenuView go straight into the bar.
    	chat_bottom_menu_bar_root_view = (LinearLayout) inflate(context, R.layout.chat_bottom_menu_bar, this);
		// Entities must be assigned before setupViews, which reads them to size and build the
		// cells.
		this.menuEntityList = menuEntityList;
		setupViews();
	}
	

	private void setupViews() {
		mInflater = LayoutInflater.from(context);
		
		arrowUpDrawable = context.getResources().getDrawable(R.drawable.pub_sub_arrow_up);
		arrowDownDrawable = context.getResources().getDrawable(R.drawable.pub_sub_arrow_down);

		// The context must be an Activity. A bar built without menu entries (from a layout file or
		// the context-only constructor) stays empty, since their count divides the width.
		if (menuEntityList == null || menuEntityList.isEmpty()) {
			return;
		}
		// Each cell gets an equal share of the display width minus 60 px; for a 1080 px display
		// and three entries, (1080 - 60) / 3 = 340 px, with integer division dropping any
		// remainder.
		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();
		// 分割pop menu view， 按钮总的有效宽度，  分为左右空余，每个按钮之间的空余
		int buttonWidth = (display.getWidth() - 60)/menuEntityList.size();
		// Cells are added in list order, so index i both places the cell and selects its entity
		// inside the click handlers.
		for (int i=0; i < menuEntityList.size(); i++) {
			createMenuView(buttonWidth, i);
		}

	}
	
	/**
	 * Consumes ACTION_DOWN only for a view whose id is 0; every other event or view returns false
	 * so normal handling continues.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			switch (v.getId()) {
			case 0:
				return true;
			default:
				break;
			}
		}
		return false;
	}
	
	/**
	 * Builds the vertical popup content: one centered TextView per name, tagged entityTag plus its
	 * position so createPopupWindow can find it with findViewWithTag, with a 1 px light gray
	 * divider between neighbours, so three names give three texts and two dividers. An empty name
	 * list returns null.
	 */
	private View getBottomPopMenuView(Context context, String entityTag, int width, int itemHeight,
			List<String> nameList) {

		LinearLayout bottomPopMenuView = new LinearLayout(context);

		bottomPopMenuView.setTag(entityTag);
        
		bottomPopMenuView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
        bottomPopMenuView.setPadding(0, 0, 0, 0);
        //  VERTICAL
        bottomPopMenuView.setOrientation(LinearLayout.VERTICAL);
        Drawable drawable_bk_child_popmenu = context.getResources().getDrawable(
				R.drawable.pub_sub_chat_bottom_pop_menu_bg);
        bottomPopMenuView.setBackgroundDrawable(drawable_bk_child_popmenu);

        int size = nameList.size();
        if(size > 0) {
        	for(int i=0;i<size;i++){
        		
        		TextView textView = new TextView(context);
        		// Text width matches the width passed in, which is the anchor cell's width, so
        		// items fill the popup.
        		textView.setWidth(width);
        		textView.setMaxHeight(itemHeight);
				textView.setTextSize(15.0f);
				textView.setTextColor(Color.rgb(75, 75, 75));
				textView.setTag(entityTag + i);
				textView.setText(nameList.get(i));
        		
				textView.setGravity(Gravity.CENTER);
				//textview中文字符串大于2行时，显示方式是用...代替，而不是遮住隐藏方式
        		textView.setSingleLine(false);
        		textView.setMaxLines(2);
        		textView.setEllipsize(TextUtils.TruncateAt.END);
				textView.setBackgroundDrawable(
						context.getResources().getDrawable(R.drawable.pub_sub_chat_bottom_pop_menu_item_bg_selector));
				bottomPopMenuView.addView(textView);
				// 添加分割线
                if(i < size - 1) {
                	//分割线
                	ImageView imageView = new ImageView(context);
                	imageView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,1));
                	imageView.setBackgroundColor(Color.LTGRAY);
                	bottomPopMenuView.addView(imageView); 
                }
        	}
        } else {
        	bottomPopMenuView = null;
        }
		
		return bottomPopMenuView;
	}
	

	
	/**
	 * Flips the label's arrow down, then shows the popup with bottom-left gravity: x at the
	 * anchor's left screen edge and y raised from the bottom by the anchor's height plus
	 * Utils.dip2px of 4.0f.
	 */
	private void showPopupWindow(PopupWindow popupWindow, View anchor,
		int menueItemSize, TextView menuItemCellHasImage) {

		menuItemCellHasImage.setCompoundDrawablePadding(Utils.dip2px(W3mApp.getInstance(), 5.0f));
		menuItemCellHasImage.setCompoundDrawablesWithIntrinsicBounds(arrowDownDrawable, null, null, null);

		Rect anchorRect = new Rect();
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getWidth(), location[1] + anchor.getHeight());

		popupWindow.showAtLocation(anchor, Gravity.BOTTOM | Gravity.LEFT,
				anchorRect.left, anchor.getHeight() + Utils.dip2px(W3mApp.getInstance(), 4.0f));
	}

	/**
	 * Builds cell index as a weighted container holding the inflated cell layout, labels one of
	 * its two TextViews according to whether the entity has submenus, wires the matching click
	 * handler and appends the cell to the bar.
	 */
	private void createMenuView(int buttonWidth, final int index) {

		LinearLayout menuItemView = new LinearLayout(context);

		// Weight 1 on every cell with the same base width keeps cells equal and spreads leftover
		// space evenly; the 1 px left margin separates neighbours.
		LinearLayout.LayoutParams  lp = new LinearLayout.LayoutParams (buttonWidth, LayoutParams.WRAP_CONTENT, 1);
		lp.setMargins(1, 0, 0, 0);
		menuItemView.setLayoutParams(lp);
		menuItemView.setWeightSum(1);
		//居中
		menuItemView.setGravity(Gravity.CENTER_HORIZONTAL);
		menuItemView.setBackgroundDrawable(
						context.getResources().getDrawable(R.drawable.pub_sub_bottom_menu_bg_selector));
		
		// tag
		MenueViewTag tagParam = (MenueViewTag)menuItemView.getTag();
		if(tagParam == null){
			tagParam = new MenueViewTag();
			tagParam.setMenueViewTag("bottom_pop_menu_item_" + index);
			// set tag param into menuItemView
			menuItemView.setTag(tagParam);
		} else {
			tagParam.setMenueViewTag("bottom_pop_menu_item_" + index);
		}
		

		View convertView = mInflater.inflate(R.layout.pub_sub_menu_item_cell_layout, null);
		convertView.setContentDescription(getContext().getString(R.string.app_name));
		
		FrameLayout itemCellLayout = (FrameLayout) convertView.findViewById(R.id.bottom_menu_item_cell_root);
		TextView menuItemCellHasImage = (TextView) convertView.findViewById(R.id.bottom_menu_item_cell_textview_has_image);
		TextView menuItemCellHasNoImage = (TextView) convertView.findViewById(R.id.bottom_menu_item_cell_textview_has_no_Image);
		final List<BottomMenuBarEntity.SubMenu> popList = menuEntityList.get(index).getSubMenuList();
		final String menuName = menuEntityList.get(index).getName();
		// A non-empty submenu list selects the arrow-capable TextView and a popup handler; a null
		// or empty list selects the plain TextView and a direct command handler.
		if(popList != null && popList.size() > 0) {	  	
			menuItemCellHasImage.setText(menuName);
			menuItemCellHasImage.setVisibility(View.VISIBLE);
			menuItemCellHasNoImage.setVisibility(View.GONE);

			menuItemView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
	
					Log.d("bottom menu","popupWindow,onClick");
					
					// The popup is built on the first tap and cached in the cell's holder, so
					// later taps reuse the same window.
					MenueViewTag tagParam = (MenueViewTag)v.getTag();
					if(tagParam != null) {
						PopupWindow popupWindow = tagParam.getPopupWindow();
						
						if(popupWindow == null) {
							if(menuEntityList.get(index) != null 
									&& menuEntityList.get(index).getSubMenuList() != null 
									&& menuEntityList.get(index).getSubMenuList().size() > 0) {
								popupWindow = createPopupWindow(tagParam.getMenueViewTag(), v,menuItemCellHasImage, menuEntityList.get(index));								
								tagParam.setPopupWindow(popupWindow);
								menuItemView.setTag(tagParam);
								
							}
						}
 
						// Tapping the cell while its popup is open closes it; otherwise any
						// previously shown popup is dismissed before this one opens and becomes
						// mPopupWindow.
						if(popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
						} else if(popupWindow != null && !popupWindow.isShowing()) {
							if(mPopupWindow != null){
								mPopupWindow.dismiss();
							}
							showPopupWindow(popupWindow, v, menuEntityList.get(index).getSubMenuList().size(), menuItemCellHasImage);

							mPopupWindow = popupWindow;
							// 设置给 对象变量
							setmPopupWindow(mPopupWindow);
						}
					}
				}
				
			});
		} else {
			menuItemCellHasNoImage.setText(menuName);
			menuItemCellHasImage.setVisibility(View.GONE);
			menuItemCellHasNoImage.setVisibility(View.VISIBLE);
			
			menuItemView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Any open submenu popup closes before the command runs.
					if(mPopupWindow != null && mPopupWindow.isShowing()){
						mPopupWindow.dismiss();
					}
					
					String tag = (String) menuItemCellHasImage.getTag();

					String commond = menuEntityList.get(index).getCommond();
					// A null or blank command does nothing; a string that is not valid JSON is
					// printed and dropped without calling the listener.
					if(commond != null && commond.trim().length() > 0){
						Log.i("common", "#cmd#:" + commond);
						JSONObject jsonObj = null;
						try {
							jsonObj = new JSONObject(commond);
							bottomMenuBarListener.menuClickCommond(jsonObj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
								
	        });
		}
		
		// add cell view 
		menuItemView.addView(itemCellLayout);

		chat_bottom_menu_bar_root_view.addView(menuItemView);
		
	}
	
	/**
	 * Returns null unless the entity has at least one submenu. Otherwise it builds the content via
	 * getBottomPopMenuView at the anchor's width with a 40 dp item height, records the anchor's
	 * screen rectangle in anchorRect, and attaches a click handler to each submenu text plus a
	 * dismiss handler that restores the up arrow.
	 */
	public PopupWindow createPopupWindow(String entityTag, View anchor, TextView menuItemCellHasImage, BottomMenuBarEntity menuEntity) {
		
		PopupWindow popupWindow = null;
		if(menuEntity != null && menuEntity.getSubMenuList() != null 
				&& menuEntity.getSubMenuList().size() > 0) {
			List<String> subNameList = new ArrayList<String>();
			for(BottomMenuBarEntity.SubMenu subM:menuEntity.getSubMenuList()) {
				subNameList.add(subM.getName());
			}
			final List<String> items = subNameList;

			final BottomMenuBarEntity entity =  menuEntity;

			final TextView textView = menuItemCellHasImage;
			final View popView = getBottomPopMenuView(context, entityTag, anchor.getWidth(), 
					Utils.dip2px(W3mApp.getInstance(), 40.0f), items);
			popView.setContentDescription(getContext().getString(R.string.app_name));
	        
			Rect anchorRect = new Rect();
			int[] location = new int[2];
			anchor.getLocationOnScreen(location);
			anchorRect = new Rect(location[0], location[1], location[0]
					+ anchor.getWidth(), location[1] + anchor.getHeight());

			this.anchorRect = anchorRect;
			
			// Popup width equals the anchor cell's width; the trailing false is overridden by
			// setFocusable(true) below.
			popupWindow = new PopupWindow(popView,
					anchor.getWidth(), LayoutParams.WRAP_CONTENT, false);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setFocusable(true);
			popupWindow.update();
			popupWindow.setAnimationStyle(R.style.pop_apper_style);
			
			for(int i=0; i<items.size(); i++) {
				final int itemIndex = i;
				String viewTag = entityTag + i;
				// Finds each submenu text by the tag getBottomPopMenuView gave it, e.g.
				// "bottom_pop_menu_item_1" + 0 for the first item of the second cell.
				TextView tv = (TextView)popView.findViewWithTag(viewTag);
				tv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// mPopupWindow is this popup when one of its items is tapped, since
						// showing it set that field; dismissing also fires the listener that
						// restores the arrow.
						mPopupWindow.dismiss();
			
						String commond = entity.getSubMenuList().get(itemIndex).getCommond();
						if(commond != null && commond.trim().length() > 0){
							Log.i("common", "#cmd#:" + commond);
							JSONObject jsonObj = null;
							try {
								jsonObj = new JSONObject(commond);
								bottomMenuBarListener.menuClickCommond(jsonObj);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
								
				});
			}
			
			// Runs on every dismissal, whether from a repeated cell tap, another popup opening, a
			// command tap or an item tap, and flips the arrow back up.
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){

				@Override
				public void onDismiss() {
					textView.setCompoundDrawablePadding(Utils.dip2px(W3mApp.getInstance(), 5.0f));
					textView.setCompoundDrawablesWithIntrinsicBounds(arrowUpDrawable,null, null, null);
				}
				
			});
			
		} else {
			String tag = (String)menuItemCellHasImage.getTag();

			String commond = menuEntity.getCommond();
			if(commond != null && commond.trim().length() > 0){
			}
			
		}

		return popupWindow;
	}
	
	/**
	 * Per-cell holder stored as the cell's view tag: the name prefix for popup item tags and the
	 * cell's popup, which stays null until the first tap.
	 */
	class MenueViewTag {
		private String menueViewTag;
		
		private PopupWindow popupWindow;

		public String getMenueViewTag() {
			return menueViewTag;
		}

		public void setMenueViewTag(String menueViewTag) {
			this.menueViewTag = menueViewTag;
		}

		public PopupWindow getPopupWindow() {
			return popupWindow;
		}

		public void setPopupWindow(PopupWindow popupWindow) {
			this.popupWindow = popupWindow;
		}
	 
	}
	

}
