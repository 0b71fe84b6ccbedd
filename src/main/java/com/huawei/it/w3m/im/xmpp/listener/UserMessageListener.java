package com.huawei.it.w3m.im.xmpp.listener;

import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.XmppMessage;

/**
 * Told each incoming one-to-one message (and common events, type EVENT_COMMON); called on the XMPP dispatch thread.
 */
public interface UserMessageListener {
    void onMessage(XmppMessage message);
}
