/*
 * Stand-in for the host framework: a progress dialog bound to a task.
 */
package com.huawei.w3.mobile.core.widget.dialog.progress;

public interface IProgressDialog {

    void dismiss();
}
