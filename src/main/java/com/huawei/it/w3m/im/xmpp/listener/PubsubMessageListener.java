package com.huawei.it.w3m.im.xmpp.listener;

import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.PubsubMessage;

/**
 * Told each incoming service-number message (pushed items and the service bot's messages); called on the XMPP
 * dispatch thread.
 */
public interface PubsubMessageListener {
    void onMessage(PubsubMessage message);
}
