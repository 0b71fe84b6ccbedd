/*
 * Builds a three-part dialog (title, body and bottom button bar) from one layout and exposes
 * setters that fill or replace each part. Every constructor calls setupDialog, which inflates the
 * layout and caches the child views in fields, and every other method works through those fields.
 * The button setters wrap the caller's DialogInterface listener in a view click listener that
 * reports BUTTON_LEFT, BUTTON_MIDDLE or BUTTON_RIGHT. setBottomVisibility records the bar's
 * visibility so that setMiddleButton can refuse to act while the bar is not visible.
 */
package com.huawei.it.w3m.im.commom.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;

/**
 * 一般对话框支持如下：可设置标题、内容、底部对话框布局，可以自定义标题、内容、底部等，默认左右两按钮，可设置常规按钮事件接口，显示布局有三部分组成，标题布局、内容布局、按钮布局。
 * 
 */
public class W3Dialog extends Dialog implements IW3Dialog {

	/**
	 * Taken from the runtime class, so subclasses get their own simple name.
	 */
	protected final String LOG_TAG = getClass().getSimpleName();

	/**
	 * 使用默认样式构造。
	 * 
	 * @param context
	 *            当前执行环境的上下文。
	 */
	public W3Dialog(Context context) {
		super(context, R.style.w3_widget_dialog_baseDialog);
		setupDialog();
	}

	/**
	 * 基于指定的 style 构造一个 Dialog。
	 */
	public W3Dialog(Context context, int theme) {
		super(context, theme);
		setupDialog();
	}

	/**
	 * 使用参数中的主题构造。
	 * 
	 * @param context
	 *            当前执行环境的上下文。
	 * @param dialogParams
	 *            提供对话框主题。
	 */
	public W3Dialog(Context context, W3DialogParams dialogParams) {
		// Only the theme is read from dialogParams.
		super(context, dialogParams.getDialogTheme());
		setupDialog();
	}

