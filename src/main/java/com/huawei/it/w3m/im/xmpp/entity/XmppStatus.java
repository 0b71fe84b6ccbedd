package com.huawei.it.w3m.im.xmpp.entity;

/**
 * State of the XMPP session as the listeners see it. LOADING and the two network states are set by the UI side.
 */
public enum XmppStatus {
    CONNECTING,
    CONNECTION_SUCCESS,
    CONNECTION_FAILURE,
    CONNECTION_CONFLICT,
    NETWORK_AVAILABLE,
    NETWORK_UNAVAILABLE,
    LOADING
}
