/*
 * Stand-in for the host framework: the default request progress; the module never shows it.
 */
package com.huawei.w3.mobile.core.widget.dialog.progress;

public class MPRequestProgressDialog implements IRequestProgressDilaog {
}
