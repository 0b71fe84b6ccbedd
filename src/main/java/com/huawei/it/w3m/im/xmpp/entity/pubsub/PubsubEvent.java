package com.huawei.it.w3m.im.xmpp.entity.pubsub;

/**
 * An event of service number nodeId. Equal node and type make equal events, so a queue of them collapses repeats.
 */
public class PubsubEvent {

    private final String nodeId;

    private final PubsubEventType eventType;

    public PubsubEvent(String nodeId, PubsubEventType eventType) {
        this.nodeId = nodeId;
        this.eventType = eventType;
    }

    public String getNodeId() {
        return nodeId;
    }

    public PubsubEventType getEventType() {
        return eventType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PubsubEvent)) {
            return false;
        }
        PubsubEvent other = (PubsubEvent) o;
        return eventType == other.eventType && (nodeId == null ? other.nodeId == null : nodeId.equals(other.nodeId));
    }

    @Override
    public int hashCode() {
        return (nodeId == null ? 0 : nodeId.hashCode()) * 31 + (eventType == null ? 0 : eventType.hashCode());
    }
}
