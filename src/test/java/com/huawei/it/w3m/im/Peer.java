package com.huawei.it.w3m.im;

import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.form.FillableForm;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import com.alibaba.fastjson.JSONObject;
import com.huawei.it.w3m.im.xmpp.core.CommandIQ;
import com.huawei.it.w3m.im.xmpp.entity.XmppCommand;
import com.huawei.w3.mobile.core.system.HostSettings;

/**
 * Another person at a plain XMPP client (Smack) while the app is logged in: a data-file account (or the platform's)
 * that keeps the messages with a body it receives, sends one-to-one messages, friend requests and service-number
 * commands, and acts on rooms as the module's room layer does (room events as event/muc messages, invitations,
 * removals).
 */
public final class Peer implements AutoCloseable {

    private final String account;

    private final String domain = HostSettings.get("xmpp.domain");

    private final XMPPTCPConnection conn;

    /** The messages with a body received since login (what the server kept from before is dropped). */
    public final List<Message> received = new CopyOnWriteArrayList<Message>();

    private Peer(String account, XMPPTCPConnection conn) {
        this.account = account;
        this.conn = conn;
    }

    public static Peer login(String account) throws Exception {
        XMPPTCPConnection conn = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(HostSettings.get("xmpp.domain")).setHost(HostSettings.get("xmpp.host"))
                .setPort(HostSettings.getInt("xmpp.port")).setUsernameAndPassword(account,
                        HostSettings.get(account.equals(HostSettings.get("platform.account")) ? "platform.password" : "user.password"))
                .setResource("peer").setSecurityMode(SecurityMode.disabled).build());
        final Peer peer = new Peer(account, conn);
        conn.addAsyncStanzaListener(stanza -> peer.received.add((Message) stanza), MessageWithBodiesFilter.INSTANCE);
        conn.connect().login();
        // What the server kept while the account was offline (earlier runs) is dropped.
        Thread.sleep(1500);
        peer.received.clear();
        return peer;
    }

    /** A plain chat text (no envelope) to another account of the domain. */
    public void chat(String account, String text) throws Exception {
        conn.sendStanza(StanzaBuilder.buildMessage().to(user(account)).ofType(Message.Type.chat).setBody(text).build());
    }

    /** A one-to-one message as the app sends it: the body, and the envelope naming its type (text/plain, todo, ...). */
    public void send(String account, String type, String body) throws Exception {
        conn.sendStanza(StanzaBuilder.buildMessage("peer" + System.nanoTime()).ofType(Message.Type.chat).to(user(account))
                .setBody(body).addExtension(StandardExtensionElement.builder("im", "urn:x-im:0").addAttribute("type", type)
                        .addAttribute("source", "android").build())
                .build());
    }

    /** The first received message whose body contains text, or null. */
    public Message find(String text) {
        for (Message m : received) {
            if (m.getBody().contains(text)) {
                return m;
            }
        }
        return null;
    }

    /** Waits (Services.waitFor) up to timeoutMs for a received message with the text; takes it out of received; null if none came. */
    public Message receive(final String text, long timeoutMs) throws Exception {
        try {
            Services.waitFor(timeoutMs, new Callable<Boolean>() {
                public Boolean call() {
                    return find(text) != null;
                }
            });
        } catch (AssertionError none) {
            return null;
        }
        Message m = find(text);
        received.remove(m);
        return m;
    }

    /** Waits for a received message with the text, and returns its body. */
    public String await(String contains) throws Exception {
        Message m = receive(contains, 30000);
        assertNotNull("no message with: " + contains, m);
        return m.getBody();
    }

    /** The im@type of a received message. */
    public static String type(Message m) {
        StandardExtensionElement im = (StandardExtensionElement) m.getExtensionElement("im", "urn:x-im:0");
        return im == null ? null : im.getAttributeValue("type");
    }

    /** Asks the account to be friends anew, whatever the two were before (the request waits on the server until answered). */
    public void befriend(String account) throws Exception {
        Roster roster = Roster.getInstanceFor(conn);
        roster.reloadAndWait();
        BareJid jid = user(account);
        if (roster.getEntry(jid) != null) {
            roster.removeEntry(roster.getEntry(jid));
        }
        roster.createItemAndRequestSubscription(jid, null, null);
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

    private MultiUserChat room(String roomId) throws Exception {
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(conn).getMultiUserChat(
                JidCreate.entityBareFrom(roomId + "@conference." + domain));
        if (!muc.isJoined()) {
            muc.join(muc.getEnterConfigurationBuilder(Resourcepart.from(account)).requestNoHistory().build());
        }
        return muc;
    }

    private EntityBareJid user(String other) throws Exception {
        return JidCreate.entityBareFrom(other + "@" + domain);
    }

    /** Creates a room with the members invited, named when name is not null; returns its id. */
    public String create(String name, String... members) throws Exception {
        String roomId = "muc_" + Long.toString(System.currentTimeMillis(), 36) + "p";
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(conn).getMultiUserChat(
                JidCreate.entityBareFrom(roomId + "@conference." + domain));
        muc.create(Resourcepart.from(account));
        FillableForm form = muc.getConfigurationForm().getFillableForm();
        for (String field : new String[] {"persistentroom", "membersonly", "allowinvites", "changesubject"}) {
            if (form.hasField("muc#roomconfig_" + field)) {
                form.setAnswer("muc#roomconfig_" + field, true);
            }
        }
        form.setAnswer("muc#roomconfig_publicroom", false);
        muc.sendConfigurationForm(form);
        String id = UUID.randomUUID().toString();
        String body = event(roomId, "MEMBER_INVITATION", Arrays.asList(members), null);
        muc.sendMessage(message(id, body));
        for (String member : members) {
            muc.invite(message(id, body), user(member), null);
        }
        if (name != null) {
            rename(roomId, name);
        }
        return roomId;
    }

    /** Any member renames: subject, and the event. */
    public void rename(String roomId, String name) throws Exception {
        MultiUserChat muc = room(roomId);
        muc.changeSubject(name);
        muc.sendMessage(message(UUID.randomUUID().toString(), event(roomId, "ROOM_RENAME", new ArrayList<String>(), name)));
    }

    /** The owner removes a member: the event to the room and to the removed one, then the membership. */
    public void remove(String roomId, String member) throws Exception {
        MultiUserChat muc = room(roomId);
        String id = UUID.randomUUID().toString();
        String body = event(roomId, "MEMBER_REMOVE", Arrays.asList(member), null);
        muc.sendMessage(message(id, body));
        muc.revokeMembership(user(member));
        conn.sendStanza(message(id, body).ofType(Message.Type.normal).to(user(member)).build());
    }

    /** A plain text message to the room. */
    public void say(String roomId, String text) throws Exception {
        room(roomId).sendMessage(StanzaBuilder.buildMessage(UUID.randomUUID().toString()).setBody(text)
                .addExtension(org.jivesoftware.smack.packet.StandardExtensionElement.builder("im", "urn:x-im:0")
                        .addAttribute("type", "text/plain").addAttribute("source", "android").build()));
    }

    private MessageBuilder message(String id, String body) {
        return StanzaBuilder.buildMessage(id).setBody(body).addExtension(
                org.jivesoftware.smack.packet.StandardExtensionElement.builder("im", "urn:x-im:0")
                        .addAttribute("type", "event/muc").addAttribute("source", "android").build());
    }

    private String event(String roomId, String type, List<String> altered, String roomName) {
        JSONObject json = new JSONObject(true);
        json.put("roomId", roomId);
        json.put("type", type);
        json.put("triggerAccount", account);
        json.put("alteredUserAccounts", altered);
        if (roomName != null) {
            json.put("roomName", roomName);
        }
        return json.toJSONString();
    }

    @Override
    public void close() {
        conn.disconnect();
    }
}
