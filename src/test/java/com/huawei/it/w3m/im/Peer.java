package com.huawei.it.w3m.im;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;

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

    /** Asks account to be friends anew, whatever the two were before (the request waits on the server until answered). */
    public void befriend(String account) throws Exception {
        Roster roster = Roster.getInstanceFor(connection);
        roster.reloadAndWait();
        BareJid jid = JidCreate.bareFrom(account + "@" + HostSettings.get("xmpp.domain"));
        if (roster.getEntry(jid) != null) {
            roster.removeEntry(roster.getEntry(jid));
        }
        roster.createItemAndRequestSubscription(jid, null, null);
    }

    /** Sends a one-to-one message as the app does (body, and the envelope naming its type). */
    public void send(String account, String type, String body) throws Exception {
        connection.sendStanza(StanzaBuilder.buildMessage().ofType(Message.Type.chat)
                .to(JidCreate.entityBareFrom(account + "@" + HostSettings.get("xmpp.domain"))).setBody(body)
                .addExtension(StandardExtensionElement.builder("im", "urn:x-im:0").addAttribute("type", type)
                        .addAttribute("source", "android").build())
                .build());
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
