/*
 * Stand-in for the host app store's com.huawei.w3.appmanager.AppState: the state of a bundle on this device.
 */
package com.huawei.w3.appmanager;

public enum AppState {
    NOT_INSTALLED, INSTALLED, UPGRADE_FORCE
}
