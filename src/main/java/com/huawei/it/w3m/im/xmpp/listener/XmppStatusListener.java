package com.huawei.it.w3m.im.xmpp.listener;

import com.huawei.it.w3m.im.xmpp.entity.XmppStatus;

/**
 * Told every change of the session state; called on an XMPP thread.
 */
public interface XmppStatusListener {
    void onStatus(XmppStatus status);
}