	/**
	 * 构造可指定是否可取消的对话框。
	 * 
	 * @param context
	 *            当前执行环境的上下文。
	 * @param cancelable
	 *            是否可取消。
	 * @param cancelListener
	 *            取消回调。
	 */
	public W3Dialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		setupDialog();

	}

	/**
	 * 构造可指定是否可取消的对话框，dialogParams 未被使用。
	 * 
	 * @param context
	 *            当前执行环境的上下文。
	 * @param cancelable
	 *            是否可取消。
	 * @param cancelListener
	 *            取消回调。
	 * @param dialogParams
	 *            对话框参数。
	 */
	public W3Dialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener,
			W3DialogParams dialogParams) {
		// dialogParams is not read; only cancelable and cancelListener reach the superclass.
		super(context, cancelable, cancelListener);
		setupDialog();
	}

	/**
	 * 设置 dialog 布局。
	 */
	private void setupDialog() {
		// The layout must be set before the lookups below, because findViewById searches the
		// dialog's current content. The negative and positive button views are kept as the left
		// and right buttons.
		setContentView(R.layout.w3_widget_dialog_new);
		titleLayout = (LinearLayout) findViewById(R.id.dialog_title_layout);
		bodyLayout = (LinearLayout) findViewById(R.id.dialog_content_layout);
		bottomLayout = (LinearLayout) findViewById(R.id.dialog_bottom_layout);
		leftButton = (TextView) findViewById(R.id.dialog_negative_button);
		rightButton = (TextView) findViewById(R.id.dialog_positive_button);
		dialogTitle = (TextView) findViewById(R.id.dialog_title);
		dialogContent = (TextView) findViewById(R.id.dialog_content);
	}

	@Override
	public void setLeftButton(CharSequence text, DialogInterface.OnClickListener listener) {
		// Null or empty text leaves the button, its text and its earlier click listener unchanged.
		if (!TextUtils.isEmpty(text)) {
			if (leftButton.getVisibility() == View.GONE || leftButton.getVisibility() == View.INVISIBLE) {
				leftButton.setVisibility(View.VISIBLE);
			}
			leftButton.setText(text);
			// The click handler only forwards BUTTON_LEFT to the listener and does not dismiss the
			// dialog. With a null listener the click does nothing.
			leftButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(W3Dialog.this, BUTTON_LEFT);
					}
				}
			});
		}
	}

	@Override
	public void setMiddleButton(CharSequence text, final DialogInterface.OnClickListener listener) {
		if (!TextUtils.isEmpty(text)) {
		    // Only applies while the bottom layout is visible; the left button becomes the single middle button.
		    if(bottomLayoutShow != LinearLayout.VISIBLE) {
		        return;
		    }
			// Reuses the left button's view and hides the right one, leaving a single button. Its
			// clicks now report BUTTON_MIDDLE, replacing any listener set by setLeftButton.
			leftButton.setText(text);
			rightButton.setVisibility(View.GONE);
			leftButton.setOnClickListener(new android.view.View.OnClickListener() {
          @Override
          public void onClick(View v) {
              if (listener != null) {
                  listener.onClick(W3Dialog.this, BUTTON_MIDDLE);
              }
          }
      });
		}
	}
 
	@Override
	public void setRightButton(CharSequence text, DialogInterface.OnClickListener listener) {
		if (!TextUtils.isEmpty(text)) {
			if (rightButton.getVisibility() == View.GONE || rightButton.getVisibility() == View.INVISIBLE) {
				rightButton.setVisibility(View.VISIBLE);
			}
			rightButton.setText(text);
			rightButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(W3Dialog.this, BUTTON_RIGHT);
					}
				}
			});
		}
	}

	/**
	 * 设置左按钮文本的颜色，仅当值不为 0 时生效。
	 * 
	 * @param color
	 *            文本颜色值。
	 */
	public void setLeftButtonColor(int color) {
		// A value of 0 is skipped, so the color 0x00000000 cannot be applied through this method.
		if (color != 0) {
			leftButton.setTextColor(color);
		}

	}

	/**
	 * 设置右按钮文本的颜色，仅当值不为 0 时生效。
	 * 
	 * @param color
	 *            文本颜色值。
	 */
	public void setRightButtonColor(int color) {
		if (color != 0) {
			rightButton.setTextColor(color);
		}
	}

	@Override
	public void setTitleContentView(View contentView, ViewGroup.LayoutParams layoutParams) {
		if (contentView != null) {
			// A null view is ignored. Otherwise earlier children are removed first, so repeated
			// calls replace the content rather than stack it.
			titleLayout.removeAllViews();
			if (layoutParams == null) {
				titleLayout.addView(contentView);
			} else {
				titleLayout.addView(contentView, layoutParams);
			}
		}
	}

	@Override
	public void setTitleVisibility(int visibility) {
		titleLayout.setVisibility(visibility);
	}

	@Override
	public void setTitleText(CharSequence title) {
		// Null or empty text is ignored, so this method cannot clear a title.
		if (!TextUtils.isEmpty(title)) {
			dialogTitle.setText(title);
		}

	}

	@Override
	public void setBodyContentView(View contentView, ViewGroup.LayoutParams layoutParams) {
		if (contentView != null) {
			bodyLayout.removeAllViews();
			if (layoutParams == null) {
				bodyLayout.addView(contentView);
			} else {
				bodyLayout.addView(contentView, layoutParams);
			}
		}
	}

	@Override
	public void setBodyVisibility(int visibility) {
		bodyLayout.setVisibility(visibility);
	}

	@Override
	public void setBodyText(CharSequence text) {
		if (!TextUtils.isEmpty(text)) {
			dialogContent.setText(text);
		}
	}

	@Override
	public void setBottomContentView(View contentView, ViewGroup.LayoutParams layoutParams) {
		if (contentView != null) {
			bottomLayout.removeAllViews();
			if (layoutParams == null) {
				bottomLayout.addView(contentView);
			} else {
				bottomLayout.addView(contentView, layoutParams);
			}
		}
	}

	/**
	 * Starts as VISIBLE so that setMiddleButton works before any setBottomVisibility call.
	 */
	private int bottomLayoutShow = LinearLayout.VISIBLE;
	@Override
    public void setBottomVisibility(int visibility) {
	    // Recorded before the visibility is applied so setMiddleButton can test it. For example,
	    // after setBottomVisibility(View.GONE) a setMiddleButton call returns without changing
	    // anything.
	    bottomLayoutShow = visibility;
        bottomLayout.setVisibility(visibility);
    }
	
	@Override
	public Window getWindow() {
		// Delegates directly to Dialog.getWindow.
		return super.getWindow();
	}

	/**
	 * Filled by setupDialog and used by the setters without null checks.
	 */
	private LinearLayout titleLayout;
	private LinearLayout bodyLayout;
	private LinearLayout bottomLayout;
	private TextView leftButton;
	private TextView rightButton;
	private TextView dialogTitle;
	private TextView dialogContent;
}
