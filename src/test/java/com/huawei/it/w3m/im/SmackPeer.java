package com.huawei.it.w3m.im;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;

import com.huawei.w3.mobile.core.system.HostSettings;

/**
 * Another data-file person on a plain Smack client of its own, for acting while the app is logged in (the module's
 * XMPP layer is a singleton): sends one-to-one messages with the envelope of the wire decisions, asks for friendship.
 */
public final class SmackPeer implements AutoCloseable {

    private final XMPPTCPConnection connection;

    public SmackPeer(String account) throws Exception {
        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(HostSettings.get("xmpp.domain")).setHost(HostSettings.get("xmpp.host"))
                .setPort(HostSettings.getInt("xmpp.port")).setUsernameAndPassword(account, HostSettings.get("user.password"))
                .setResource("peer").setSecurityMode(SecurityMode.disabled).build());
        connection.connect().login();
    }

    /** Sends a chat message of the given im type (text/plain, todo, business/common, ...) to an account. */
    public void send(String to, String type, String body) throws Exception {
        connection.sendStanza(StanzaBuilder.buildMessage("peer" + System.nanoTime()).ofType(Message.Type.chat)
                .to(JidCreate.entityBareFrom(to + "@" + HostSettings.get("xmpp.domain"))).setBody(body)
                .addExtension(StandardExtensionElement.builder("im", "urn:x-im:0").addAttribute("type", type)
                        .addAttribute("source", "peer").build())
                .build());
    }

    /** Asks to be the account's friend (roster item and presence subscription), afresh if asked before. */
    public void befriend(String account) throws Exception {
        Roster roster = Roster.getInstanceFor(connection);
        roster.reloadAndWait();
        BareJid jid = JidCreate.entityBareFrom(account + "@" + HostSettings.get("xmpp.domain"));
        if (roster.getEntry(jid) != null) {
            roster.removeEntry(roster.getEntry(jid));
        }
        roster.createItemAndRequestSubscription(jid, null, null);
    }

    @Override
    public void close() {
        connection.disconnect();
    }
}
