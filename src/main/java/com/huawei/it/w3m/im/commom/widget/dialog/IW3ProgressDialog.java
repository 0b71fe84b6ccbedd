package com.huawei.it.w3m.im.commom.widget.dialog;

/**
 * 如果希望支持其他风格的 ProgressDialog 风格的话，可以实现该接口。
 * 
 */
public interface IW3ProgressDialog extends IW3Dialog {

	/**
	 * 进度条不显示。
	 */
	public static final int PROGRESS_STYLE_NONE = -10;

	/**
	 * 水平进度条。
	 */
	public static final int PROGRESS_STYLE_HORIZONTAL = 11;

	/**
	 * 转圈进度条。
	 */
	public static final int PROGRESS_STYLE_SPINNER = 12;

	/**
	 * 设置已完成进度。
	 * 
	 * @param value
	 *            进度值，必须在 0 与 {@link #setMax(int)} 指定的最大值之间。
	 */
	public void setProgress(int value);

	/**
	 * 获取已完成进度。
	 * 
	 * @return 进度值。
	 */
	public int getProgress();

	/**
	 * 设置进度值对应的文本。
	 * 
	 * @param progressText
	 *            进度值对应的文本。
	 */
	public void setProgressText(String progressText);

	/**
	 * 获取进度值对应的文本。
	 * 
	 * @return 进度值对应的文本。
	 */
	public String getProgressText();

	/**
	 * 设置进度条最大值。
	 * 
	 * @param max
	 *            进度条的最大值。
	 */
	public void setMax(int max);

	/**
	 * 设置进度条模式。
	 * 
	 * @param progressStyle
	 *            风格可指定为：
	 *            <ul>
	 *            <li>{@link #PROGRESS_STYLE_NONE}
	 *            <li>{@link #PROGRESS_STYLE_HORIZONTAL}
	 *            <li>{@link #PROGRESS_STYLE_SPINNER}
	 *            </ul>
	 *            。
	 */
	public void setProgressStyle(int progressStyle);

}
