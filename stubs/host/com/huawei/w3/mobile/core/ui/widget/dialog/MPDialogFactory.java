/*
 * Stand-in for the host framework: makes progress dialogs (android ProgressDialog); style 11 is a
 * horizontal bar, any other (12) a spinner.
 */
package com.huawei.w3.mobile.core.ui.widget.dialog;

import android.app.ProgressDialog;
import android.content.Context;

public class MPDialogFactory {

    private static final MPDialogFactory INSTANCE = new MPDialogFactory();

    public static MPDialogFactory getInstance() {
        return INSTANCE;
    }

    public IProgressDialog createProgressDialog(Context context, int style) {
        MPProgressDialog dialog = new MPProgressDialog(context);
        dialog.setProgressStyle(style == 11 ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(style != 11);
        return dialog;
    }

    private static class MPProgressDialog extends ProgressDialog implements IProgressDialog {

        MPProgressDialog(Context context) {
            super(context);
        }
    }
}
