/*
 * Stand-in for the service-number platform behind XMPP: the bot <platform.account>@<domain>/bot answers the
 * app's commands (#hx_getMenu, #hx_clickMenu, #hx_input) from the data file, publishes the service numbers'
 * news to their pubsub nodes, keeps node subscriptions in step with follows and sends follow, unfollow and
 * update events, and plays the customer-service (CC) platform: skill list, queue, agent assignment, status
 * pushes (SRV_CC) and relaying between the user and the agent account of the data file.
 */
package com.huawei.it.w3m.platform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.huawei.w3.mobile.core.system.HostSettings;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.NotificationType;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.jivesoftware.smackx.pubsub.Subscription;
import org.jivesoftware.smackx.pubsub.form.FillableConfigureForm;
import org.jxmpp.jid.Jid;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PlatformBot {

    static final String NS = XmppAdmin.NS;
    static final String CMD_NS = "urn:x-im:0:cmd";
    static final String EVENT_PUBSUB = "event/pubsub";

    private final DataStore store;
    private final XmppAdmin admin;
    private final XMPPTCPConnection conn;
    private final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();

    /** One CC call per user: queued (agent null) or talking to an agent. */
    static final class Call {
        String user;
        String node;
        String skill;
        String accessCode;
        String callId;
        String agent;
    }

    private final Map<String, Call> calls = new LinkedHashMap<>();
    private final List<Call> queue = new ArrayList<>();
    private final Map<String, Call> busy = new LinkedHashMap<>();
    private final AtomicInteger callSeq = new AtomicInteger(1000);

    public PlatformBot(DataStore store, XmppAdmin admin) throws Exception {
        this.store = store;
        this.admin = admin;
        ProviderManager.addIQProvider("command", CMD_NS, new CmdProvider());
        conn = XmppAdmin.connect("bot", true);
        conn.registerIQRequestHandler(new AbstractIqRequestHandler("command", CMD_NS, IQ.Type.set, IQRequestHandler.Mode.async) {
            @Override
            public IQ handleIQRequest(IQ request) {
                return command((CmdIQ) request);
            }
        });
        conn.addAsyncStanzaListener(chatListener(), MessageTypeFilter.CHAT);
    }

    // ---- nodes, news, follows ----

    /** Creates missing nodes, publishes news not yet on them, and subscribes exactly the followers. */
    public synchronized void syncNodes() throws Exception {
        PubSubManager pubsub = PubSubManager.getInstanceFor(conn, admin.pubsubService);
        for (JSONObject node : store.nodes()) {
            String id = node.getString("nodeID");
            LeafNode leaf = pubsub.getOrCreateLeafNode(id);
            FillableConfigureForm form = leaf.getNodeConfiguration().getFillableForm();
            form.setNotificationType(NotificationType.normal);
            form.setPersistentItems(true);
            form.setMaxItems(256);
            form.setTitle(node.getString("nodeNameEn"));
            leaf.sendConfigurationForm(form);
            Set<String> have = new HashSet<>();
            for (JSONObject item : admin.nodeItems(id)) {
                have.add(item.getString("id"));
            }
            JSONArray news = node.getJSONArray("news");
            for (int i = 0; news != null && i < news.size(); i++) {
                JSONObject n = news.getJSONObject(i);
                if (!have.contains(n.getString("id"))) {
                    publish(id, n);
                }
            }
            Set<String> subscribed = new HashSet<>();
            for (Subscription s : leaf.getSubscriptionsAsOwner()) {
                String who = s.getJid().asBareJid().toString();
                if (s.getJid().getLocalpartOrNull() == null) {
                    continue;
                }
                String account = s.getJid().getLocalpartOrNull().toString();
                if (store.follows(account, id)) {
                    subscribed.add(account.toLowerCase(Locale.ROOT));
                } else {
                    leaf.unsubscribe(who);
                }
            }
            for (String account : store.followers(id)) {
                if (!subscribed.contains(account.toLowerCase(Locale.ROOT))) {
                    leaf.subscribe(admin.userJid(account));
                }
            }
        }
    }

    /** Publishes one news item to the node; returns the payload as sent. */
    public JSONObject publish(String nodeId, JSONObject news) throws Exception {
        JSONObject p = wire(news);
        String xml = "<entry xmlns='" + NS + "'>" + StringUtils.escapeForXmlText(p.toJSONString()) + "</entry>";
        LeafNode leaf = PubSubManager.getInstanceFor(conn, admin.pubsubService).getOrCreateLeafNode(nodeId);
        leaf.publish(new PayloadItem<>(p.getString("id"), new SimplePayload(xml)));
        return p;
    }

    /** Follow or unfollow: the node subscription plus the event to the user. */
    public void follow(String account, String nodeId, boolean follow) throws Exception {
        LeafNode leaf = PubSubManager.getInstanceFor(conn, admin.pubsubService).getOrCreateLeafNode(nodeId);
        if (follow) {
            leaf.subscribe(admin.userJid(account));
        } else {
            leaf.unsubscribe(admin.userJid(account).toString());
        }
        JSONObject node = store.node(nodeId);
        event(account, nodeId, follow ? "SUBSCRIBED" : "UNSUBSCRIBED",
                (follow ? "You follow " : "You no longer follow ") + node.getString("nodeNameEn"));
    }

    /** UPDATE event to every follower of a node whose details changed. */
    public void updated(String nodeId) throws Exception {
        JSONObject node = store.node(nodeId);
        for (String account : store.followers(nodeId)) {
            event(account, nodeId, "UPDATE", node.getString("nodeNameEn") + " was updated");
        }
    }

    /** Recommends service numbers to a user: a common event (im type event/common) listing their details. */
    public void recommend(String account, List<JSONObject> details) throws Exception {
        JSONObject body = new JSONObject(true);
        body.put("eventType", "recommendServiceNO");
        body.put("content", new JSONArray(new ArrayList<Object>(details)).toJSONString());
        conn.sendStanza(StanzaBuilder.buildMessage(UUID.randomUUID().toString()).to(admin.userJid(account))
                .ofType(Message.Type.normal).setBody(body.toJSONString())
                .addExtension(StandardExtensionElement.builder("im", NS).addAttribute("type", "event/common").build())
                .build());
    }

    private void event(String account, String nodeId, String type, String text) throws Exception {
        JSONObject body = new JSONObject(true);
        body.put("MsgType", EVENT_PUBSUB);
        body.put("nodeId", nodeId);
        body.put("eventType", type);
        body.put("Content", text);
        body.put("CreateTime", String.valueOf(System.currentTimeMillis()));
        conn.sendStanza(StanzaBuilder.buildMessage(UUID.randomUUID().toString()).to(admin.userJid(account))
                .ofType(Message.Type.normal).setBody(body.toJSONString())
                .addExtension(StandardExtensionElement.builder("im", NS).addAttribute("type", EVENT_PUBSUB).build())
                .build());
    }

    /** A service-number message to one user (CC status, relayed agent text). */
    private void direct(String account, String nodeId, JSONObject payload) {
        try {
            JSONObject p = wire(payload);
            conn.sendStanza(StanzaBuilder.buildMessage(p.getString("id")).to(admin.userJid(account))
                    .ofType(Message.Type.chat).setBody(p.toJSONString())
                    .addExtension(StandardExtensionElement.builder("im", NS).addAttribute("type", "text/plain")
                            .addAttribute("node", nodeId).build())
                    .build());
        } catch (Exception e) {
            System.err.println("platform bot: cannot send to " + account + ": " + e);
        }
    }

    private void chat(String account, String text) {
        try {
            conn.sendStanza(StanzaBuilder.buildMessage().to(admin.userJid(account)).ofType(Message.Type.chat)
                    .setBody(text).build());
        } catch (Exception e) {
            System.err.println("platform bot: cannot send to " + account + ": " + e);
        }
    }

    /** Payload as it goes on the wire: id, MsgId and CreateTime (ms) set, URL fields URL-encoded. */
    static JSONObject wire(JSONObject payload) {
        JSONObject p = JSON.parseObject(payload.toJSONString(), Feature.OrderedField);
        if (p.getString("id") == null) {
            p.put("id", UUID.randomUUID().toString());
        }
        p.putIfAbsent("MsgId", p.getString("id"));
        long t = DataStore.parseTime(p.getString("CreateTime"));
        p.put("CreateTime", String.valueOf(t > 0 ? t : System.currentTimeMillis()));
        encodeUrls(p);
        JSONArray articles = p.getJSONArray("Articles");
        if (articles != null) {
            p.put("ArticleCount", articles.size());
            for (int i = 0; i < articles.size(); i++) {
                encodeUrls(articles.getJSONObject(i).getJSONObject("item"));
            }
        }
        return p;
    }

    private static void encodeUrls(JSONObject o) {
        for (String k : new String[] {"PicUrl", "PicLink", "Url", "MediaUrl"}) {
            String v = o == null ? null : o.getString(k);
            if (v != null && v.contains("://")) {
                o.put(k, URLEncoder.encode(v, StandardCharsets.UTF_8));
            }
        }
    }

    /** The JSON text inside an item's payload XML (<entry xmlns=...>{json}</entry>). */
    static String payloadText(String xml) {
        int start = xml.indexOf('>');
        int end = xml.lastIndexOf('<');
        String inner = start >= 0 && end > start ? xml.substring(start + 1, end) : xml;
        return inner.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    private static JSONObject text(String type, String content) {
        JSONObject p = new JSONObject(true);
        p.put("MsgType", type);
        p.put("Content", content);
        return p;
    }

    // ---- commands ----

    private IQ command(CmdIQ req) {
        String account = req.getFrom().getLocalpartOrNull() == null ? "" : req.getFrom().getLocalpartOrNull().toString();
        JSONObject node = store.node(req.node);
        if (node == null) {
            return IQ.createErrorResponse(req, StanzaError.Condition.item_not_found);
        }
        JSONObject answer;
        switch (String.valueOf(req.code)) {
            case "#hx_getMenu":
                return req.result(store.menuText(node));
            case "#hx_clickMenu":
                answer = reply(node, req.text);
                break;
            case "#hx_input":
                answer = input(node, req.contentType, req.text);
                break;
            case "#hx_getCallNames":
                answer = callNames(account, node);
                break;
            case "#hx_callCC":
            case "#hx_callCCPersion":
                answer = callCC(account, node, req.code.equals("#hx_callCC") ? req.text : null,
                        req.code.equals("#hx_callCC") ? null : req.text);
                break;
            case "#hx_wait_query":
                answer = waitQuery(account);
                break;
            case "#hx_exit_wait":
            case "#hx_callOutCC":
                answer = hangUp(account, null);
                break;
            default:
                return IQ.createErrorResponse(req, StanzaError.Condition.feature_not_implemented);
        }
        return req.result(wire(answer).toJSONString());
    }

    /** The data file's reply to a menu command or keyword; a hint listing the keywords otherwise. */
    private JSONObject reply(JSONObject node, String key) {
        JSONObject replies = node.getJSONObject("replies");
        if (replies != null && key != null) {
            for (String k : replies.keySet()) {
                if (k.equalsIgnoreCase(key.trim())) {
                    return replies.getJSONObject(k);
                }
            }
        }
        return text("text", "No answer for '" + key + "'. " + node.getString("nodeNameEn") + " knows: "
                + (replies == null ? "-" : String.join(", ", replies.keySet())) + ".");
    }

    private JSONObject input(JSONObject node, String contentType, String text) {
        if ("image".equalsIgnoreCase(contentType)) {
            JSONObject doc = store.documentMeta(text);
            return text("text", doc == null ? "Your picture did not arrive (no document " + text + ")."
                    : "Thank you, " + node.getString("nodeNameEn") + " received your picture " + doc.getString("docName")
                    + " (" + doc.getIntValue("fileSize") + " bytes).");
        }
        JSONObject replies = node.getJSONObject("replies");
        if (replies != null && text != null) {
            for (String k : replies.keySet()) {
                if (text.toLowerCase(Locale.ROOT).contains(k.toLowerCase(Locale.ROOT))) {
                    return replies.getJSONObject(k);
                }
            }
        }
        return reply(node, text);
    }

    // ---- CC ----

    private static List<JSONObject> skills(JSONObject node) {
        JSONObject cc = node.getJSONObject("cc");
        JSONArray a = cc == null ? null : cc.getJSONArray("skills");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.size(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    private String displayName(String account) {
        JSONObject p = store.person(account);
        return p == null ? account : p.getString("englishName");
    }

    private void status(String account, String nodeId, int code, String content, String callId, String accessCode) {
        JSONObject p = text("SRV_CC", content);
        p.put("stautsCode", String.valueOf(code));
        if (callId != null) {
            p.put("stauts", callId);
        }
        if (accessCode != null) {
            p.put("accessCode", accessCode);
        }
        later.schedule(() -> direct(account, nodeId, p), 300, TimeUnit.MILLISECONDS);
    }

    private synchronized JSONObject callNames(String account, JSONObject node) {
        List<JSONObject> skills = skills(node);
        if (skills.isEmpty()) {
            status(account, node.getString("nodeID"), 20002, "No agents serve " + node.getString("nodeNameEn") + ".", null, null);
            return text("text", node.getString("nodeNameEn") + " has no customer service.");
        }
        StringBuilder sb = new StringBuilder("Choose a service by its number:");
        for (int i = 0; i < skills.size(); i++) {
            sb.append(' ').append(i + 1).append(' ').append(skills.get(i).getString("name")).append(i + 1 < skills.size() ? "," : ".");
        }
        return text("text", sb.append(" Send 00 to quit.").toString());
    }

    private synchronized JSONObject callCC(String account, JSONObject node, String choice, String codes) {
        String nodeId = node.getString("nodeID");
        List<JSONObject> skills = skills(node);
        JSONObject skill = null;
        for (int i = 0; i < skills.size(); i++) {
            JSONObject s = skills.get(i);
            if (choice != null && (choice.trim().equals(String.valueOf(i + 1)) || choice.trim().equalsIgnoreCase(s.getString("name")))
                    || codes != null && codes.equals(s.getString("accessCode") + "@" + s.getString("vdnId"))) {
                skill = s;
            }
        }
        if (skill == null) {
            if (codes != null || skills.isEmpty()) {
                status(account, nodeId, 20002, "No such service.", null, null);
                return text("text", "No such service: " + codes + ".");
            }
            return text("text", "Please send a number from 1 to " + skills.size() + ", or 00 to quit.");
        }
        if (calls.containsKey(account)) {
            hangUp(account, null);
        }
        Call c = new Call();
        c.user = account;
        c.node = nodeId;
        c.skill = skill.getString("name");
        c.accessCode = skill.getString("accessCode");
        c.callId = "CALL" + callSeq.incrementAndGet();
        calls.put(account, c);
        status(account, nodeId, 20000, "Your request was sent.", null, c.accessCode);
        assign(c);
        return text("text", "Connecting you to " + c.skill + "...");
    }

    /** Gives the call a free agent of its node, or queues it. */
    private void assign(Call c) {
        JSONObject cc = store.node(c.node).getJSONObject("cc");
        JSONArray agents = cc == null ? new JSONArray() : cc.getJSONArray("agents");
        for (int i = 0; i < agents.size(); i++) {
            String agent = agents.getString(i).toLowerCase(Locale.ROOT);
            if (!busy.containsKey(agent)) {
                queue.remove(c);
                c.agent = agent;
                busy.put(agent, c);
                status(c.user, c.node, 20001, displayName(agent) + " is serving you now. Send 00 to end.", c.callId, null);
                chat(agent, "[CC] " + displayName(c.user) + " (" + c.user + ") asks " + store.node(c.node).getString("nodeNameEn")
                        + " / " + c.skill + ". Reply here; send #end to finish.");
                return;
            }
        }
        if (!queue.contains(c)) {
            queue.add(c);
        }
        status(c.user, c.node, 20003, "All agents are busy. You are number " + (queue.indexOf(c) + 1) + " in the queue.", c.callId, null);
    }

    private synchronized JSONObject waitQuery(String account) {
        Call c = calls.get(account);
        if (c == null) {
            return text("text", "You are not waiting for an agent.");
        }
        return text("text", c.agent != null ? displayName(c.agent) + " is serving you."
                : "You are number " + (queue.indexOf(c) + 1) + " in the queue for " + c.skill + ".");
    }

    /** Ends the user's call (user: byAgent null; agent: byAgent set); the agent then takes the next waiting call. */
    private synchronized JSONObject hangUp(String account, String byAgent) {
        Call c = calls.remove(account);
        if (c == null) {
            return text("text", "The session has ended.");
        }
        queue.remove(c);
        if (c.agent != null) {
            busy.remove(c.agent);
            if (byAgent == null) {
                chat(c.agent, "[CC] " + displayName(account) + " (" + account + ") ended the session.");
            } else {
                status(account, c.node, 30001, displayName(c.agent) + " ended the session.", c.callId, null);
                chat(c.agent, "[CC] Session with " + displayName(account) + " ended. Waiting: " + queue.size());
            }
            for (Call next : new ArrayList<>(queue)) {
                JSONObject cc = store.node(next.node).getJSONObject("cc");
                if (cc != null && cc.getJSONArray("agents").contains(c.agent) && !busy.containsKey(c.agent)) {
                    assign(next);
                }
            }
        }
        return text("text", c.agent == null ? "You left the queue." : "The session with " + displayName(c.agent) + " has ended. Thank you.");
    }

    private StanzaListener chatListener() {
        return stanza -> {
            Message m = (Message) stanza;
            Jid from = m.getFrom();
            if (from == null || from.getLocalpartOrNull() == null || m.getBody() == null) {
                return;
            }
            String account = from.getLocalpartOrNull().toString().toLowerCase(Locale.ROOT);
            ExtensionElement ext = m.getExtensionElement("im", NS);
            synchronized (this) {
                Call byAgent = busy.get(account);
                if (byAgent != null) {
                    if (m.getBody().trim().equalsIgnoreCase("#end")) {
                        hangUp(byAgent.user, account);
                    } else {
                        direct(byAgent.user, byAgent.node, text("cc_text", m.getBody()));
                    }
                    return;
                }
                Call call = calls.get(account);
                if (ext != null && call != null && call.agent != null) {
                    String body = m.getBody();
                    JSONObject image = body.trim().startsWith("{") ? JSON.parseObject(body) : null;
                    if (image != null && image.getString("docId") != null) {
                        body = "sent a picture: " + HostSettings.get("gateway.url") + "/m/Service/MEAPRESTServlet?service=edm&download?token="
                                + store.token(call.agent) + "&docId=" + image.getString("docId");
                    }
                    chat(call.agent, "[" + displayName(account) + " " + account + "] " + body);
                } else if (ext != null) {
                    String node = ((StandardExtensionElement) ext).getAttributeValue("node");
                    status(account, node, 30001, "No agent is serving you; choose Agent in the menu to start.", null, null);
                } else if (isAgent(account)) {
                    chat(account, "[CC] No session. Waiting: " + queue.size());
                }
            }
        };
    }

    private boolean isAgent(String account) {
        for (JSONObject n : store.nodes()) {
            JSONObject cc = n.getJSONObject("cc");
            if (cc != null && cc.getJSONArray("agents").contains(account)) {
                return true;
            }
        }
        return false;
    }

    public void close() {
        later.shutdownNow();
        conn.disconnect();
    }

    // ---- the command IQ (<command xmlns="urn:x-im:0:cmd">) ----

    static final class CmdIQ extends IQ {
        String node;
        String code;
        String contentType;
        String manual;
        String text;
        String codeParam;
        String appInfo;
        String content;

        CmdIQ() {
            super("command", CMD_NS);
        }

        IQ result(String answer) {
            CmdIQ r = new CmdIQ();
            r.setType(Type.result);
            r.setStanzaId(getStanzaId());
            r.setTo(getFrom());
            r.node = node;
            r.code = code;
            r.content = answer;
            return r;
        }

        @Override
        protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
            xml.optAttribute("node", node).optAttribute("code", code).optAttribute("contentType", contentType)
                    .optAttribute("manual", manual).rightAngleBracket();
            xml.optElement("text", text).optElement("codeParam", codeParam).optElement("appInfo", appInfo)
                    .optElement("content", content);
            return xml;
        }
    }

    static final class CmdProvider extends IQProvider<CmdIQ> {
        @Override
        public CmdIQ parse(XmlPullParser parser, int initialDepth, XmlEnvironment env) throws java.io.IOException,
                org.jivesoftware.smack.xml.XmlPullParserException {
            CmdIQ iq = new CmdIQ();
            iq.node = parser.getAttributeValue("", "node");
            iq.code = parser.getAttributeValue("", "code");
            iq.contentType = parser.getAttributeValue("", "contentType");
            iq.manual = parser.getAttributeValue("", "manual");
            while (true) {
                XmlPullParser.Event ev = parser.next();
                if (ev == XmlPullParser.Event.START_ELEMENT) {
                    String name = parser.getName();
                    String value = parser.nextText();
                    switch (name) {
                        case "text": iq.text = value; break;
                        case "codeParam": iq.codeParam = value; break;
                        case "appInfo": iq.appInfo = value; break;
                        case "content": iq.content = value; break;
                        default: break;
                    }
                } else if (ev == XmlPullParser.Event.END_ELEMENT && parser.getDepth() == initialDepth) {
                    return iq;
                }
            }
        }
    }
}
