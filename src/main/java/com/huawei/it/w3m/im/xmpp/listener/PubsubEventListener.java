package com.huawei.it.w3m.im.xmpp.listener;

import com.huawei.it.w3m.im.xmpp.entity.pubsub.PubsubEvent;

/**
 * Told the events of service numbers; called on the XMPP dispatch thread.
 */
public interface PubsubEventListener {
    void onEvent(PubsubEvent event);
}
