package com.huawei.it.w3m.im;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.form.FillableForm;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import com.alibaba.fastjson.JSONObject;
import com.huawei.it.w3m.im.xmpp.core.CommandIQ;
import com.huawei.it.w3m.im.xmpp.entity.XmppCommand;
import com.huawei.w3.mobile.core.system.HostSettings;

/**
 * Another person at a plain XMPP client (Smack) while the app is logged in: a data-file account that keeps the
 * chat texts it receives, sends chat texts and service-number commands to the bot, and acts on rooms as the
 * module's room layer does (room events as event/muc messages, invitations, removals) per the wire decisions.
 */
public final class Peer implements AutoCloseable {

    private final String account;

    private final String domain = HostSettings.get("xmpp.domain");

    private final XMPPTCPConnection conn;

    private final List<String> received = new ArrayList<String>();

    private Peer(String account, XMPPTCPConnection conn) {
        this.account = account;
        this.conn = conn;
    }

    public static Peer login(String account) throws Exception {
        XMPPTCPConnection conn = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(HostSettings.get("xmpp.domain")).setHost(HostSettings.get("xmpp.host"))
                .setPort(HostSettings.getInt("xmpp.port")).setUsernameAndPassword(account, HostSettings.get("user.password"))
                .setResource("peer").setSecurityMode(SecurityMode.disabled).build());
        final Peer peer = new Peer(account, conn);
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
