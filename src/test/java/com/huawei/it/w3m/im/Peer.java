package com.huawei.it.w3m.im;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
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
import com.huawei.w3.mobile.core.system.HostSettings;

/**
 * Another person acting on rooms while the app is logged in: a small XMPP client of its own that sends what
 * the module's room layer sends (room events as event/muc messages, invitations, removals) per the wire decisions.
 */
public final class Peer implements AutoCloseable {

    private final String account;

    private final String domain = HostSettings.get("xmpp.domain");

    private final XMPPTCPConnection conn;

    public Peer(String account) throws Exception {
        this.account = account;
        conn = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain(domain)
                .setHost(HostSettings.get("xmpp.host")).setPort(HostSettings.getInt("xmpp.port"))
                .setUsernameAndPassword(account, "w3m123").setResource("peer")
                .setSecurityMode(SecurityMode.disabled).build());
        conn.connect().login();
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
