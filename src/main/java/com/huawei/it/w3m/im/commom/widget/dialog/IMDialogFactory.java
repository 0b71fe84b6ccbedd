/*
 * Hands out dialog objects through one lazily created, process-wide factory instance. createDialog
 * returns a plain W3Dialog, and the two createProgressDialog overloads map a progress style
 * constant to a W3ProgressDialog built with that style. The three-argument form also filters by
 * dialog style and can return null. The two-argument form always returns a dialog and falls back
 * to the spinner style.
 */
package com.huawei.it.w3m.im.commom.widget.dialog;

import android.content.Context;

/**
 * 用于提供封装好对话框。
 */
public class IMDialogFactory {
    protected static final String LOG_TAG = com.huawei.it.w3m.im.commom.widget.dialog.IMDialogFactory.class.getSimpleName();
    
    /**
     * Created on the first getInstance call and then kept. The factory has no other fields, so the
     * shared instance carries no state between calls.
     */
    private static com.huawei.it.w3m.im.commom.widget.dialog.IMDialogFactory instance = null;

    /**
     * 获取 {@code IMDialogFactory} 实例。
     * 
     * @return {@code IMDialogFactory} 实例。
     */
    public static synchronized com.huawei.it.w3m.im.commom.widget.dialog.IMDialogFactory getInstance() {
        // getInstance is synchronized, so concurrent first calls cannot create two instances.
        if (instance == null) {
            instance = new com.huawei.it.w3m.im.commom.widget.dialog.IMDialogFactory();
        }
        return instance;
    }

    /**
     * 创建一个 W3Dialog 对象。
     * 
     * @param context
     *            当前上下文。
     */
    public IW3Dialog createDialog(Context context) {
        // Each call builds a new dialog; nothing is cached or reused.
        return new W3Dialog(context);
    }

    /**
     * 创建一个指定进度条模式的 W3ProgressDialog 对象。仅支持 {@link IW3Dialog#DIALOG_STYLE_MPDIALOG} 风格，其他风格返回 null。
     * 
     * @param context
     *            当前上下文。
     * @param dialogStyle
     *            对话框风格，如 IW3Dialog.DIALOG_STYLE_MPDIALOG, IW3Dialog.DIALOG_STYLE_ALERTDIALOG。
     * @param progressStyle
     *            可指定进度条风格如下：
     *            <ul>
     *            <li>{@link IW3ProgressDialog#PROGRESS_STYLE_HORIZONTAL}
     *            <li>{@link IW3ProgressDialog#PROGRESS_STYLE_SPINNER}
     *            </ul>
     */
    public IW3ProgressDialog createProgressDialog(Context context, int dialogStyle, int progressStyle) {
        // Stays null unless the dialog style is MPDIALOG and the progress style is HORIZONTAL or
        // SPINNER. For example, (DIALOG_STYLE_ALERTDIALOG, PROGRESS_STYLE_SPINNER) and
        // (DIALOG_STYLE_MPDIALOG, PROGRESS_STYLE_NONE) both return null, so callers must check the
        // result.
        W3ProgressDialog meProgressDialog = null;
        switch (dialogStyle) {
            case IW3Dialog.DIALOG_STYLE_MPDIALOG:
                switch (progressStyle) {
                    case IW3ProgressDialog.PROGRESS_STYLE_HORIZONTAL:
                        meProgressDialog = new W3ProgressDialog(context, IW3ProgressDialog.PROGRESS_STYLE_HORIZONTAL);
                        break;
    
                    case IW3ProgressDialog.PROGRESS_STYLE_SPINNER:
                        meProgressDialog = new W3ProgressDialog(context, IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
                        break;
                }
                break;

            // The alert style creates nothing and leaves the result null.
            case IW3Dialog.DIALOG_STYLE_ALERTDIALOG:

                break;
        }
        return meProgressDialog;
    }

    /**
     * 创建一个指定进度条模式的 W3ProgressDialog 对象。未知风格时使用转圈进度条。
     * 
     * @param context
     *            当前上下文。
     * @param progressStyle
     *            可指定进度条风格如下：
     *            <ul>
     *            <li>{@link IW3ProgressDialog#PROGRESS_STYLE_HORIZONTAL}
     *            <li>{@link IW3ProgressDialog#PROGRESS_STYLE_SPINNER}
     *            </ul>
     */
    public IW3ProgressDialog createProgressDialog(Context context, int progressStyle) {
        W3ProgressDialog meProgressDialog;
        switch (progressStyle) {
            case IW3ProgressDialog.PROGRESS_STYLE_HORIZONTAL:
                meProgressDialog = new W3ProgressDialog(context, IW3ProgressDialog.PROGRESS_STYLE_HORIZONTAL);
                break;

            case IW3ProgressDialog.PROGRESS_STYLE_SPINNER:
                meProgressDialog = new W3ProgressDialog(context, IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
                break;

            // Any other value, including PROGRESS_STYLE_NONE (-10), gets a spinner dialog, so this
            // overload never returns null.
            default:
                meProgressDialog = new W3ProgressDialog(context, IW3ProgressDialog.PROGRESS_STYLE_SPINNER);
                break;
        }

        return meProgressDialog;
    }
}
