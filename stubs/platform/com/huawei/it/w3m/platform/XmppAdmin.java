/*
 * Stand-in for the backend's view into the XMPP server: the platform account, as prosody admin (resource
 * "admin", no presence, so it never receives chat), registers the data file's accounts, reads rooms (disco),
 * their owners/admins/members (MUC admin lists) and history (MUC archive, MAM), the service-number nodes'
 * items (pubsub) and whether a user exists or is online (admin ad-hoc commands).
 */
package com.huawei.it.w3m.platform;

import com.alibaba.fastjson.JSONObject;
import com.huawei.w3.mobile.core.system.HostSettings;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.commands.AdHocCommandManager;
import org.jivesoftware.smackx.commands.AdHocCommandNote;
import org.jivesoftware.smackx.commands.RemoteCommand;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.mam.MamManager;
import org.jivesoftware.smackx.mam.element.MamElements;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.FormFieldWithOptions;
import org.jivesoftware.smackx.xdata.form.FillableForm;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class XmppAdmin {

    static final String NS = "urn:x-im:0";

    final String domain;
    final DomainBareJid mucService;
    final DomainBareJid pubsubService;
    final XMPPTCPConnection conn;

    public XmppAdmin() throws Exception {
        domain = HostSettings.get("xmpp.domain");
        mucService = JidCreate.domainBareFrom("conference." + domain);
        pubsubService = JidCreate.domainBareFrom("pubsub." + domain);
        conn = connect("admin", false);
    }

    /** A connection of the platform account from the settings (plain, no TLS, as prosody is configured). */
    static XMPPTCPConnection connect(String resource, boolean presence) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(HostSettings.get("xmpp.domain"))
                .setHost(HostSettings.get("xmpp.host"))
                .setPort(HostSettings.getInt("xmpp.port"))
                .setUsernameAndPassword(HostSettings.get("platform.account"), HostSettings.get("platform.password"))
                .setResource(resource)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setSendPresence(presence)
                .build());
        c.setReplyTimeout(15000);
        c.connect().login();
        ReconnectionManager.getInstanceFor(c).enableAutomaticReconnection();
        return c;
    }

    EntityBareJid jid(String local, DomainBareJid service) throws Exception {
        return JidCreate.entityBareFrom(local.toLowerCase(Locale.ROOT) + "@" + service);
    }

    EntityBareJid userJid(String account) throws Exception {
        return JidCreate.entityBareFrom(account.toLowerCase(Locale.ROOT) + "@" + domain);
    }

    /** Room local part from a room id, a room JID or a full occupant JID. */
    static String roomLocal(String room) {
        String r = room == null ? "" : room.trim();
        int at = r.indexOf('@');
        return (at >= 0 ? r.substring(0, at) : r).toLowerCase(Locale.ROOT);
    }

    // ---- accounts ----

    private RemoteCommand run(String node, Map<String, String> answers) throws Exception {
        RemoteCommand cmd = AdHocCommandManager.getAddHocCommandsManager(conn)
                .getRemoteCommand(JidCreate.domainBareFrom(domain), node);
        cmd.execute();
        FillableForm form = new FillableForm(cmd.getForm());
        answers.forEach(form::setAnswer);
        cmd.complete(form);
        return cmd;
    }

    private static String error(RemoteCommand cmd) {
        for (AdHocCommandNote note : cmd.getNotes()) {
            if (note.getType() == AdHocCommandNote.Type.error) {
                return note.getValue();
            }
        }
        return null;
    }

    /** Creates the accounts prosody does not have yet; returns the ones created. */
    public List<String> register(Map<String, String> accounts) throws Exception {
        List<String> created = new ArrayList<>();
        for (Map.Entry<String, String> a : accounts.entrySet()) {
            Map<String, String> f = new LinkedHashMap<>();
            f.put("accountjid", userJid(a.getKey()).toString());
            f.put("password", a.getValue());
            f.put("password-verify", a.getValue());
            String err = error(run("http://jabber.org/protocol/admin#add-user", f));
            if (err == null) {
                created.add(a.getKey());
            } else if (!err.contains("already exists")) {
                throw new IllegalStateException("cannot register " + a.getKey() + ": " + err);
            }
        }
        return created;
    }

    /** null: no such account; else the user's online resources (empty when offline). */
    public List<String> onlineResources(String account) throws Exception {
        RemoteCommand cmd = run("http://jabber.org/protocol/admin#user-stats",
                Collections.singletonMap("accountjid", userJid(account).toString()));
        if (error(cmd) != null || cmd.getForm() == null) {
            return null;
        }
        List<String> res = new ArrayList<>();
        FormField f = cmd.getForm().getField("onlineresources");
        if (f != null) {
            for (CharSequence v : f.getValues()) {
                for (String s : v.toString().split("\n")) {
                    if (!s.trim().isEmpty()) {
                        res.add(s.trim());
                    }
                }
            }
        }
        return res;
    }

    // ---- rooms ----

    /**
     * Local parts of every room of the MUC service, hidden ones included: the rooms the admin command
     * "Destroy Rooms" offers (its first form; the command is then cancelled), else the public list.
     */
    public List<String> rooms() throws Exception {
        Set<String> rooms = new TreeSet<>();
        try {
            RemoteCommand cmd = AdHocCommandManager.getAddHocCommandsManager(conn)
                    .getRemoteCommand(mucService, "http://prosody.im/protocol/muc#destroy");
            cmd.execute();
            FormField f = cmd.getForm() == null ? null : cmd.getForm().getField("rooms");
            if (f instanceof FormFieldWithOptions) {
                for (FormField.Option o : ((FormFieldWithOptions) f).getOptions()) {
                    rooms.add(roomLocal(o.getValueString()));
                }
            }
            cmd.cancel();
        } catch (org.jivesoftware.smack.XMPPException.XMPPErrorException e) {
            for (EntityBareJid room : MultiUserChatManager.getInstanceFor(conn).getRoomsHostedBy(mucService).keySet()) {
                rooms.add(room.getLocalpart().toString());
            }
        }
        return new ArrayList<>(rooms);
    }

    /** account -> owner | admin | member, in that order; null when the room does not exist. */
    public Map<String, String> affiliations(String room) throws Exception {
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(conn).getMultiUserChat(jid(roomLocal(room), mucService));
        Map<String, String> out = new LinkedHashMap<>();
        try {
            add(out, muc.getOwners(), "owner");
            add(out, muc.getAdmins(), "admin");
            add(out, muc.getMembers(), "member");
        } catch (org.jivesoftware.smack.XMPPException.XMPPErrorException e) {
            return null;
        }
        return out;
    }

    private static void add(Map<String, String> out, Collection<Affiliate> list, String type) {
        for (Affiliate a : list) {
            if (a.getJid() != null && a.getJid().getLocalpartOrNull() != null) {
                out.putIfAbsent(a.getJid().getLocalpartOrNull().toString().toLowerCase(Locale.ROOT), type);
            }
        }
    }

    /** {name (room name, "" when none), description, public (1/0), membersOnly}; null when the room does not exist. */
    public JSONObject info(String room) throws Exception {
        DiscoverInfo d;
        try {
            d = ServiceDiscoveryManager.getInstanceFor(conn).discoverInfo(jid(roomLocal(room), mucService));
        } catch (org.jivesoftware.smack.XMPPException.XMPPErrorException e) {
            return null;
        }
        JSONObject o = new JSONObject(true);
        String name = d.getIdentities().isEmpty() ? null : d.getIdentities().get(0).getName();
        o.put("name", name == null || name.equalsIgnoreCase(roomLocal(room)) ? "" : name);
        String description = field(DataForm.from(d), "muc#roominfo_description");
        o.put("description", description == null ? "" : description);
        o.put("public", d.containsFeature("muc_public") ? 1 : 0);
        o.put("membersOnly", d.containsFeature("muc_membersonly"));
        return o;
    }

    /**
     * The room's whole archive, oldest first: {id, nick, account, time, type, body}; type is the `im`
     * extension's type (text/plain for a message without one).
     */
    public List<JSONObject> archive(String room) throws Exception {
        MamManager mam = MamManager.getInstanceFor(conn, jid(roomLocal(room), mucService));
        List<JSONObject> out = new ArrayList<>();
        MamManager.MamQuery q = mam.queryArchive(MamManager.MamQueryArgs.builder().setResultPageSizeTo(100).build());
        while (true) {
            for (MamElements.MamResultExtension r : q.getMamResultExtensions()) {
                Message m = (Message) r.getForwarded().getForwardedStanza();
                if (m.getBody() == null) {
                    continue;
                }
                JSONObject e = new JSONObject(true);
                e.put("id", m.getStanzaId() != null ? m.getStanzaId() : r.getId());
                String nick = m.getFrom() == null || m.getFrom().getResourceOrNull() == null ? "" : m.getFrom().getResourceOrNull().toString();
                MUCUser x = MUCUser.from(m);
                String account = x != null && x.getItem() != null && x.getItem().getJid() != null
                        ? x.getItem().getJid().getLocalpartOrNull().toString() : nick;
                e.put("nick", nick);
                e.put("account", account.toLowerCase(Locale.ROOT));
                DelayInformation delay = r.getForwarded().getDelayInformation();
                long time = delay != null ? delay.getStamp().getTime() : 0L;
                long prev = out.isEmpty() ? -1 : out.get(out.size() - 1).getLongValue("time");
                // stamps are whole seconds: entries of one second get increasing milliseconds in archive order
                e.put("time", time <= prev && time / 1000 == prev / 1000 ? prev + 1 : time);
                ExtensionElement im = m.getExtensionElement("im", NS);
                String type = im instanceof StandardExtensionElement ? ((StandardExtensionElement) im).getAttributeValue("type") : null;
                e.put("type", type == null || type.isEmpty() ? "text/plain" : type);
                e.put("body", m.getBody());
                out.add(e);
            }
            if (q.isComplete() || q.getMessageCount() == 0 || out.size() > 5000) {
                break;
            }
            q.pageNext(100);
        }
        return out;
    }

    // ---- service-number nodes ----

    /** The node's items as {id, payload (the JSON text inside the item)}; empty when the node does not exist. */
    public List<JSONObject> nodeItems(String nodeId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        List<Item> items;
        try {
            LeafNode node = PubSubManager.getInstanceFor(conn, pubsubService).getLeafNode(nodeId);
            items = node.getItems();
        } catch (org.jivesoftware.smack.XMPPException.XMPPErrorException
                 | org.jivesoftware.smackx.pubsub.PubSubException.NotAPubSubNodeException e) {
            return out;
        }
        for (Item it : items) {
            if (it instanceof PayloadItem) {
                JSONObject e = new JSONObject(true);
                e.put("id", it.getId());
                e.put("payload", PlatformBot.payloadText(((PayloadItem<?>) it).getPayload().toXML().toString()));
                out.add(e);
            }
        }
        return out;
    }

    /** A data form answer. */
    static String field(DataForm form, String name) {
        FormField f = form == null ? null : form.getField(name);
        return f == null ? null : f.getFirstValue();
    }
}
