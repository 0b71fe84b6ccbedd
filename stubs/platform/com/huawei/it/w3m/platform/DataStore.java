/*
 * Stand-in for the backend's databases behind the gateway (directory, organisation, hotlines, white list,
 * service numbers, comments and likes, mail share, the EDM document store): read from the data file
 * stubs/platform/data.json, with every write (follows, comments, likes, mails, phone-book jobs, documents)
 * kept in run/platform (state.json and docs/) so later reads and later runs see it.
 */
package com.huawei.it.w3m.platform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Keeps two JSON trees. data is re-parsed from the data file on each reload, with {gateway}
 * replaced, and indexed into the people, depts and nodes maps. state is loaded once and written
 * back whole by save after every change. Most public methods are synchronized on the instance.
 * person, node and a present likes entry return the stored objects themselves, so a caller's edits
 * change the in-memory store.
 */
public class DataStore {

    private final Path dataFile;
    private final Path stateDir;
    private final String gateway;
    private JSONObject data;
    private JSONObject state;
    private final Map<String, JSONObject> people = new LinkedHashMap<>();
    private final Map<String, JSONObject> depts = new LinkedHashMap<>();
    private final Map<String, JSONObject> nodes = new LinkedHashMap<>();

    public DataStore(Path dataFile, Path stateDir, String gateway) throws IOException {
        this.dataFile = dataFile;
        this.stateDir = stateDir;
        this.gateway = gateway;
        Files.createDirectories(stateDir.resolve("docs"));
        Path stateFile = stateDir.resolve("state.json");
        state = Files.exists(stateFile)
                ? JSON.parseObject(Files.readString(stateFile), Feature.OrderedField) : new JSONObject(true);
        // Adds any missing state section, so later getJSONObject calls on these keys do not return
        // null.
        for (String k : new String[] {"follows", "comments", "likes", "batches", "docs", "tokens", "seen"}) {
            if (state.getJSONObject(k) == null) {
                state.put(k, new JSONObject(true));
            }
        }
        if (state.getJSONArray("mails") == null) {
            state.put("mails", new JSONArray());
        }
        reload();
    }

    /** (Re)reads the data file; returns the ids of service numbers whose details changed. */
    public synchronized List<String> reload() throws IOException {
        Map<String, String> oldVersions = new LinkedHashMap<>();
        for (JSONObject n : nodes.values()) {
            oldVersions.put(n.getString("nodeID"), version(n));
        }
        String text = Files.readString(dataFile).replace("{gateway}", gateway);
        data = JSON.parseObject(text, Feature.OrderedField);
        people.clear();
        depts.clear();
        nodes.clear();
        for (JSONObject p : list("people")) {
            people.put(p.getString("w3account").toLowerCase(Locale.ROOT), p);
        }
        for (JSONObject d : list("departments")) {
            depts.put(d.getString("deptCode"), d);
        }
        for (JSONObject n : list("serviceNumbers")) {
            nodes.put(n.getString("nodeID"), n);
        }
        // A seed document is written only when its file is missing, so a document stored at run
        // time under the same id survives a reload.
        for (JSONObject d : list("documents")) {
            if (!Files.exists(docPath(d.getString("docId")))) {
                putDocument(d.getString("docId"), d.getString("docName"), d.getString("docType"),
                        d.getString("text").getBytes(StandardCharsets.UTF_8), "");
            }
        }
        List<String> changed = new ArrayList<>();
        // Only ids present both before and after are compared, so added or removed service numbers
        // are not reported, and the first load reports none because nodes starts empty.
        oldVersions.forEach((id, v) -> {
            if (nodes.containsKey(id) && !v.equals(version(nodes.get(id)))) {
                changed.add(id);
            }
        });
        return changed;
    }

    private void save() {
        try {
            Files.writeString(stateDir.resolve("state.json"), JSON.toJSONString(state, SerializerFeature.PrettyFormat));
        } catch (IOException e) {
            System.err.println("platform: cannot write state: " + e);
        }
    }

