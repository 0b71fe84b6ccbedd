/*
 * Logs, when constructed, that XMPP login has succeeded and that user data initialisation is
 * starting.
 */
package com.huawei.it.w3m.im.commom.util.initialize;

import com.huawei.w3.mobile.core.utility.LogTools;

/**
 * 负责在xmpp登陆成功后初始化用户数据
 *
 */
public class UserDataInitializer {
    /**
     * Uses the runtime class name, so a subclass logs under its own tag.
     */
    protected final String LOG_TAG = this.getClass().getSimpleName();
    private RoomListSyncManager roomListSyncManager;

    public UserDataInitializer() {
        LogTools.p(LOG_TAG, "[UserDataInitializer] xmpp登陆成功,开始初始化用户数据.");
    }

    public void inititalize() {
    }
}
