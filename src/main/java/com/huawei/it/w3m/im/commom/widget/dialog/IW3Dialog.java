package com.huawei.it.w3m.im.commom.widget.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * 如果希望支持其他风格的 Dialog 风格的话，可以实现该接口。
 * 
 */
public interface IW3Dialog extends DialogInterface {

	/**
	 * 对话框风格基于 MPDialog。
	 */
	public static final int DIALOG_STYLE_MPDIALOG = 1;

	/**
	 * 对话框风格基于 AlertDialog。
	 */
	public static final int DIALOG_STYLE_ALERTDIALOG = 2;

	/**
	 * 设置对话框是否可取消（即是否能按 back 关闭对话框）。
	 * 
	 * @param cancelable
	 *            如果该对话框可取消则设置为 true；否则设置为 false。
	 */
	public void setCancelable(boolean cancelable);

	/**
	 * 设置对话框在触碰到窗体之外时是否取消对话框。
	 * 
	 * @param canceledOnTouchOutside
	 *            如果对话框在触碰到窗体之外时应该被取消则设置为 true。
	 */
	public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside);

	/**
	 * 当对话框被取消时会调用。
	 * 
	 * @param onCancelListener
	 *            接收对话框取消的回调接口。
	 */
	public void setOnCancelListener(OnCancelListener onCancelListener);

	/**
	 * 当对话框被消失的时候会调用，不管是通过用户明确地取消或调用 {@link #dismiss()}
	 * 。
	 * 
	 * @param onDismissListener
	 *            接收对话框消失的回调接口。
	 */
	public void setOnDismissListener(OnDismissListener onDismissListener);

	/**
	 * 该监听器被调用后，如果监听器返回 true，则对话框会吃掉按键事件，即事件传播终止。
	 * 
	 * @param onKeyListener
	 *            接收对话框按键事件的回调接口。
	 */
	public void setOnKeyListener(OnKeyListener onKeyListener);

	/**
	 * 当将显示一个对话框的时候会调用回调接口。
	 * 
	 * @param onShowListener
	 *            接收对话框将显示的回调接口。
	 */
	public void setOnShowListener(OnShowListener onShowListener);

	/**
	 * 获取当前对话框使用的 {@link android.view.Window}。
	 * 
	 * @return 返回该对话框使用的 Window。
	 */
	public Window getWindow();

	/**
	 * 当调用这个方法对话框被显示出来。<br>
	 * 注意：只能被主线程调用。
	 */
	public void show();

	/**
	 * 设置内容布局的视图。
	 * 
	 * @param contentView
	 *            内容视图。
	 * @param layoutParams
	 *            布局参数，可为 null。
	 */
	public void setBodyContentView(View contentView, ViewGroup.LayoutParams layoutParams);

	/**
	 * 更新body文本资源。
	 * 
	 * @param text
	 *            待显示的正文内容。
	 */
	public void setBodyText(CharSequence text);

	/**
	 * body布局是否显示。{@link android.view.View#GONE},
	 * {@link android.view.View#VISIBLE}, {@link android.view.View#INVISIBLE}
	 * 
	 * @param visibility
	 *            body布局是否显示。
	 */
	public void setBodyVisibility(int visibility);

	/**
	 * 标题栏是否显示。{@link android.view.View#GONE},
	 * {@link android.view.View#VISIBLE}, {@link android.view.View#INVISIBLE}
	 * 
	 * @param visibility
	 *            标题栏是否显示。
	 */
	public void setTitleVisibility(int visibility);

	/**
	 * 设置底部布局为一个视图对象作为内容视图。
	 * 
	 * @param contentView
	 *            用于显示的内容视图。
	 * @param layoutParams
	 *            描述了该布局将采用的父视图的空间属性。
	 */
	public void setBottomContentView(View contentView, ViewGroup.LayoutParams layoutParams);

	/**
	 * Takes View.GONE, VISIBLE or INVISIBLE. In W3Dialog, setMiddleButton is ignored unless the
	 * last value passed here was VISIBLE.
	 */
	public void setBottomVisibility(int visibility);

	/**
	 * 设置标题文本。
	 * 
	 * @param title
	 *            标题文本。
	 */
	public void setTitleText(CharSequence title);

	/**
	 * 设置标题布局的视图。
	 * 
	 * @param contentView
	 *            内容视图。
	 * @param layoutParams
	 *            布局参数，可为 null。
	 */
	public void setTitleContentView(View contentView, ViewGroup.LayoutParams layoutParams);

	/**
	 * The listener receives BUTTON_LEFT (1) as its which argument, not
	 * DialogInterface.BUTTON_NEGATIVE. A listener shared with platform dialogs must therefore
	 * switch on these constants. In W3Dialog, empty text leaves the button untouched.
	 */
	public void setLeftButton(CharSequence text, DialogInterface.OnClickListener listener);
	/**
	 * Reports BUTTON_MIDDLE (2). W3Dialog has no separate middle view: it reuses the left button
	 * and hides the right one.
	 */
	public void setMiddleButton(CharSequence text, DialogInterface.OnClickListener listener);
	/**
	 * Reports BUTTON_RIGHT (3) to the listener. In W3Dialog, empty text leaves the button
	 * untouched.
	 */
	public void setRightButton(CharSequence text, DialogInterface.OnClickListener listener);

	/**
	 * 判断此 DialogInterface 是否正在显示。
	 * 
	 * @return 用于显示返回<code>true</code>；否则返回 <code>false</code>。
	 */
	public boolean isShowing();

	/**
	 * 左边按钮。
	 */
	public static final int BUTTON_LEFT = 1;

	/**
	 * 中间按钮。
	 */
	public static final int BUTTON_MIDDLE = 2;

	/**
	 * 右边按钮。
	 */
	public static final int BUTTON_RIGHT = 3;

}
