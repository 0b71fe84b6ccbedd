/*
 * Stand-in for the host app store's com.huawei.w3.appmanager.OpenResult: how AppManager2.openResource went.
 * errorCode -2: the bundle is not installed; -1: the bundle has no such resource; 0: opened, returnEntity is what
 * was opened (the Intent started).
 */
package com.huawei.w3.appmanager;

public class OpenResult {

    public boolean isOpenSuccess;

    public int errorCode;

    public Object returnEntity;
}
