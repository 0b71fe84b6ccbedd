/*
 * Stand-in for the backend behind MPUtils.getProxy() (setting gateway.url): the module's HTTP gateway
 * (MEAPRESTServlet services mchat_service, mchatToken, w3mbm, mcontact, mcontactaes,
 * hxplatform(_uat), w3-uniportal-comment; PersonServlet), the EDM document store,
 * and its own /platform/ routes (status, reload, push, article pages, placeholder images, mail log).
 * Answers come from the data file (DataStore), from prosody as its admin account (XmppAdmin: rooms, members,
 * history, node items) and from the service bot (PlatformBot). The current user is header X-W3M-User.
 * Started by bin/services; a plain Java 17 process.
 */
package com.huawei.it.w3m.platform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.huawei.w3.mobile.core.system.HostSettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class PlatformServer {

    private final DataStore store;
    private final XmppAdmin admin;
    private final PlatformBot bot;
    private final String gateway = HostSettings.get("gateway.url");
    private final Map<String, Long> roomCreated = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        DataStore store = new DataStore(Paths.get(System.getProperty("w3m.platform.data", "stubs/platform/data.json")),
                Paths.get(System.getProperty("w3m.platform.state", "run/platform")), HostSettings.get("gateway.url"));
        XmppAdmin admin = new XmppAdmin();
        PlatformServer server = new PlatformServer(store, admin, new PlatformBot(store, admin));
        server.sync();
        URI gw = URI.create(HostSettings.get("gateway.url"));
        HttpServer http = HttpServer.create(new InetSocketAddress(gw.getHost(), HostSettings.getInt("platform.port")), 64);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            http.stop(0);
            server.bot.close();
            admin.conn.disconnect();
        }));
        System.out.println("platform: gateway " + gw + ", XMPP " + HostSettings.get("xmpp.host") + ":"
                + HostSettings.get("xmpp.port") + " as " + HostSettings.get("platform.account") + "@" + admin.domain);
    }

    PlatformServer(DataStore store, XmppAdmin admin, PlatformBot bot) {
        this.store = store;
        this.admin = admin;
        this.bot = bot;
    }

    /** Registers the data file's accounts on prosody and brings the service-number nodes in step. */
    private void sync() throws Exception {
        Map<String, String> accounts = new LinkedHashMap<>();
        for (JSONObject p : store.people()) {
            if (p.getString("password") == null) {
                continue; // not an IM user: no account on prosody
            }
            accounts.put(p.getString("w3account").toLowerCase(Locale.ROOT), p.getString("password"));
        }
        List<String> created = admin.register(accounts);
        if (!created.isEmpty()) {
            System.out.println("platform: registered " + created);
        }
        bot.syncNodes();
    }

    // ---------------------------------------------------------------- request plumbing

    /** An HTTP answer other than 200 JSON. */
    static final class Resp extends RuntimeException {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String type, byte[] body) {
            super(null, null, false, false);
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Resp error(int status, String message) {
            JSONObject o = new JSONObject(true);
            o.put("status", "error");
            o.put("errorInfo", message);
            return new Resp(status, "application/json;charset=UTF-8", o.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One request: service and backend path, parameters from the raw query and the body. */
    static final class Req {
        HttpExchange exchange;
        String path;
        String service = "";
        String backend = "";
        Map<String, String> query = new LinkedHashMap<>();
        byte[] bytes;
        String body = "";
        JSONObject json;
        Map<String, String> form = new LinkedHashMap<>();
        String user;
        String lang;

        String param(String name) {
            if (json != null && json.get(name) != null) {
                return json.getString(name);
            }
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }

        String param(String name, String dflt) {
            String v = param(name);
            return v == null || v.isEmpty() ? dflt : v;
        }

        int intParam(String name, int dflt) {
            try {
                return Integer.parseInt(param(name, String.valueOf(dflt)).trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static void params(String raw, Map<String, String> into) {
        if (raw == null) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(decode(pair.substring(0, eq)).trim(), decode(pair.substring(eq + 1)));
            } else if (!pair.isEmpty()) {
                into.put(decode(pair).trim(), "");
            }
        }
    }

    Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.exchange = ex;
        r.path = decode(ex.getRequestURI().getRawPath()).trim();
        String raw = ex.getRequestURI().getRawQuery();
        if (r.path.endsWith("/MEAPRESTServlet") && raw != null && raw.startsWith("service=")) {
            int amp = raw.indexOf('&');
            r.service = decode(amp < 0 ? raw.substring(8) : raw.substring(8, amp));
            String rest = amp < 0 ? "" : raw.substring(amp + 1);
            if (rest.startsWith("method=")) {
                rest = rest.substring(rest.indexOf('&') + 1);
            }
            int q = rest.indexOf('?');
            r.backend = decode(q < 0 ? rest : rest.substring(0, q)).trim();
            params(q < 0 ? null : rest.substring(q + 1), r.query);
        } else {
            params(raw, r.query);
        }
        r.bytes = ex.getRequestBody().readAllBytes();
        if (!r.backend.equals("upload")) {
            r.body = new String(r.bytes, StandardCharsets.UTF_8).trim();
            if (r.body.startsWith("{")) {
                try {
                    r.json = JSON.parseObject(r.body, Feature.OrderedField);
                } catch (RuntimeException e) {
                    r.json = null;
                }
            } else if (r.body.startsWith("serviceNoList=")) {
                r.form.put("serviceNoList", r.body.substring(14).trim().startsWith("[") ? r.body.substring(14) : decode(r.body.substring(14)));
            } else if (r.body.contains("=")) {
                params(r.body, r.form);
            }
        }
        String user = ex.getRequestHeaders().getFirst("X-W3M-User");
        if (user == null || user.isEmpty()) {
            user = r.param("w3User", r.param("w3account", HostSettings.get("user.account")));
        }
        r.user = user.toLowerCase(Locale.ROOT);
        String lang = ex.getRequestHeaders().getFirst("X-W3M-Language");
        lang = lang != null ? lang : r.param("language", r.param("lang", HostSettings.get("language")));
        r.lang = lang.toLowerCase(Locale.ROOT).startsWith("c") || lang.toLowerCase(Locale.ROOT).startsWith("zh") ? "zh" : "en";
        return r;
    }

    void handle(HttpExchange ex) throws IOException {
        Resp out;
        Req r = null;
        try {
            r = parse(ex);
            Object o = route(r);
            out = o instanceof Resp ? (Resp) o : new Resp(200, "application/json;charset=UTF-8",
                    (o instanceof String ? (String) o : JSON.toJSONString(o)).getBytes(StandardCharsets.UTF_8));
        } catch (Resp e) {
            out = e;
        } catch (Exception e) {
            e.printStackTrace();
            out = Resp.error(500, String.valueOf(e));
        }
        System.out.println("platform: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " [" + (r == null ? "" : r.user)
                + "] -> " + out.status);
        out.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.getResponseHeaders().set("Content-Type", out.type);
        ex.sendResponseHeaders(out.status, out.body.length == 0 ? -1 : out.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out.body);
        }
    }

    Object route(Req r) throws Exception {
        if (r.path.endsWith("/m/Service/MEAPRESTServlet")) {
            switch (r.service) {
                case "mchat_service":
                    return mchat(r);
                case "mchatToken":
                    return token(r);
                case "edm":
                    return edm(r);
                case "w3mbm":
                    return png("room:" + seg(r.backend, 4), 120);
                case "mcontact":
                    return mcontact(r);
                case "mcontactaes":
                    return mcontactaes(r);
                case "hxplatform":
                case "hxplatform_uat":
                    return hxplatform(r);
                case "w3-uniportal-comment":
                    return comments(r);
                default:
                    throw Resp.error(404, "no service " + r.service);
            }
        }
        if (r.path.endsWith("/m/Service/PersonServlet")) {
            return personServlet(r);
        }
        if (r.path.startsWith("/platform/")) {
            return platform(r);
        }
        if (r.path.isEmpty() || r.path.equals("/") || r.path.equals(URI.create(gateway).getPath())) {
            return whiteList(r);
        }
        throw Resp.error(404, "no route " + r.path);
    }

    static String seg(String path, int index) {
        String[] s = path.split("/");
        return index < s.length ? s[index] : "";
    }

    static String last(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    // ---------------------------------------------------------------- mchat_service: rooms, history, users, offline items

    Object mchat(Req r) throws Exception {
        String b = r.backend;
        if (b.startsWith("rest/mucchat/rooms/myRooms")) {
            JSONArray items = new JSONArray();
            for (String room : admin.rooms()) {
                Map<String, String> aff = admin.affiliations(room);
                if (aff != null && aff.containsKey(r.user)) {
                    items.add(room(room, aff));
                }
            }
            return obj("items", items);
        } else if (b.startsWith("rest/mucchat/rooms/conference/")) {
            String room = XmppAdmin.roomLocal(b.substring("rest/mucchat/rooms/conference/".length()));
            Map<String, String> aff = admin.affiliations(room);
            if (aff == null || admin.info(room) == null) {
                throw Resp.error(404, "no room " + room);
            }
            return room(room, aff);
        } else if (b.startsWith("rest/mucchat/members/roomMemberAndAdmin")) {
            Map<String, String> aff = admin.affiliations(r.param("roomId", ""));
            JSONArray out = new JSONArray();
            if (aff != null) {
                aff.forEach((account, type) -> out.add(obj("userName", account, "jid", account + "@" + admin.domain,
                        "userType", "owner".equals(type) ? "admin" : "member")));
            }
            return out;
        } else if (b.startsWith("rest/mucchat/chatlogs")) {
            return chatLogs(r);
        } else if (b.startsWith("rest/mucchat/latelychatlogs")) {
            return latelyLogs(r);
        } else if (b.startsWith("prest/users/route/")) {
            String account = XmppAdmin.roomLocal(b.substring("prest/users/route/".length()));
            JSONObject p = store.person(account) != null ? store.person(account) : store.personByEmployee(account);
            account = p != null ? p.getString("w3account") : account;
            List<String> online = account.isEmpty() ? null : admin.onlineResources(account);
            return online == null ? obj() : obj("lastLoginDate", online.isEmpty() ? store.seen(account)
                    : DataStore.format(System.currentTimeMillis()), "lastLoginSite", admin.domain);
        } else if (b.startsWith("rest/pubsub/node/myLatestOfflinePubsubItems")) {
            JSONArray out = new JSONArray();
            String account = XmppAdmin.roomLocal(r.param("jid", r.user));
            long since = DataStore.parseTime(r.param("logTime", "0"));
            for (JSONObject node : store.nodes()) {
                String id = node.getString("nodeID");
                if (store.follows(account, id)) {
                    List<JSONObject> items = items(id, since);
                    if (!items.isEmpty()) {
                        out.add(obj("nodeId", id, "jid", r.param("jid", ""), "logTime", items.get(0).getLongValue("creationDate")));
                    }
                }
            }
            return out.isEmpty() ? "[]" : out;
        } else if (b.startsWith("rest/pubsub/node/getOfflinePubsubItems")) {
            JSONArray out = new JSONArray();
            String account = XmppAdmin.roomLocal(r.param("jid", r.user));
            long since = DataStore.parseTime(r.param("logTime", "0"));
            for (String id : r.param("nodeIdList", "").split(",")) {
                if (!id.trim().isEmpty() && store.follows(account, id.trim())) {
                    out.add(obj("nodeId", id.trim(), "pubsubItems", items(id.trim(), since)));
                }
            }
            return out.isEmpty() ? "[]" : out;
        } else if (b.startsWith("prest/edoc/soainfo")) {
            return token(r);
        }
        throw Resp.error(404, "no mchat_service route " + b);
    }

    /** A room as the module reads it, from disco, the affiliation lists and the archive. */
    JSONObject room(String room, Map<String, String> aff) throws Exception {
        JSONObject info = admin.info(room);
        String name = info == null ? "" : info.getString("name");
        // any member may rename, an owner's name setting aside: the latest rename of the archive wins
        List<JSONObject> logs = admin.archive(room);
        for (JSONObject log : logs) {
            JSONObject event = log.getString("body").startsWith("{") ? JSON.parseObject(log.getString("body")) : null;
            if (event != null && "ROOM_RENAME".equals(event.getString("type")) && event.getString("roomName") != null) {
                name = event.getString("roomName");
            }
        }
        if (!roomCreated.containsKey(room)) {
            roomCreated.put(room, logs.isEmpty() ? System.currentTimeMillis() : logs.get(0).getLongValue("time"));
        }
        // a room nobody named has the backend's default name, which the app shows as "unnamed group"
        return obj("name", room, "naturalName", name.isEmpty() ? "Temporary Group" : name, "description", info == null ? "" : info.getString("description"),
                "num", aff.size(), "publicRoom", info == null ? 0 : info.getIntValue("public"), "creationDate", roomCreated.get(room));
    }

    String senderName(String account, String lang) {
        JSONObject p = store.person(account);
        return p == null ? account : store.name(p, lang);
    }

    /** C4: one page of messages older than logTime ("00" + ms), newest first. */
    Object chatLogs(Req r) throws Exception {
        long before = Long.parseLong("0" + r.param("logTime", "0").replaceFirst("^0+", ""));
        int pageSize = r.intParam("pageSize", 15);
        int page = r.intParam("currPage", 1);
        List<JSONObject> older = newestFirst(admin.archive(r.param("roomName", "")));
        older.removeIf(e -> before > 0 && e.getLongValue("time") >= before);
        JSONArray items = new JSONArray();
        for (JSONObject e : older.subList(Math.min(older.size(), (page - 1) * pageSize), Math.min(older.size(), page * pageSize))) {
            items.add(obj("messageId", e.getString("id"), "sender", e.getString("account"),
                    "nickName", senderName(e.getString("account"), r.lang), "logTime", e.getLongValue("time"),
                    "contentType", e.getString("type"), "body", e.getString("body")));
        }
        return obj("pageSize", pageSize, "totalCount", older.size(), "pageNum", page, "items", items);
    }

    /** C5: per room of the user, the newest messages after logTime and how many of them others sent. */
    Object latelyLogs(Req r) throws Exception {
        long after = DataStore.parseTime(r.param("logTime", "0"));
        int need = r.intParam("needCount", 15);
        JSONArray items = new JSONArray();
        for (String room : admin.rooms()) {
            Map<String, String> aff = admin.affiliations(room);
            if (aff == null || !aff.containsKey(r.user)) {
                continue;
            }
            List<JSONObject> newer = newestFirst(admin.archive(room));
            newer.removeIf(e -> e.getLongValue("time") <= after);
            if (newer.isEmpty()) {
                continue;
            }
            JSONArray logs = new JSONArray();
            for (JSONObject e : newer.subList(0, Math.min(need, newer.size()))) {
                logs.add(obj("messageId", e.getString("id"), "sendTime", e.getLongValue("time"), "content", e.getString("body"),
                        "senderName", senderName(e.getString("account"), r.lang), "senderId", e.getString("account"),
                        "contentType", e.getString("type")));
            }
            long unread = newer.stream().filter(e -> !r.user.equalsIgnoreCase(e.getString("account"))).count();
            items.add(obj("name", room, "chatLogCount", unread, "chatLogs", logs));
        }
        return obj("items", items);
    }

    /** Archive entries newest first (entries of one second keep their reverse archive order). */
    static List<JSONObject> newestFirst(List<JSONObject> archive) {
        List<JSONObject> out = new ArrayList<>(archive);
        java.util.Collections.reverse(out);
        out.sort(Comparator.comparingLong((JSONObject e) -> e.getLongValue("time")).reversed());
        return out;
    }

    /** A node's items newer than since, newest first: {id, payload, creationDate}. */
    List<JSONObject> items(String nodeId, long since) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject it : admin.nodeItems(nodeId)) {
            JSONObject payload = JSON.parseObject(it.getString("payload"), Feature.OrderedField);
            long t = DataStore.parseTime(payload.getString("CreateTime"));
            if (t > since) {
                out.add(obj("id", it.getString("id"), "payload", "<entry xmlns=\"" + XmppAdmin.NS + "\">" + it.getString("payload") + "</entry>",
                        "creationDate", t));
            }
        }
        out.sort(Comparator.comparingLong((JSONObject e) -> e.getLongValue("creationDate")).reversed());
        return out;
    }

    // ---------------------------------------------------------------- EDM documents

    Object token(Req r) {
        return obj("token", store.token(r.user));
    }

    Object edm(Req r) throws Exception {
        String user = store.tokenUser(r.query.get("token"));
        if (user == null) {
            throw Resp.error(401, "bad token");
        }
        if (r.backend.equals("upload")) {
            if (r.bytes.length == 0) {
                throw Resp.error(400, "empty document");
            }
            return store.putDocument(null, r.query.getOrDefault("docName", "document"),
                    r.query.getOrDefault("docType", "hw_common_iresource"), r.bytes, user);
        }
        if (!r.backend.equals("download")) {
            throw Resp.error(404, "no edm route " + r.backend);
        }
        String docId = r.query.get("docId");
        byte[] doc = store.document(docId);
        if (doc == null) {
            throw Resp.error(404, "no document " + docId);
        }
        JSONObject meta = store.documentMeta(docId);
        String name = meta.getString("docName");
        String type = name.matches("(?i).*\\.(png)$") ? "image/png" : name.matches("(?i).*\\.(jpe?g)$") ? "image/jpeg"
                : name.matches("(?i).*\\.txt$") ? "text/plain;charset=UTF-8" : "application/octet-stream";
        String range = r.exchange.getRequestHeaders().getFirst("Range");
        long from = range != null && range.matches("bytes=\\d+-.*") ? Long.parseLong(range.substring(6, range.indexOf('-'))) : 0;
        if (from > 0 && from >= doc.length) {
            throw Resp.error(416, "range past the end");
        }
        Resp out = new Resp(from > 0 ? 206 : 200, type, java.util.Arrays.copyOfRange(doc, (int) from, doc.length));
        if (from > 0) {
            out.headers.put("Content-Range", "bytes " + from + "-" + (doc.length - 1) + "/" + doc.length);
        }
        out.headers.put("Content-Disposition", "attachment; filename=\"" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "\"");
        return out;
    }

    // ---------------------------------------------------------------- mcontact: people, phone book, hotlines, white list, mail

    Object mcontact(Req r) throws Exception {
        switch (last(r.backend)) {
            case "findHrUserList": {
                JSONArray list = new JSONArray();
                JSONArray accounts = r.json == null ? null : r.json.getJSONArray("w3accountList");
                JSONArray numbers = r.json == null ? null : r.json.getJSONArray("employeeNumberList");
                for (int i = 0; accounts != null && i < accounts.size(); i++) {
                    JSONObject p = store.person(accounts.getString(i));
                    if (p != null) {
                        list.add(store.contact(p));
                    }
                }
                for (int i = 0; numbers != null && i < numbers.size(); i++) {
                    JSONObject p = store.personByEmployee(numbers.getString(i).replaceFirst("^[A-Za-z]+", ""));
                    if (p != null) {
                        list.add(store.contact(p));
                    }
                }
                return obj("list", list);
            }
            case "findBatchHWUserList": {
                List<String> matched = new ArrayList<>();
                for (String number : r.param("contacts", "").split(",")) {
                    String digits = number.replaceAll("\\D", "");
                    if (digits.length() < 7) {
                        continue;
                    }
                    for (JSONObject p : store.people()) {
                        String phones = (p.getString("personMobileCodeAll") + "/" + p.getString("personPhoneCodeAll")).replaceAll("[^\\d/]", "");
                        for (String phone : phones.split("/")) {
                            if (!phone.isEmpty() && (digits.endsWith(phone) || phone.endsWith(digits))
                                    && !matched.contains(p.getString("w3account")) && !p.getString("w3account").equalsIgnoreCase(r.user)) {
                                matched.add(p.getString("w3account"));
                            }
                        }
                    }
                }
                return obj("batchId", store.addBatch(r.user, matched));
            }
            case "findBatchHWUserInfoList": {
                JSONObject batch = store.batch(r.param("batchId", ""));
                JSONArray list = new JSONArray();
                for (int i = 0; batch != null && i < batch.getJSONArray("accounts").size(); i++) {
                    list.add(store.contact(store.person(batch.getJSONArray("accounts").getString(i))));
                }
                return obj("list", list);
            }
            case "findContactList": {
                JSONObject me = store.person(r.param("w3account", r.user));
                JSONArray out = new JSONArray();
                JSONArray outlook = me == null ? null : me.getJSONArray("outlook");
                for (int i = 0; outlook != null && i < outlook.size(); i++) {
                    if (store.person(outlook.getString(i)) != null) {
                        out.add(store.contactOld(store.person(outlook.getString(i))));
                    }
                }
                return out.isEmpty() ? "[]" : out;
            }
            case "findCallLinesNew":
                return hotlines(r);
            case "findCallLine": {
                for (JSONObject h : store.list("hotlines")) {
                    if (h.getString("serviceCallId").equals(r.param("serviceCallId"))) {
                        return hotline(h, r.lang);
                    }
                }
                throw Resp.error(404, "no hotline " + r.param("serviceCallId"));
            }
            case "findCityCountry": {
                JSONArray list = new JSONArray();
                for (JSONObject c : store.list("locations")) {
                    JSONArray cities = new JSONArray();
                    for (Object o : c.getJSONArray("cities")) {
                        JSONObject city = (JSONObject) o;
                        cities.add(obj("ccCode", city.getString("ccCode"), "fatherCode", c.getString("ccCode"), "nameEn", city.getString("nameEn"),
                                "nameZh", city.getString("nameZh"), "time", city.getString("time"), "childrenList", new JSONArray()));
                    }
                    list.add(obj("ccCode", c.getString("ccCode"), "fatherCode", "", "nameEn", c.getString("nameEn"), "nameZh", c.getString("nameZh"),
                            "time", c.getString("time"), "childrenList", cities));
                }
                return obj("list", list);
            }
            case "downLoad":
                return png("hotline:" + r.param("serviceCallId", ""), 120);
            case "listBrowserByLastDate":
                return whiteList(r);
            case "MsgShareServlet":
            case "emailShareServlet":
                return mail(r);
            default:
                throw Resp.error(404, "no mcontact route " + r.backend);
        }
    }

    /** K5: the place's hotlines changed after lastUpdateDate (deletions only on an incremental read). */
    Object hotlines(Req r) {
        long since = DataStore.parseTime(r.param("lastUpdateDate"));
        String country = r.param("country", "");
        String city = r.param("city", "");
        long newest = since;
        JSONArray list = new JSONArray();
        for (JSONObject h : store.list("hotlines")) {
            if (!h.getString("country").equals(country) || !city.isEmpty() && !city.equals(h.getString("city"))) {
                continue;
            }
            long modified = DataStore.parseTime(h.getString("modified"));
            newest = Math.max(newest, modified);
            if (modified > since && (since > 0 || !"0".equals(h.getString("status")))) {
                list.add(hotline(h, r.lang));
            }
        }
        return obj("time", newest > 0 ? DataStore.format(newest) : "", "list", list);
    }

    JSONObject hotline(JSONObject h, String lang) {
        JSONObject o = new JSONObject(true);
        o.putAll(h);
        o.remove("modified");
        o.remove("country");
        o.remove("city");
        o.put("language", lang);
        o.put("regionCode", h.getString("country"));
        o.put("repOfficeCode", h.getString("country"));
        o.put("officeCode", h.getString("city"));
        for (JSONObject c : store.list("locations")) {
            if (c.getString("ccCode").equals(h.getString("country"))) {
                o.put("regionNameEn", c.getString("nameEn"));
                o.put("regionNameZh", c.getString("nameZh"));
                o.put("repOfficeNameEn", c.getString("nameEn"));
                o.put("repOfficeNameZh", c.getString("nameZh"));
                for (Object city : c.getJSONArray("cities")) {
                    if (((JSONObject) city).getString("ccCode").equals(h.getString("city"))) {
                        o.put("officeNameEn", ((JSONObject) city).getString("nameEn"));
                        o.put("officeNameZh", ((JSONObject) city).getString("nameZh"));
                    }
                }
            }
        }
        return o;
    }

    /** K9: white-list entries changed after lastUpdateDate. */
    Object whiteList(Req r) {
        long since = DataStore.parseTime(r.param("lastUpdateDate"));
        JSONArray out = new JSONArray();
        for (JSONObject w : store.list("whiteList")) {
            if (DataStore.parseTime(w.getString("lastUpdateDate")) > since) {
                out.add(obj("id", w.getIntValue("id"), "url", w.getString("url"), "status", w.getString("status")));
            }
        }
        return out.isEmpty() ? "[]" : out;
    }

    /** K10/K11: a mail share; recorded when every receiver exists. */
    Object mail(Req r) throws Exception {
        JSONObject receiver = r.param("receiver") == null ? null : JSON.parseObject(r.param("receiver"));
        List<String> to = new ArrayList<>();
        if (receiver != null && receiver.getJSONArray("w3account") != null) {
            for (Object a : receiver.getJSONArray("w3account")) {
                if (store.person(String.valueOf(a)) == null) {
                    return obj("result", "0", "resultMsg", "unknown receiver " + a);
                }
                to.add(store.person(String.valueOf(a)).getString("personMail"));
            }
        } else if (receiver != null && receiver.getString("roomId") != null) {
            Map<String, String> aff = admin.affiliations(receiver.getString("roomId"));
            if (aff == null) {
                return obj("result", "0", "resultMsg", "unknown room " + receiver.getString("roomId"));
            }
            for (String a : aff.keySet()) {
                if (store.person(a) != null) {
                    to.add(store.person(a).getString("personMail"));
                }
            }
        }
        if (to.isEmpty()) {
            return obj("result", "0", "resultMsg", "no receiver");
        }
        JSONObject mail = obj("time", DataStore.format(System.currentTimeMillis()), "route", last(r.backend), "sender", r.user,
                "to", to, "from", r.param("from", ""), "msgType", r.param("msgType", ""), "msgData", r.param("msgData", ""));
        return obj("result", "1", "resultMsg", "sent", "mailId", store.addMail(mail));
    }

    // ---------------------------------------------------------------- mcontactaes: organisation (encrypted result)

    Object mcontactaes(Req r) throws Exception {
        switch (last(r.backend)) {
            case "listUserDeptInfo": {
                JSONArray out = new JSONArray();
                for (JSONObject d : store.depts()) {
                    if (r.user.equalsIgnoreCase(d.getString("managerAccount")) && !"0".equals(d.getString("state"))) {
                        out.add(obj("deptCode", d.getString("deptCode"), "deptName", d.getString("deptName"), "deptType", "N",
                                "deptManager", d.getString("managerAccount"), "deptLevel", d.getIntValue("deptLevel")));
                    }
                }
                for (JSONObject g : store.groups()) {
                    if (g.getJSONArray("managers").contains(r.user) || g.getJSONArray("members").contains(r.user)) {
                        out.add(obj("deptCode", g.getString("deptCode"), "deptName", g.getString("deptName"), "deptType", "C",
                                "deptManager", String.join(",", g.getJSONArray("managers").toJavaList(String.class)), "deptLevel", 1));
                    }
                }
                return obj("result", encrypt(out.toJSONString()));
            }
            case "listDeptInfo": {
                long since = DataStore.parseTime(r.param("lastUpdateDate"));
                long newest = since;
                JSONArray list = new JSONArray();
                for (JSONObject d : store.depts()) {
                    long t = DataStore.parseTime(d.getString("lastUpdateDate"));
                    newest = Math.max(newest, t);
                    if (t > since || since == 0) {
                        JSONObject m = store.person(d.getString("managerAccount"));
                        list.add(obj("deptCode", d.getString("deptCode"), "deptName", d.getString("deptName"),
                                "managerAccount", d.getString("managerAccount"), "managerName", m == null ? "" : store.name(m, r.lang),
                                "higherDeptCode", d.getString("higherDeptCode"), "deptLevel", d.getIntValue("deptLevel"),
                                "workmatesCount", store.people().stream().filter(p -> d.getString("deptCode").equals(p.getString("deptCode"))).count(),
                                "childDeptCount", store.depts().stream().filter(c -> d.getString("deptCode").equals(c.getString("higherDeptCode"))).count(),
                                "state", d.getString("state")));
                    }
                }
                return obj("result", encrypt(obj("lastUpdateDate", DataStore.format(newest), "list", list).toJSONString()));
            }
            case "listCurrDeptUserInfo":
            case "listPersonalOrgUserInfo": {
                String code = r.param("deptCode", "");
                List<JSONObject> members = new ArrayList<>();
                if (last(r.backend).equals("listCurrDeptUserInfo")) {
                    members = store.people().stream().filter(p -> code.equals(p.getString("deptCode"))).collect(Collectors.toList());
                } else {
                    for (JSONObject g : store.groups()) {
                        if (g.getString("deptCode").equals(code)) {
                            for (Object a : g.getJSONArray("members")) {
                                if (store.person(String.valueOf(a)) != null) {
                                    members.add(store.person(String.valueOf(a)));
                                }
                            }
                        }
                    }
                }
                JSONArray rows = new JSONArray();
                members.forEach(p -> rows.add(store.userRow(p)));
                String text = obj("information", rows).toJSONString();
                return obj("result", encrypt(text), "version", Integer.toHexString(text.hashCode()));
            }
            default:
                throw Resp.error(404, "no mcontactaes route " + r.backend);
        }
    }

    static String encrypt(String text) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HostSettings.get("aes.key").getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    // ---------------------------------------------------------------- PersonServlet: directory search and photos

    Object personServlet(Req r) {
        String method = r.param("method", "").toUpperCase(Locale.ROOT);
        if (method.equals("GETPHOTO")) {
            return png("person:" + r.param("empNo", ""), r.intParam("photoSize", 120));
        }
        String value = r.param("value", "").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject p : store.people()) {
            JSONObject c = store.contact(p);
            String text = String.join(" ", c.getString("w3account"), c.getString("employeeNumber"), c.getString("englishName"),
                    c.getString("englishName").replace(" ", ""), c.getString("chineseName"), c.getString("personMail"),
                    c.getString("personMobileCodeAll")).toLowerCase(Locale.ROOT);
            if (!value.isEmpty() && text.contains(value)) {
                hits.add(c);
            }
        }
        if (method.equals("DEPT")) {
            Set<String> depts = new LinkedHashSet<>();
            hits.forEach(c -> depts.add(c.getString("deptName")));
            return obj("depts", new ArrayList<>(depts));
        }
        if (!method.equals("ISEARCH")) {
            throw Resp.error(404, "no PersonServlet method " + method);
        }
        String dept = r.param("dept", "");
        if (!dept.isEmpty()) {
            hits.removeIf(c -> !dept.equals(c.getString("deptName")));
        }
        int size = r.intParam("size", 20);
        int page = Math.max(1, r.intParam("page", 1));
        JSONArray members = new JSONArray();
        for (JSONObject c : hits.subList(Math.min(hits.size(), (page - 1) * size), Math.min(hits.size(), page * size))) {
            members.add(obj("employee_number", c.getString("employeeNumber"), "person_notes_cn", c.getString("notesEngName"),
                    "l1Dept", c.getString("deptL1Name"), "dept", c.getString("deptName"), "last_name", c.getString("chineseName"),
                    "pinyin_name", c.getString("englishName"), "english_name", c.getString("englishName"),
                    "person_mobile_code_all", c.getString("personMobileCodeAll"), "person_phone_code_all", c.getString("personPhoneCodeAll")));
        }
        return obj("totalNum", hits.size(), "members", members);
    }

    // ---------------------------------------------------------------- hxplatform: service numbers

    Object hxplatform(Req r) throws Exception {
        String user = r.user;
        switch (last(r.backend)) {
            case "findSaved": {
                JSONArray out = new JSONArray();
                store.nodes().stream().map(n -> n.getString("nodeID")).filter(id -> store.follows(user, id)).forEach(out::add);
                return obj("status", "success", "result", out);
            }
            case "getAllServiceNoInfo": {
                String list = r.param("serviceNoList", "[]");
                JSONArray out = new JSONArray();
                for (Object o : JSON.parseArray(list)) {
                    JSONObject want = (JSONObject) o;
                    JSONObject node = store.node(want.getString("serviceNodeId"));
                    if (node != null && !store.version(node).equals(want.getString("systemVersion"))) {
                        out.add(nodeDetails(node));
                    }
                }
                return out.isEmpty() ? "[]" : out;
            }
            case "find": {
                String q = r.param("serviceNoName", "").trim().toLowerCase(Locale.ROOT);
                List<JSONObject> hits = store.nodes().stream().filter(n -> q.isEmpty() || String.join(" ", n.getString("nodeID"),
                        n.getString("nodeName"), n.getString("nodeNameEn"), n.getString("description"), n.getString("descriptionEn"))
                        .toLowerCase(Locale.ROOT).contains(q)).collect(Collectors.toList());
                int size = Math.max(1, r.intParam("pageSize", 15));
                int page = Math.max(1, r.intParam("pageCurr", 1));
                JSONArray result = new JSONArray();
                for (JSONObject n : hits.subList(Math.min(hits.size(), (page - 1) * size), Math.min(hits.size(), page * size))) {
                    String id = n.getString("nodeID");
                    result.add(obj("nodeID", id, "nodeName", "zh".equals(r.lang) ? n.getString("nodeName") : n.getString("nodeNameEn"),
                            "nodeIcon", icon(id, 120), "isSubscribe", store.follows(user, id) ? "1" : "0", "isTop", n.getString("isTop"),
                            "isRequired", n.getString("isRequired"), "qrcodeBigUrl", icon("qr-" + id, 400), "qrcodeSmallUrl", icon("qr-" + id, 120),
                            "description", n.getString("description"), "descriptionEn", n.getString("descriptionEn"), "isOfficial", n.getString("isOfficial")));
                }
                return obj("result", obj("pageVO", obj("totalPages", (hits.size() + size - 1) / size, "curPage", page), "result", result));
            }
            case "addSubscribes":
            case "cancelSubscribes": {
                boolean follow = last(r.backend).equals("addSubscribes");
                JSONObject node = store.node(r.param("serviceNodeId"));
                if (node == null) {
                    return obj("status", "error", "result", obj("statusDesCn", "服务号不存在", "errorCode", "HX001"));
                }
                if (follow && !store.mayFollow(user, node)) {
                    return obj("status", "error", "result", obj("statusDesCn", "您没有权限关注该服务号", "errorCode", "HX016"));
                }
                if (store.follows(user, node.getString("nodeID")) != follow) {
                    store.setFollow(user, node.getString("nodeID"), follow);
                    bot.follow(user, node.getString("nodeID"), follow);
                }
                return obj("status", "success", "result", obj("statusDesCn", follow ? "关注成功" : "已取消关注", "errorCode", ""));
            }
            case "valiAuth": {
                String msgId = r.param("msgId", "");
                JSONObject node = store.node(r.param("serviceNodeId"));
                JSONObject news = null;
                for (JSONObject n : store.nodes()) {
                    for (Object o : n.getJSONArray("news") == null ? new JSONArray() : n.getJSONArray("news")) {
                        if (((JSONObject) o).getString("id").equals(msgId) && (node == null || node == n)) {
                            node = n;
                            news = (JSONObject) o;
                        }
                    }
                }
                if (node == null) {
                    return obj("isComment", "0", "result", "fail", "message", "unknown service number");
                }
                if (!store.mayFollow(user, node)) {
                    return obj("isComment", "0", "result", "fail", "message", "no permission");
                }
                String isComment = node.getString("isComment");
                JSONArray articles = news == null ? null : news.getJSONArray("Articles");
                if (articles != null && !articles.isEmpty()) {
                    isComment = articles.getJSONObject(0).getJSONObject("item").getString("isComment");
                }
                return obj("isComment", "1".equals(isComment) ? "1" : "0", "result", "success", "message", "");
            }
            case "findHistoryMsgs": {
                String nodeId = r.param("nodeId", "");
                if (store.node(nodeId) == null) {
                    return obj("errorInfo", "unknown service number " + nodeId);
                }
                List<JSONObject> all = items(nodeId, 0);
                int size = Math.max(1, r.intParam("pageSize", 10));
                int page = Math.max(1, r.intParam("currPage", 1));
                JSONArray items = new JSONArray();
                for (JSONObject it : all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size))) {
                    items.add(obj("payload", it.getString("payload"), "creationDate", it.getLongValue("creationDate")));
                }
                return obj("items", items, "totalCount", all.size());
            }
            default:
                throw Resp.error(404, "no hxplatform route " + r.backend);
        }
    }

    String icon(String key, int size) {
        return gateway + "/platform/image?key=" + URLEncoder.encode(key, StandardCharsets.UTF_8) + "&size=" + size;
    }

    /** A service number as the module reads it (URL fields URL-encoded). */
    JSONObject nodeDetails(JSONObject n) {
        JSONObject o = new JSONObject(true);
        String id = n.getString("nodeID");
        for (String k : new String[] {"nodeID", "nodeName", "nodeNameEn", "description", "descriptionEn", "nodeType", "isOfficial",
            "isRequired", "timeOutAfterGetNames", "timeOut1ForWaiting", "timeOut2ForWaiting", "timeOut1ForChat", "timeOut2ForChat"}) {
            if (n.containsKey(k)) {
                o.put(k, n.get(k));
            }
        }
        o.put("systemVersion", store.version(n));
        o.put("menu", store.menuText(n));
        o.put("nodeIcon", URLEncoder.encode(icon(id, 120), StandardCharsets.UTF_8));
        o.put("qrcodeBigUrl", URLEncoder.encode(icon("qr-" + id, 400), StandardCharsets.UTF_8));
        o.put("qrcodeSmallUrl", URLEncoder.encode(icon("qr-" + id, 120), StandardCharsets.UTF_8));
        return o;
    }

    // ---------------------------------------------------------------- w3-uniportal-comment: comments and likes

    Object comments(Req r) {
        String[] s = r.backend.split("/");
        if (s.length < 3) {
            throw Resp.error(404, "no comment route " + r.backend);
        }
        String doc = s[2];
        if (s[1].equals("likes")) {
            store.setLike(doc, r.user, "1".equals(r.param("status", "1")));
            return obj("status", "ok", "likeCount", store.likes(doc).size());
        }
        if (s.length > 3 && s[3].equals("summary")) {
            return obj("commentCount", store.comments(doc).size(), "likeCount", store.likes(doc).size(),
                    "like", store.likes(doc).containsKey(r.user) ? 1 : 0);
        }
        if (r.json != null && r.json.getString("content") != null) {
            if (r.json.getString("content").trim().isEmpty()) {
                throw Resp.error(400, "empty comment");
            }
            return store.addComment(doc, r.user, r.json);
        }
        long maxDate = DataStore.parseTime(r.param("maxDate"));
        int size = Math.max(1, r.intParam("size", 10));
        List<JSONObject> all = store.comments(doc);
        all.sort(Comparator.comparingLong((JSONObject c) -> c.getLongValue("date")).reversed());
        List<JSONObject> older = all.stream().filter(c -> maxDate <= 0 || c.getLongValue("date") < maxDate).collect(Collectors.toList());
        boolean lastPage = older.size() <= size;
        return obj("content", new JSONArray(new ArrayList<>(older.subList(0, Math.min(size, older.size())))),
                "totalElements", all.size(), "lastPage", lastPage, "last", lastPage);
    }

    // ---------------------------------------------------------------- /platform/: the stand-in's own routes

    Object platform(Req r) throws Exception {
        switch (r.path.substring("/platform/".length())) {
            case "status":
                return obj("status", "ok", "xmpp", admin.conn.isAuthenticated(), "people", store.people().size(),
                        "serviceNumbers", store.nodes().size());
            case "reload": {
                List<String> changed = store.reload();
                sync();
                for (String id : changed) {
                    bot.updated(id);
                }
                return obj("status", "ok", "updated", changed);
            }
            case "push": {
                if (r.json == null || store.node(r.json.getString("nodeId")) == null || r.json.getJSONObject("payload") == null) {
                    throw Resp.error(400, "body {nodeId, payload} with a known nodeId");
                }
                return bot.publish(r.json.getString("nodeId"), r.json.getJSONObject("payload"));
            }
            case "recommend": {
                List<JSONObject> details = new ArrayList<>();
                for (Object id : r.json == null || r.json.getJSONArray("nodeIds") == null ? new JSONArray() : r.json.getJSONArray("nodeIds")) {
                    JSONObject node = store.node(String.valueOf(id));
                    if (node == null) {
                        throw Resp.error(400, "unknown service number " + id);
                    }
                    JSONObject d = nodeDetails(node);
                    d.put("nodeName", "zh".equals(r.lang) ? node.getString("nodeName") : node.getString("nodeNameEn"));
                    d.put("isSubscribe", store.follows(r.param("account", r.user), node.getString("nodeID")) ? "1" : "0");
                    details.add(d);
                }
                if (details.isEmpty()) {
                    throw Resp.error(400, "body {account, nodeIds:[..]} with known nodeIds");
                }
                bot.recommend(r.param("account", r.user), details);
                return obj("status", "ok", "recommended", details.size());
            }
            case "mails":
                return store.mails();
            case "image":
                return png(r.param("key", ""), Math.min(1024, Math.max(8, r.intParam("size", 120))));
            case "media": {
                JSONObject meta = store.documentMeta(r.param("docId"));
                return meta == null ? obj("code", "0") : obj("code", "1", "url", gateway
                        + "/m/Service/MEAPRESTServlet?service=edm&download?token=" + store.token(r.user) + "&docId=" + meta.getString("docId"));
            }
            case "article":
                return article(r.param("nodeId", ""), r.param("messageDataId", ""), store.node(r.param("nodeId", "")) == null
                        ? new ArrayList<>() : admin.nodeItems(r.param("nodeId", "")));
            default:
                throw Resp.error(404, "no route " + r.path);
        }
    }

    /** The web page of a news item (what PicLink opens): one of the data file's, or one pushed to the node since. */
    Resp article(String nodeId, String id, List<JSONObject> pushed) {
        JSONObject node = store.node(nodeId);
        String title = null;
        String text = "";
        JSONArray news = new JSONArray();
        news.addAll(node == null || node.getJSONArray("news") == null ? new JSONArray() : node.getJSONArray("news"));
        pushed.forEach(it -> news.add(JSON.parseObject(it.getString("payload"))));
        for (Object o : news) {
            JSONObject n = (JSONObject) o;
            if (n.getString("id").equals(id)) {
                JSONArray a = n.getJSONArray("Articles");
                JSONObject item = a == null || a.isEmpty() ? null : a.getJSONObject(0).getJSONObject("item");
                title = item != null ? item.getString("Title") : node.getString("nodeNameEn");
                text = item != null ? item.getString("Description") : n.getString("Content");
            }
        }
        if (title == null) {
            throw Resp.error(404, "no article " + nodeId + "/" + id);
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1><p>" + esc(text) + "</p><p><small>" + esc(node.getString("nodeNameEn")) + "</small></p></body></html>";
        return new Resp(200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Placeholder picture: one colour per key (a disc on a square), PNG. */
    static Resp png(String key, int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((key.hashCode() & 0xffff) / 65535f, 0.45f, 0.75f));
        g.fillRect(0, 0, size, size);
        g.setColor(Color.WHITE);
        g.fillOval(size / 4, size / 4, size / 2, size / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw Resp.error(500, e.toString());
        }
        return new Resp(200, "image/png", out.toByteArray());
    }
}