    public synchronized List<JSONObject> list(String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = data.getJSONArray(key);
        for (int i = 0; a != null && i < a.size(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    // ---- people and organisation ----

    public synchronized List<JSONObject> people() {
        return new ArrayList<>(people.values());
    }

    public synchronized JSONObject person(String account) {
        return account == null ? null : people.get(account.toLowerCase(Locale.ROOT));
    }

    public synchronized JSONObject personByEmployee(String number) {
        for (JSONObject p : people.values()) {
            if (p.getString("employeeNumber").equalsIgnoreCase(number)) {
                return p;
            }
        }
        return null;
    }

    public synchronized JSONObject dept(String code) {
        return code == null ? null : depts.get(code);
    }

    public synchronized List<JSONObject> depts() {
        return new ArrayList<>(depts.values());
    }

    public String name(JSONObject p, String lang) {
        return "zh".equalsIgnoreCase(lang) ? p.getString("chineseName") : p.getString("englishName");
    }

    /** The level-1 department above (or at) code. */
    public synchronized JSONObject topDept(String code) {
        JSONObject d = dept(code);
        while (d != null && dept(d.getString("higherDeptCode")) != null) {
            d = dept(d.getString("higherDeptCode"));
        }
        return d;
    }

    /** Contact in the camelCase form. */
    public synchronized JSONObject contact(JSONObject p) {
        JSONObject c = new JSONObject(true);
        c.putAll(p);
        c.remove("password");
        c.remove("outlook");
        JSONObject d = dept(p.getString("deptCode"));
        JSONObject top = topDept(p.getString("deptCode"));
        JSONObject manager = d == null ? null : person(d.getString("managerAccount"));
        // A person who manages their own department gets the higher department's manager instead,
        // or themselves when there is no higher department.
        if (manager == p && d != null) {
            JSONObject up = dept(d.getString("higherDeptCode"));
            manager = up == null ? p : person(up.getString("managerAccount"));
        }
        c.put("deptName", d == null ? "" : d.getString("deptName"));
        c.put("deptL1Name", top == null ? "" : top.getString("deptName"));
        c.put("upperDeptCode", d == null ? "" : d.getString("higherDeptCode"));
        c.put("isManager", d != null && p.getString("w3account").equalsIgnoreCase(d.getString("managerAccount")) ? "1" : "0");
        c.put("currManagerNumber", manager == null ? "" : manager.getString("employeeNumber"));
        c.put("managerLastName", manager == null ? "" : manager.getString("chineseName"));
        c.put("managerEnglishName", manager == null ? "" : manager.getString("englishName"));
        c.put("personDisplayName", p.getString("englishName"));
        c.put("notesEngName", p.getString("englishName") + " " + p.getString("employeeNumber"));
        c.put("notesChmName", p.getString("chineseName") + " " + p.getString("employeeNumber"));
        return c;
    }

    /** Contact in the old snake_case form. */
    public synchronized JSONObject contactOld(JSONObject p) {
        JSONObject c = contact(p);
        JSONObject o = new JSONObject(true);
        o.put("w3account", c.getString("w3account"));
        o.put("employee_number", c.getString("employeeNumber"));
        o.put("l1_name", c.getString("deptL1Name"));
        o.put("name", c.getString("deptName"));
        o.put("dept_code", c.getString("deptCode"));
        o.put("sex", c.getString("sex"));
        o.put("org_manager_number", c.getString("currManagerNumber"));
        o.put("person_mail", c.getString("personMail"));
        o.put("person_location", c.getString("personLocation"));
        o.put("person_room", c.getString("personRoom"));
        o.put("person_phone_code", c.getString("personPhoneCodeAll"));
        o.put("person_mobile_code", c.getString("personMobileCodeAll"));
        o.put("person_notes_eng_name", c.getString("notesEngName"));
        o.put("person_notes_cn", c.getString("notesChmName"));
        o.put("person_travel_code", c.getString("personTravelCode"));
        o.put("person_difference_time", c.getString("personDifferenceTime"));
        o.put("last_name", c.getString("chineseName"));
        o.put("english_name", c.getString("englishName"));
        o.put("person_display_name", c.getString("personDisplayName"));
        o.put("manager_last_name", c.getString("managerLastName"));
        o.put("manager_english_name", c.getString("managerEnglishName"));
        return o;
    }

    /** Department member row. */
    public synchronized JSONObject userRow(JSONObject p) {
        JSONObject c = contact(p);
        JSONObject r = new JSONObject(true);
        for (String k : new String[] {"w3account", "employeeNumber", "currManagerNumber", "chineseName", "englishName",
            "deptL1Name", "deptName", "deptCode", "upperDeptCode"}) {
            r.put(k, c.getString(k));
        }
        r.put("notesName", c.getString("notesEngName"));
        r.put("personMobileCode", c.getString("personMobileCodeAll"));
        r.put("personPhoneCode", c.getString("personPhoneCodeAll"));
        return r;
    }

    /** Custom groups (organisation type C) the data file holds. */
    public List<JSONObject> groups() {
        return list("customGroups");
    }

    // ---- service numbers ----

    public synchronized List<JSONObject> nodes() {
        return new ArrayList<>(nodes.values());
    }

    public synchronized JSONObject node(String id) {
        return id == null ? null : nodes.get(id);
    }

    /** Version of a service number's details: changes whenever its entry in the data file changes. */
    public String version(JSONObject node) {
        // news and followers are removed before hashing, so changing only those leaves the version
        // as it was.
        JSONObject copy = new JSONObject(true);
        copy.putAll(node);
        copy.remove("news");
        copy.remove("followers");
        CRC32 crc = new CRC32();
        crc.update(JSON.toJSONString(copy).getBytes(StandardCharsets.UTF_8));
        return Long.toHexString(crc.getValue());
    }

    /** Menu as the app stores it: array of {order,name,cmd,children}, each cmd a JSON text. */
    public String menuText(JSONObject node) {
        JSONArray menu = node.getJSONArray("menu") == null ? new JSONArray()
                : (JSONArray) JSON.parse(node.getJSONArray("menu").toJSONString(), Feature.OrderedField);
        for (int i = 0; i < menu.size(); i++) {
            JSONObject m = menu.getJSONObject(i);
            if (m.get("cmd") instanceof JSONObject) {
                m.put("cmd", m.getJSONObject("cmd").toJSONString());
            }
            JSONArray children = m.getJSONArray("children");
            for (int j = 0; children != null && j < children.size(); j++) {
                JSONObject c = children.getJSONObject(j);
                if (c.get("cmd") instanceof JSONObject) {
                    c.put("cmd", c.getJSONObject("cmd").toJSONString());
                }
            }
        }
        return menu.toJSONString();
    }

    public synchronized List<String> followers(String nodeId) {
        JSONArray f = state.getJSONObject("follows").getJSONArray(nodeId);
        if (f == null) {
            JSONObject n = node(nodeId);
            f = n == null || n.getJSONArray("followers") == null ? new JSONArray() : n.getJSONArray("followers");
        }
        return f.toJavaList(String.class);
    }

    public synchronized boolean follows(String account, String nodeId) {
        return followers(nodeId).stream().anyMatch(a -> a.equalsIgnoreCase(account));
    }

    public synchronized void setFollow(String account, String nodeId, boolean follow) {
        List<String> f = new ArrayList<>(followers(nodeId));
        f.removeIf(a -> a.equalsIgnoreCase(account));
        if (follow) {
            f.add(account.toLowerCase(Locale.ROOT));
        }
        state.getJSONObject("follows").put(nodeId, new JSONArray(new ArrayList<>(f)));
        save();
    }

    /** May account follow the node: nodes with allowedDepts admit people of those departments (and below). */
    public synchronized boolean mayFollow(String account, JSONObject node) {
        JSONArray allowed = node.getJSONArray("allowedDepts");
        if (allowed == null || allowed.isEmpty()) {
            return true;
        }
        JSONObject p = person(account);
        // Walks from the person's department up through higherDeptCode, so a listed department
        // also admits everyone below it; an unknown account is refused.
        for (JSONObject d = p == null ? null : dept(p.getString("deptCode")); d != null; d = dept(d.getString("higherDeptCode"))) {
            if (allowed.contains(d.getString("deptCode"))) {
                return true;
            }
        }
        return false;
    }

    // ---- comments and likes, keyed by the article's MD5 ----

    public synchronized List<JSONObject> comments(String docKey) {
        JSONArray a = state.getJSONObject("comments").getJSONArray(docKey);
        return a == null ? new ArrayList<>() : a.toJavaList(JSONObject.class);
    }

    public synchronized JSONObject addComment(String docKey, String account, JSONObject body) {
        JSONObject p = person(account);
        JSONObject c = new JSONObject(true);
        c.put("id", UUID.randomUUID().toString());
        c.put("docId", docKey);
        c.put("content", body.getString("content"));
        c.put("userName", p == null ? account : p.getString("englishName") + " " + p.getString("employeeNumber"));
        c.put("employeeNumber", p == null ? "" : p.getString("employeeNumber"));
        c.put("w3account", account);
        c.put("from", body.getOrDefault("from", ""));
        c.put("date", System.currentTimeMillis());
        c.put("goodCount", 0);
        c.put("status", "1");
        c.put("url", body.getOrDefault("url", ""));
        c.put("docName", body.getOrDefault("docName", ""));
        JSONArray a = state.getJSONObject("comments").getJSONArray(docKey);
        if (a == null) {
            a = new JSONArray();
            state.getJSONObject("comments").put(docKey, a);
        }
        a.add(c);
        save();
        return c;
    }

    public synchronized JSONObject likes(String docKey) {
        JSONObject l = state.getJSONObject("likes").getJSONObject(docKey);
        return l == null ? new JSONObject() : l;
    }

    public synchronized void setLike(String docKey, String account, boolean like) {
        JSONObject l = state.getJSONObject("likes").getJSONObject(docKey);
        if (l == null) {
            l = new JSONObject(true);
            state.getJSONObject("likes").put(docKey, l);
        }
        if (like) {
            l.put(account.toLowerCase(Locale.ROOT), System.currentTimeMillis());
        } else {
            l.remove(account.toLowerCase(Locale.ROOT));
        }
        save();
    }

    // ---- mail share log, phone-book jobs ----

    public synchronized int addMail(JSONObject mail) {
        JSONArray mails = state.getJSONArray("mails");
        mails.add(mail);
        save();
        return mails.size();
    }

    public synchronized JSONArray mails() {
        return state.getJSONArray("mails");
    }

    public synchronized int addBatch(String owner, List<String> accounts) {
        JSONObject batches = state.getJSONObject("batches");
        // Ids count up from the number of stored batches: 1 for the first, 2 for the next, and so
        // on.
        int id = batches.size() + 1;
        JSONObject b = new JSONObject(true);
        b.put("owner", owner);
        b.put("accounts", accounts);
        batches.put(String.valueOf(id), b);
        save();
        return id;
    }

    public synchronized JSONObject batch(String id) {
        return state.getJSONObject("batches").getJSONObject(id);
    }

    /** First time the platform saw an account as an IM user (kept across runs). */
    public synchronized String seen(String account) {
        JSONObject seen = state.getJSONObject("seen");
        String key = account.toLowerCase(Locale.ROOT);
        if (!seen.containsKey(key)) {
            seen.put(key, format(System.currentTimeMillis()));
            save();
        }
        return seen.getString(key);
    }

    // ---- documents (EDM) and their tokens ----

    public synchronized String token(String account) {
        JSONObject tokens = state.getJSONObject("tokens");
        for (Map.Entry<String, Object> e : tokens.entrySet()) {
            if (account.equalsIgnoreCase(String.valueOf(e.getValue()))) {
                return e.getKey();
            }
        }
        // Each account keeps one token: an existing one is reused, and only otherwise is a new
        // 32-hex-character one made.
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, account);
        save();
        return t;
    }

    public synchronized String tokenUser(String token) {
        return token == null ? null : state.getJSONObject("tokens").getString(token);
    }

    private Path docPath(String docId) {
        return stateDir.resolve("docs").resolve(docId.replaceAll("[^A-Za-z0-9_.-]", "_"));
    }

    public synchronized JSONObject putDocument(String docId, String name, String type, byte[] bytes, String owner) throws IOException {
        if (docId == null) {
            docId = "DOC" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.ROOT);
        }
        Files.write(docPath(docId), bytes);
        JSONObject meta = new JSONObject(true);
        meta.put("docId", docId);
        meta.put("docName", name);
        meta.put("docType", type);
        meta.put("fileSize", bytes.length);
        meta.put("owner", owner);
        meta.put("time", System.currentTimeMillis());
        state.getJSONObject("docs").put(docId, meta);
        save();
        return meta;
    }

    public synchronized JSONObject documentMeta(String docId) {
        return docId == null ? null : state.getJSONObject("docs").getJSONObject(docId);
    }

    public synchronized byte[] document(String docId) throws IOException {
        return documentMeta(docId) == null ? null : Files.readAllBytes(docPath(docId));
    }

    // ---- times ----

    public static String format(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ms);
    }

    /** Parses "yyyy-MM-dd HH:mm:ss" (12-hour "hh" texts parse the same way) or epoch ms; 0 when empty or unreadable. */
    public static long parseTime(String s) {
        if (s == null || s.trim().isEmpty()) {
            return 0;
        }
        s = s.trim();
        // Nine or more digits are read as epoch milliseconds, so "123456789" gives 123456789;
        // shorter digit runs fall through to the date parse and give 0.
        if (s.matches("\\d{9,}")) {
            return Long.parseLong(s);
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
