package com.huawei.it.w3m.im.xmpp.common;

import com.huawei.w3.mobile.core.system.HostSettings;

/**
 * Where and as whom the XMPP layer connects. Host, port, domain, account and password are read from the settings
 * each time, so a run (or a test) that changes them is followed; the client resource is fixed.
 */
public class XmppConfig {

    public static final XmppConfig DEFAULT = new XmppConfig("android");

    private final String resourceName;

    private XmppConfig(String resourceName) {
        this.resourceName = resourceName;
    }

    /** This client's resource; messages carry it as their source. */
    public String getResourceName() {
        return resourceName;
    }

    public String getHost() {
        return HostSettings.get("xmpp.host");
    }

    public int getPort() {
        return HostSettings.getInt("xmpp.port");
    }

    public String getDomain() {
        return HostSettings.get("xmpp.domain");
    }

    public String getAccount() {
        return HostSettings.get("user.account");
    }

    public String getPassword() {
        return HostSettings.get("user.password");
    }

    /** The MUC service, conference.&lt;domain&gt;. */
    public String getMucService() {
        return "conference." + getDomain();
    }

    /** The service bot that answers service-number commands and carries CC messages (bare JID). */
    public String getServiceBot() {
        return HostSettings.get("platform.account") + "@" + getDomain();
    }
}
