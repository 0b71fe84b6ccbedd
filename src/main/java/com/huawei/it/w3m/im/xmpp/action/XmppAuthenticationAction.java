package com.huawei.it.w3m.im.xmpp.action;

import com.huawei.it.w3m.im.xmpp.core.XmppSession;
import com.huawei.it.w3m.im.xmpp.entity.XmppStatus;

/**
 * Starts and ends the XMPP session (account and password from the settings) and tells its state.
 */
public class XmppAuthenticationAction {

    private static final XmppAuthenticationAction INSTANCE = new XmppAuthenticationAction();

    private XmppAuthenticationAction() {
    }

    public static XmppAuthenticationAction getInstance() {
        return INSTANCE;
    }

    /** Connects and logs in in the background; the status listeners hear CONNECTING, then success or failure. */
    public void login() {
        XmppSession.getInstance().login();
    }

    public void logout() {
        XmppSession.getInstance().logout();
    }

    public boolean isAuthenticated() {
        return XmppSession.getInstance().isAuthenticated();
    }

    /** The last status told to the listeners; null before the first login. */
    public XmppStatus getXmppStatus() {
        return XmppSession.getInstance().getStatus();
    }
}
