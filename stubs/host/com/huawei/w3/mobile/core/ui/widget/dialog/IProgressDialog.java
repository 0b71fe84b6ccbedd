/*
 * Stand-in for the host framework: a progress dialog made by MPDialogFactory.createProgressDialog.
 */
package com.huawei.w3.mobile.core.ui.widget.dialog;

import android.content.DialogInterface;

public interface IProgressDialog {

    void setCancelable(boolean cancelable);

    void setCanceledOnTouchOutside(boolean cancel);

    void setOnCancelListener(DialogInterface.OnCancelListener listener);

    void show();

    void dismiss();
}
