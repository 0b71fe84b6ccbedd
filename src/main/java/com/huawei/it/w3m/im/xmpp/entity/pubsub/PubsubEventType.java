package com.huawei.it.w3m.im.xmpp.entity.pubsub;

/**
 * What happened to a service number: its profile changed, or the user was subscribed, unsubscribed or blacklisted.
 */
public enum PubsubEventType {
    UPDATE,
    SUBSCRIBED,
    UNSUBSCRIBED,
    BLACKLISTED
}
