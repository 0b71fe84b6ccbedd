package com.huawei.it.w3m.im;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;

import com.huawei.it.w3m.im.xmpp.core.CommandIQ;
import com.huawei.it.w3m.im.xmpp.entity.XmppCommand;
import com.huawei.w3.mobile.core.system.HostSettings;

/**
 * Another person at a plain XMPP client (Smack) while the app is logged in: a data-file account that
 * keeps the chat texts it receives while logged in, sends chat texts, and sends service-number commands to the bot.
 */
public final class Peer implements AutoCloseable {

    private final XMPPTCPConnection conn;

    private final List<String> received = new ArrayList<String>();

    private Peer(XMPPTCPConnection conn) {
        this.conn = conn;
    }

    public static Peer login(String account) throws Exception {
        XMPPTCPConnection conn = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(HostSettings.get("xmpp.domain")).setHost(HostSettings.get("xmpp.host"))
                .setPort(HostSettings.getInt("xmpp.port")).setUsernameAndPassword(account, HostSettings.get("user.password"))
                .setResource("peer").setSecurityMode(SecurityMode.disabled).build());
        final Peer peer = new Peer(conn);
        conn.addAsyncStanzaListener(stanza -> {
            synchronized (peer.received) {
                peer.received.add(((Message) stanza).getBody());
            }
        }, MessageTypeFilter.CHAT);
        conn.connect().login();
        // What the server kept while the account was offline (earlier runs) is dropped.
        Thread.sleep(1500);
        synchronized (peer.received) {
            peer.received.clear();
        }
        return peer;
    }

    /** A chat text to another account of the domain. */
    public void chat(String account, String text) throws Exception {
        conn.sendStanza(StanzaBuilder.buildMessage().to(JidCreate.entityBareFrom(account + "@" + HostSettings.get("xmpp.domain")))
                .ofType(Message.Type.chat).setBody(text).build());
    }

    /** A service-number command to the platform's bot; returns its answer. */
    public XmppCommand command(String code, String nodeId, String text) throws Exception {
        XmppCommand command = new XmppCommand();
        command.setCode(code);
        command.setNodeId(nodeId);
        command.setText(text);
        CommandIQ iq = new CommandIQ(command);
        iq.setType(IQ.Type.set);
        iq.setTo(JidCreate.entityFullFrom(HostSettings.get("platform.account") + "@" + HostSettings.get("xmpp.domain") + "/bot"));
        return ((CommandIQ) conn.sendIqRequestAndWaitForResponse(iq)).getCommand();
    }

    /** Waits (running the main looper) for a received chat text that contains the given text, and returns it. */
    public String await(final String contains) throws Exception {
        final String[] found = new String[1];
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                synchronized (received) {
                    for (String text : received) {
                        if (text != null && text.contains(contains)) {
                            found[0] = text;
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    @Override
    public void close() {
        conn.disconnect();
    }
}
