package com.huawei.it.w3m.im.commom.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;

/**
 * 横向进度条对话框，实现 {@link IW3ProgressDialog}。
 */
public class W3HorizontalProgressDialog extends W3Dialog implements IW3ProgressDialog {

	/**
	 * constructor.
	 * 
	 * @param context
	 *            The current context.
	 */
	public W3HorizontalProgressDialog(Context context) {
		super(context);
		// super has already built the base layout. This class's own setupDialog must come after
		// it, because it fills the body layout found there.
		setupDialog();
	}

	/**
	 * constructor.
	 * 
	 * @param context
	 *            the current context.
	 * @param theme
	 *            the theme of the dialog.
	 */
	public W3HorizontalProgressDialog(Context context, int theme) {
		super(context, theme);
		setupDialog();
	}

	/**
	 * constructor.
	 * 
	 * @param context
	 *            the current context.
	 * @param cancelable
	 *            whether the dialog could be cancelled.
	 * @param cancelListener
	 *            the listener interface of dialog cancellation
	 */
	public W3HorizontalProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		setupDialog();
	}

	private void setupDialog() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.w3_widget_dialog_horizontal_progress_layout, null);
		LinearLayout.LayoutParams fillWrap = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Replaces every child of the body layout. A later setBodyContentView removes the bar and
		// text, yet the fields below still point to the detached views.
		super.setBodyContentView(contentView, fillWrap);
    
		this.progressBar = (ProgressBar) contentView.findViewById(R.id.dialog_progress_bar);
		this.progressText = (TextView) contentView.findViewById(R.id.dialog_progress_text);
	}

	/**
	 * 设置进度，同时将进度文字设为百分比并把最大值设为 100。
	 * 
	 * @param value
	 *            进度条的值
	 */
	@Override
	public void setProgress(int value) {
		// The value is read as a percent. For example, 45 shows "45%". The max is forced back to
		// 100 on every call, overriding any earlier setMax. The progress is set first, so it is
		// clamped to the max in effect at that moment.
		if (this.progressBar != null) {
			this.progressBar.setProgress(value);
			setProgressText(value + "%");
			setMax(100);
		}
	}

	/**
	 * 获取已完成进度。
	 * 
	 * @return 进度值。
	 */
	@Override
	public int getProgress() {
		if (this.progressBar != null) {
			return this.progressBar.getProgress();
		}
		// Returns 0 when the layout had no progress bar.
		return 0;
	}

	/**
	 * 设置最大进度。
	 * 
	 * @param max
	 *            进度条的最大值
	 */
	@Override
	public void setMax(int max) {
		if (this.progressBar != null) {
			this.progressBar.setMax(max);
		}

	}

	/**
	 * 设置进度文字。
	 * 
	 * @param value
	 *            设置进度文字
	 */
	@Override
	public void setProgressText(String value) {
		if (this.progressText != null) {
			this.progressText.setText(value);
		}
	}

	/**
	 * 返回进度文字。
	 */
	@Override
	public String getProgressText() {
		if (this.progressText != null) {
			return this.progressText.getText().toString();
		}
		// Returns an empty string when the layout had no progress text view.
		return "";
	}

	/**
	 * 设置进度条模式，此实现不做任何处理。
	 */
	@Override
	public void setProgressStyle(int value) {

	}

	private TextView progressText;
	private ProgressBar progressBar;
}
