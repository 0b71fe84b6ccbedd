/*
 * Stand-in for the host framework: a fragment the host shows as a tab of its main screen. The
 * host gives it its tab index and reads back the tab's badge and icons.
 */
package com.huawei.w3.mobile.core.autotab;

public interface AutoTabFragment {

    void initAutoTab(int index);

    AutoTabInfo getTabObject();
}
