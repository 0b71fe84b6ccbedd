/*
 * Stand-in for the host framework: an alert with a title, a text and up to three buttons
 * (left, middle, right), made by MPDialogFactory.createMJetDialog.
 */
package com.huawei.w3.mobile.core.widget.dialog;

import android.content.DialogInterface;

public interface IDialog {

    void setTitleText(String title);

    void setBodyText(String body);

    /** View.VISIBLE shows the button row, GONE or INVISIBLE leaves it out. */
    void setBottomVisibility(int visibility);

    void setCancelable(boolean cancelable);

    void setCanceledOnTouchOutside(boolean cancel);

    void setLeftButton(String text, DialogInterface.OnClickListener listener);

    void setMiddleButton(String text, DialogInterface.OnClickListener listener);

    void setRightButton(String text, DialogInterface.OnClickListener listener);

    void show();
}
