package com.huawei.it.w3m.im.xmpp.entity.packet.messsage;

/**
 * A service-number message: a pushed item of node nodeId, a message from the service bot for that node, or
 * a user's message to it during a call-centre (CC) session.
 */
public class PubsubMessage extends XmppMessage {

    private String nodeId;

    private String appInfo;

    private boolean callCenterMode;

    private boolean isManual;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * The packet id under which the message is stored.
     */
    public String getChatId() {
        return getId();
    }

    public String getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(String appInfo) {
        this.appInfo = appInfo;
    }

    public boolean isCallCenterMode() {
        return callCenterMode;
    }

    public void setCallCenterMode(boolean callCenterMode) {
        this.callCenterMode = callCenterMode;
    }

    public boolean getIsManual() {
        return isManual;
    }

    public void setIsManual(boolean isManual) {
        this.isManual = isManual;
    }
}
