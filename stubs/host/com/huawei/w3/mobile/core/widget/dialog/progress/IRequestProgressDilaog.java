/*
 * Stand-in for the host framework: the progress shown while a request runs.
 */
package com.huawei.w3.mobile.core.widget.dialog.progress;

public interface IRequestProgressDilaog {
}
