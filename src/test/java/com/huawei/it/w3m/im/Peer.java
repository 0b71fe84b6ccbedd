package com.huawei.it.w3m.im;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import com.huawei.w3.mobile.core.system.HostSettings;

/** Another person of the data file on prosody (a plain Smack client, resource "peer") while the app is logged in. */
public final class Peer implements AutoCloseable {

    private final XMPPTCPConnection connection;

    /** The messages received since login. */
    public final List<Message> received = new CopyOnWriteArrayList<Message>();

    public Peer(String account) throws Exception {
        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(HostSettings.get("xmpp.domain")).setHost(HostSettings.get("xmpp.host"))
                .setPort(HostSettings.getInt("xmpp.port")).setUsernameAndPassword(account, "w3m123")
                .setResource("peer").setSecurityMode(SecurityMode.disabled).build());
        connection.addAsyncStanzaListener(s -> received.add((Message) s), s -> s instanceof Message);
        connection.connect().login();
    }

    /** The first received message whose body contains text, or null. */
    public Message find(String text) {
        for (Message m : received) {
            if (m.getBody() != null && m.getBody().contains(text)) {
                return m;
            }
        }
        return null;
    }

    /** The im@type of a received message. */
    public static String type(Message m) {
        StandardExtensionElement im = (StandardExtensionElement) m.getExtensionElement("im", "urn:x-im:0");
        return im == null ? null : im.getAttributeValue("type");
    }

    @Override
    public void close() {
        connection.disconnect();
    }
}
