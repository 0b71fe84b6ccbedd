/*
 * Stand-in for the host framework: a fragment the host shows as a tab of its main screen. The
 * host gives it its tab index.
 */
package com.huawei.w3.mobile.core.autotab;

public interface AutoTabFragment {

    void initAutoTab(int index);
}
