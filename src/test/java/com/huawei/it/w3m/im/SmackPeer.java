package com.huawei.it.w3m.im;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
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
 * XMPP layer is a singleton): sends one-to-one messages with the envelope of the wire decisions, receives them, asks for friendship.
 */
public final class SmackPeer implements AutoCloseable {

    private final XMPPTCPConnection connection;

    private final BlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();

    public SmackPeer(String account) throws Exception {
        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(HostSettings.get("xmpp.domain")).setHost(HostSettings.get("xmpp.host"))
                .setPort(HostSettings.getInt("xmpp.port")).setUsernameAndPassword(account, HostSettings.get("user.password"))
                .setResource("peer").setSecurityMode(SecurityMode.disabled).build());
        connection.addAsyncStanzaListener(stanza -> inbox.add((Message) stanza), MessageWithBodiesFilter.INSTANCE);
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

    /** The first message that reached this client with the text in its body; null when none came within timeoutMs. */
    public Message receive(String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (Message m = inbox.poll(timeoutMs, TimeUnit.MILLISECONDS); m != null;
                m = inbox.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) {
            if (m.getBody().contains(text)) {
                return m;
            }
        }
        return null;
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
