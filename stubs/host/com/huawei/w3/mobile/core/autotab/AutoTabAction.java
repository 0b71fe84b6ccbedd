/*
 * Stand-in for the host framework: a tab fragment that wants to know when its tab is tapped
 * while already shown.
 */
package com.huawei.w3.mobile.core.autotab;

public interface AutoTabAction {

    void onAutoTabClick();
}
