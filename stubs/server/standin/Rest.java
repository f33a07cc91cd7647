package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;


import standin.State.Agent;
import standin.State.Session;
import standin.State.Wg;

/**
 * Stand-in for the customer-service REST API, its download host and its object store (OSS), on a
 * free loopback port: the token with HTTP Digest, developer config, satisfaction, SDR, timeouts,
 * visitor message history (what passed through the session rooms), the agent's visitor history,
 * CRM, tags and session tags, the evaluation invitation, knowledge search, workgroups, the STS token,
 * the DMS config, the version check with its file, and PUT/GET of objects under /oss/ signed
 * with issued STS credentials. Success is JSON code 200; an expired X-Token gives 401 in the
 * form (HTTP status or JSON code) its caller checks.
 */
final class Rest implements Http.Handler {
    static final long TOKEN_MILLIS = 2 * 60 * 60 * 1000L;
    private static final String CRM_BASE = "id,customerId,serviceId,userStatus,nickName,wechatNickName,userLevel,sex,city,province,"
            + "country,headImg,phone,mobile,address,qq,company,remark,email,createTime,lastServiceTime";
    private static final String[][] CRM_MAP = {{"NICK_NAME", "nickName"}, {"QQ", "qq"}, {"EMAIL", "email"}, {"COMPANY", "company"},
        {"REMARK", "remark"}, {"ADDRESS", "address"}, {"WECHAT_NAME", "wechatNickName"}, {"SEX", "sex"}, {"COUNTRY", "country"},
        {"CITY", "city"}, {"MOBILE", "mobile"}, {"PHONE", "phone"}, {"USER_LEVEL", "userLevel"}};
    private final State st;
    private final Xmpp xmpp;
    private Http server;
    private ExecutorService pool;
    int port;

    Rest(State st, Xmpp xmpp) {
        this.st = st;
        this.xmpp = xmpp;
    }

    void start() throws IOException {
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-rest");
                t.setDaemon(true);
                return t;
            }
        });
        server = new Http(this, pool);
        port = server.port();
    }

    void stop() {
        if (server != null) {
            try {
                server.stop();
            } catch (IOException ignored) {
            }
            pool.shutdownNow();
        }
    }

    String base() {
        return "http://127.0.0.1:" + port;
    }

    public void handle(Http.Exchange x) throws IOException {
        try {
            byte[] body = read(x.getRequestBody());
            synchronized (st) {
                route(x, body);
            }
        } catch (Exception e) {
            reply(x, 500, json("code", 500, "message", String.valueOf(e)));
        } finally {
            x.close();
        }
    }

    private void route(Http.Exchange x, byte[] body) throws Exception {
        String[] a;
        String in = new String(body, "UTF-8");
        Map<String, String> q = query(x);
        Agent user = st.tokenAgent(x.getRequestHeaders().getFirst("X-Token"));
        if ((a = at(x, "GET", "/")) != null) {
            reply(x, 200, json("code", 200, "timestamp", System.currentTimeMillis()));
        } else if ((a = at(x, "GET", "/rest/workgroup/token")) != null) {
            token(x);
        } else if ((a = at(x, "GET", "/rest/([^/]+)/([^/]+)/userconfig/configInfo")) != null) {
            reply(x, 200, new JSONObject(StandIns.dmsJson()));
        } else if ((a = at(x, "GET", "/rest/([^/]+)/([^/]+)/developer/config")) != null) {
            reply(x, 200, st.ent.equals(a[0]) ? json("code", 200, "developerConfig", st.seed.getJSONObject("developerConfig"))
                    : json("code", 404, "message", "no such application"));
        } else if ((a = at(x, "GET", "/rest/([^/]+)/([^/]+)/satisfy")) != null) {
            JSONObject s = st.seed.getJSONObject("satisfaction");
            JSONArray list = new JSONArray();
            for (int i = 0; i < s.getJSONArray("options").length(); i++) {
                JSONArray o = s.getJSONArray("options").getJSONArray(i);
                list.put(json("optionId", o.getInt(0), "optionText", o.getString(1)));
            }
            reply(x, 200, json("code", 200, "title", s.getString("title"), "thanksMsg", s.getString("thanksMsg"), "satisfyType",
                    s.getInt("satisfyType"), "satisfyList", list, "satisfyInvite", json("appFlag", s.getInt("inviteFlag")),
                    "satisfyThanks", json("appFlag", s.getInt("thanksFlag"))));
        } else if ((a = at(x, "PUT", "/rest/([^/]+)/([^/]+)/satisfy/([^/]+)")) != null) {
            Session s = st.sessions.get(a[2]);
            int option = new JSONObject(in).getInt("satisfyOptionId");
            boolean known = false;
            JSONArray o = st.seed.getJSONObject("satisfaction").getJSONArray("options");
            for (int i = 0; i < o.length(); i++) {
                known |= o.getJSONArray(i).getInt(0) == option;
            }
            if (s == null || !known || s.satisfy != null) {
                reply(x, 200, json("code", s == null ? 404 : known ? 403 : 400, "message", "satisfaction not accepted"));
            } else {
                s.satisfy = option;
                reply(x, 200, json("code", 200, "message", "success"));
            }
        } else if ((a = at(x, "POST", "/rest/([^/]+)/([^/]+)/timeout")) != null) {
            JSONArray l = new JSONArray(in);
            for (int i = 0; i < l.length(); i++) {
                st.timeouts.add(l.getJSONObject(i));
            }
            reply(x, 200, json("code", 200, "message", "success", "count", l.length()));
        } else if ((a = at(x, "POST", "/rest/([^/]+)/agents/([^/]+)/sessions/([^/]+)/sdr")) != null) {
            Session s = st.sessions.get(a[2]);
            if (s == null || !s.agent.email.equalsIgnoreCase(a[1])) {
                reply(x, 200, json("code", 404, "message", "no such session of this agent"));
            } else {
                s.sdr = new JSONObject(in);
                reply(x, 200, json("code", 200, "message", "success"));
            }
        } else if ((a = at(x, "GET", "/rest/([^/]+)/([^/]+)/users/([^/]+)/messages/mcs")) != null) {
            messages(x, a, q);
        } else if ((a = at(x, "(GET|POST|PUT)", "/rest/([^/]+)/([^/]+)/crm")) != null) {
            if (user == null) {
                reply(x, 200, json("code", 401, "message", "token expired"));
            } else {
                crm(x, a[0], a[2], q, in);
            }
        } else if ((a = at(x, "GET", "/rest/([^/]+)/([^/]+)/workgroups/([^/]+)/agents/([^/]+)/visitors")) != null) {
            if (user == null) {
                reply(x, 401, json("code", 401, "message", "token expired"));
            } else {
                visitors(x, a, q);
            }
        } else if ((a = at(x, "GET", "/rest/([^/]+)/([^/]+)/workgroups")) != null) {
            JSONArray l = new JSONArray();
            for (Wg g : st.wgs.values()) {
                if (g.app.equals(a[1])) {
                    l.put(json("workgroupName", g.name, "displayName", g.display, "jid", g.jid()));
                }
            }
            reply(x, user == null ? 401 : 200, user == null ? json("code", 401) : json("code", 200, "workgroups", l));
        } else if ((a = at(x, "POST", "/rest/([^/]+)/([^/]+)/robot/questions/list")) != null) {
            knowledge(x, user, new JSONObject(in));
        } else if ((a = at(x, "PUT", "/rest/([^/]+)/sessions/([^/]+)/([^/]+)/satisfy")) != null) {
            evaluationInvite(x, st.sessions.get(a[2]), "Y".equals(q.get("validateBySdr")));
        } else if ((a = at(x, "(GET|PUT)", "/rest/([^/]+)/sessions/([^/]+)")) != null) {
            sessionTag(x, user, a[0], st.sessions.get(a[2]), a[2], in);
        } else if ((a = at(x, "GET", "/rest/([^/]+)/settings/tags")) != null) {
            reply(x, user == null ? 401 : 200, user == null ? json("code", 401) : json("code", 200, "tags", st.seed.getJSONArray("tags")));
        } else if ((a = at(x, "GET", "/rest/([^/]+)/([^/]+)/userconfig/([^/]+)/stsToken")) != null) {
            sts(x, user);
        } else if ((a = at(x, "GET", "/rest/([^/]+)/([^/]+)/sdk/version")) != null) {
            JSONObject v = st.seed.getJSONObject("version");
            reply(x, 200, json("code", 200, "versionNbr", v.getString("versionNbr"), "filePath", base() + "/files/"
                    + v.getString("fileName"), "fileName", v.getString("fileName"), "fileSize", v.getInt("fileSize")));
        } else if ((a = at(x, "GET", "/files/([^/]+)")) != null) {
            JSONObject v = st.seed.getJSONObject("version");
            if (!v.getString("fileName").equals(a[0])) {
                reply(x, 404, json("code", 404));
                return;
            }
            byte[] file = new byte[v.getInt("fileSize")];
            for (int i = 0; i < file.length; i++) {
                file[i] = (byte) (i * 31 + v.getString("versionNbr").hashCode());
            }
            bytes(x, 200, "application/vnd.android.package-archive", file);
        } else if ((a = at(x, "(PUT|GET)", "/oss/([^/]+)/(.+)")) != null) {
            oss(x, a, body);
        } else {
            reply(x, 404, json("code", 404, "message", "no such resource " + x.getRequestMethod() + " " + x.getRequestURI()));
        }
    }

    /** GET /rest/workgroup/token: 401 with a Digest challenge, then the token for the agent whose digest matches. */
    private void token(Http.Exchange x) throws Exception {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        Map<String, String> d = new HashMap<String, String>();
        if (auth != null && auth.startsWith("Digest ")) {
            Matcher m = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]*)").matcher(auth.substring(7));
            while (m.find()) {
                d.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
            }
        }
        Agent a = d.containsKey("username") ? st.agentByEmail(d.get("username")) : null;
        if (d.containsKey("username") && a == null) {
            reply(x, 404, json("code", 404, "message", "user not exist"));
            return;
        }
        if (a != null && st.nonces.remove(d.get("nonce")) && st.realm.equals(d.get("realm"))) {
            String ha1 = md5(d.get("username") + ":" + st.realm + ":" + a.password);
            String ha2 = md5(x.getRequestMethod() + ":" + d.get("uri"));
            String expected = md5(ha1 + ":" + d.get("nonce") + ":" + d.get("nc") + ":" + d.get("cnonce") + ":" + d.get("qop") + ":" + ha2);
            if (expected.equalsIgnoreCase(d.get("response"))) {
                long now = System.currentTimeMillis();
                reply(x, 200, json("code", 200, "timestamp", now, "expires", TOKEN_MILLIS, "token", st.issueToken(a, TOKEN_MILLIS),
                        "username", st.ent + "#" + st.agentApp + "_" + a.user));
                return;
            }
        }
        String nonce = st.newId();
        st.nonces.add(nonce);
        x.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + st.realm + "\", qop=\"auth\", nonce=\"" + nonce
                + "\", opaque=\"" + md5(st.realm + nonce) + "\"");
        reply(x, 401, json("code", 401, "message", "unauthorized"));
    }

    private void messages(Http.Exchange x, String[] a, Map<String, String> q) throws Exception {
        String visitor = st.ent + "#" + a[1] + "_" + a[2] + "@" + st.domain;
        long before = q.containsKey("before") ? Long.parseLong(q.get("before")) : Long.MAX_VALUE;
        int[] limit = limit(q.get("limit"));
        List<JSONObject> hits = new ArrayList<JSONObject>();
        for (JSONObject l : st.logs) {
            if (l.getString("visitor").equalsIgnoreCase(visitor) && l.getLong("timestamp") <= before) {
                hits.add(l);
            }
        }
        JSONArray out = new JSONArray();
        int end = Math.max(0, hits.size() - limit[0]);
        for (int i = Math.max(0, end - limit[1]); i < end; i++) {
            JSONObject l = hits.get(i);
            out.put(json("id", l.get("id"), "type", l.get("type"), "from", l.get("from"), "to", l.get("to"), "timestamp",
                    l.get("timestamp"), "body", l.get("body")));
        }
        reply(x, 200, json("code", 200, "chatLogs", out));
    }

    private void visitors(Http.Exchange x, String[] a, Map<String, String> q) throws Exception {
        Map<String, List<Session>> byVisitor = new LinkedHashMap<String, List<Session>>();
        List<Session> all = new ArrayList<Session>(st.sessions.values());
        Collections.reverse(all);
        for (Session s : all) {
            if (s.agent.email.equalsIgnoreCase(a[3]) && s.wg.name.equals(a[2]) && s.wg.app.equals(a[1])) {
                String v = State.bare(s.visitor);
                if (!byVisitor.containsKey(v)) {
                    byVisitor.put(v, new ArrayList<Session>());
                }
                byVisitor.get(v).add(s);
            }
        }
        int[] limit = limit(q.get("limit"));
        JSONArray users = new JSONArray();
        int i = 0;
        for (List<Session> l : byVisitor.values()) {
            if (i++ >= limit[0] && users.length() < limit[1]) {
                Session s = l.get(0);
                users.put(json("visitor", State.bare(s.visitor), "agent", s.agent.bare(), "agentName", s.agent.name, "workgroupName",
                        s.wg.name, "workgroupDisplayName", s.wg.display, "serviceCount", l.size(), "ip", s.ip, "ipLocator",
                        s.ipLocator, "sequence", s.sequence, "resource", s.resource, "channelNo", s.channelNo, "channelName",
                        s.channelName, "channelType", s.channelType));
            }
        }
        reply(x, 200, json("code", 200, "users", users, "total", byVisitor.size()));
    }

    private void crm(Http.Exchange x, String method, String app, Map<String, String> q, String in) throws Exception {
        String userName = q.get("userName");
        JSONObject r = userName == null ? null : st.crm.get(app + "/" + userName);
        if ("POST".equals(method)) {
            if (r == null) {
                int n = st.next();
                r = json("id", "c" + n, "customerId", "CUS" + n, "serviceId", new JSONObject(in).optString("serviceId", st.ent),
                        "userStatus", 1, "userLevel", 1, "sex", 0, "createTime", now(), "lastServiceTime", now(), "extend", new JSONObject());
                for (String f : CRM_BASE.split(",")) {
                    r.put(f, r.opt(f) == null ? "" : r.opt(f));
                }
                st.crm.put(app + "/" + userName, r);
            }
            reply(x, 200, json("code", 200, "message", "success", "id", r.getString("id")));
        } else if ("GET".equals(method)) {
            if (r == null) {
                reply(x, 200, json("code", 404, "message", "no customer info"));
                return;
            }
            JSONObject base = new JSONObject();
            for (String f : CRM_BASE.split(",")) {
                base.put(f, r.get(f));
            }
            JSONArray fields = new JSONArray();
            JSONArray defs = st.seed.getJSONArray("crmFields");
            for (int i = 0; i < defs.length(); i++) {
                JSONObject d = defs.getJSONObject(i);
                String name = d.getString("mappingFieldName");
                Object v = d.getInt("isExtend") == 1 ? r.getJSONObject("extend").opt(name) : r.opt(property(name));
                JSONObject f = json("mappingFieldName", name, "type", d.getInt("type"), "title", d.getString("title"), "content", "",
                        "isShow", 1, "isQuery", 1, "enable", 1, "required", 0, "modify", 1, "orgName", st.ent, "isExtend",
                        d.getInt("isExtend"), "fieldValue", v == null ? "" : String.valueOf(v));
                if (d.has("options")) {
                    JSONArray opts = new JSONArray();
                    for (int j = 0; j < d.getJSONArray("options").length(); j++) {
                        JSONArray o = d.getJSONArray("options").getJSONArray(j);
                        opts.put(json("extendID", name, "optionText", o.getString(1), "optionValue", o.getInt(0)));
                    }
                    f.put("fieldOptions", opts);
                }
                fields.put(f);
            }
            reply(x, 200, json("code", 200, "customerInfoEntity", base, "extendEntities", fields));
        } else {
            JSONObject b = new JSONObject(in);
            for (JSONObject c : st.crm.values()) {
                r = c.getString("id").equals(b.optString("id")) ? c : r;
            }
            if (r == null) {
                reply(x, 200, json("code", 404, "message", "no customer info"));
                return;
            }
            for (JSONObject c : st.crm.values()) {
                String mobile = b.optString("mobile");
                if (c != r && mobile.length() > 0 && mobile.equals(c.optString("mobile"))) {
                    reply(x, 200, json("code", 403, "message", "number has exist"));
                    return;
                }
            }
            for (String f : CRM_BASE.split(",")) {
                if (b.has(f) && !"id".equals(f) && !"customerId".equals(f) && !"createTime".equals(f)) {
                    boolean number = "sex".equals(f) || "userLevel".equals(f) || "userStatus".equals(f);
                    String v = b.optString(f);
                    if (!number || v.matches("\\d+")) {
                        r.put(f, number ? (Object) Integer.valueOf(v) : v);
                    }
                }
            }
            JSONObject ext = b.optJSONObject("extendFields");
            for (java.util.Iterator<String> it = ext == null ? Collections.<String>emptyIterator() : ext.keys(); it.hasNext();) {
                String k = it.next();
                r.getJSONObject("extend").put(k, ext.get(k));
            }
            r.put("lastServiceTime", now());
            reply(x, 200, json("code", 200, "message", "success"));
        }
    }

    private void knowledge(Http.Exchange x, Agent user, JSONObject b) throws Exception {
        if (user == null) {
            reply(x, 200, json("code", 401, "message", "token expired"));
            return;
        }
        String term = b.optString("question").trim().toLowerCase();
        int size = Math.max(1, b.optInt("pageSize", 10)), page = Math.max(1, b.optInt("pageNo", 1));
        JSONArray k = st.seed.getJSONArray("knowledge"), list = new JSONArray();
        int hit = 0;
        for (int i = 0; i < k.length(); i++) {
            String question = k.getJSONArray(i).getString(0), answer = k.getJSONArray(i).getString(1);
            if ((question + " " + answer).toLowerCase().contains(term) && hit++ >= (page - 1) * size && list.length() < size) {
                list.put(json("Question", question, "Answer", answer));
            }
        }
        reply(x, 200, json("code", 200, "questionList", list, "total", hit, "pageNo", page));
    }

    private void evaluationInvite(Http.Exchange x, Session s, boolean bySdr) throws Exception {
        if (s == null) {
            reply(x, 200, json("code", 404, "message", "no such session"));
            return;
        }
        if (s.invited || s.satisfy != null) {
            reply(x, 200, json("code", 403, "message", "session evaluated"));
            return;
        }
        boolean replied = false;
        for (JSONObject l : st.logs) {
            replied |= s.sid.equals(l.getString("sessionId")) && s.agent.bare().equalsIgnoreCase(l.getString("from"));
        }
        if (bySdr && !replied) {
            reply(x, 200, json("code", 406, "message", "the agent has not replied in this session"));
            return;
        }
        s.invited = true;
        xmpp.workgroup.inviteEvaluation(s, st.seed.getJSONObject("satisfaction").getString("title"));
        reply(x, 200, json("code", 200, "message", "success"));
    }

    private void sessionTag(Http.Exchange x, Agent user, String method, Session s, String sid, String in) throws Exception {
        if (user == null) {
            reply(x, 401, json("code", 401, "message", "token expired"));
        } else if ("GET".equals(method)) {
            reply(x, 200, s == null ? json("code", 404, "message", "no such session")
                    : json("code", 200, "session", json("sessionId", s.sid, "tagId", s.tagId < 0 ? null : s.tagId, "remarks", s.remarks)));
        } else {
            JSONObject b = new JSONObject(in);
            String remarks = b.optString("remarks");
            boolean ok = s != null && tag(st.seed.getJSONArray("tags"), b.optInt("tagId", -1)) && remarks.length() <= 100;
            if (ok) {
                s.tagId = b.getInt("tagId");
                s.remarks = remarks;
            }
            reply(x, 200, json("code", 200, "receipt", json(sid, ok)));
        }
    }

    private static boolean tag(JSONArray tags, int id) throws Exception {
        for (int i = 0; i < tags.length(); i++) {
            JSONObject t = tags.getJSONObject(i);
            if (t.getInt("tagId") == id || t.has("childTags") && tag(t.getJSONArray("childTags"), id)) {
                return true;
            }
        }
        return false;
    }

    private void sts(Http.Exchange x, Agent user) throws Exception {
        if (user == null) {
            reply(x, 401, json("code", 401, "message", "token expired"));
            return;
        }
        long until = System.currentTimeMillis() + 60 * 60 * 1000L;
        String id = "STS." + st.newId(), secret = st.newId() + st.newId(), token = st.newId() + st.newId() + st.newId();
        st.sts.put(id, new String[] {secret, token, String.valueOf(until)});
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        reply(x, 200, json("code", 200, "accessKeyId", id, "accessKeySecret", secret, "securityToken", token, "expiration",
                f.format(new Date(until))));
    }

    /**
     * Object store, as the OSS stand-in signs its requests: Authorization "OSS id:base64(HMAC-SHA1(secret, method \n \n
     * content-type \n date \n x-oss-security-token:token \n /bucket/key))" with an issued, unexpired STS credential.
     */
    private void oss(Http.Exchange x, String[] a, byte[] body) throws Exception {
        String auth = x.getRequestHeaders().getFirst("Authorization"), token = x.getRequestHeaders().getFirst("x-oss-security-token");
        String type = "PUT".equals(a[0]) && x.getRequestHeaders().getFirst("Content-Type") != null
                ? x.getRequestHeaders().getFirst("Content-Type") : "";
        String[] c = auth == null || !auth.startsWith("OSS ") || !auth.contains(":") ? null : st.sts.get(auth.substring(4, auth.indexOf(':')));
        // The string to sign always has an empty Content-MD5 line, an empty Content-Type for a
        // GET, and the x-oss-security-token header as its only header line. OSS itself signs the
        // Content-MD5 and Content-Type headers that any request sends, and every x-oss- header, in
        // sorted order.
        String toSign = a[0] + "\n\n" + type + "\n" + x.getRequestHeaders().getFirst("Date") + "\nx-oss-security-token:" + token
                + "\n/" + a[1] + "/" + a[2];
        Mac mac = Mac.getInstance("HmacSHA1");
        if (c != null) {
            mac.init(new SecretKeySpec(c[0].getBytes("UTF-8"), "HmacSHA1"));
        }
        // This check never looks at how old the Date header is. OSS, by contrast, refuses a
        // request whose Date is more than 15 minutes off its own clock.
        if (c == null || !c[1].equals(token) || Long.parseLong(c[2]) < System.currentTimeMillis() || !auth.substring(auth.indexOf(':') + 1)
                .equals(java.util.Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes("UTF-8"))))) {
            // This 403, and the 404 below, come back as JSON. OSS reports its errors as an XML
            // body.
            reply(x, 403, json("code", 403, "message", "invalid STS credentials or signature"));
            return;
        }
        String key = a[1] + "/" + a[2];
        if ("PUT".equals(a[0])) {
            st.objects.put(key, body);
            // A successful PUT answers with a JSON body giving the key and size. OSS answers a
            // PutObject with an empty body and an ETag header.
            reply(x, 200, json("code", 200, "key", a[2], "size", body.length));
        } else if (st.objects.containsKey(key)) {
            bytes(x, 200, "application/octet-stream", st.objects.get(key));
        } else {
            reply(x, 404, json("code", 404, "message", "no such object"));
        }
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static String[] at(Http.Exchange x, String method, String regex) throws Exception {
        Matcher m = Pattern.compile(regex).matcher(x.getRequestURI().getRawPath());
        if (!x.getRequestMethod().matches(method) || !m.matches()) {
            return null;
        }
        String[] g = new String[m.groupCount() + 1];
        g[0] = x.getRequestMethod();
        for (int i = 1; i <= m.groupCount(); i++) {
            g[i] = URLDecoder.decode(m.group(i), "UTF-8");
        }
        return method.startsWith("(") ? g : java.util.Arrays.copyOfRange(g, 1, g.length);
    }

    private static Map<String, String> query(Http.Exchange x) throws Exception {
        Map<String, String> q = new HashMap<String, String>();
        String raw = x.getRequestURI().getRawQuery();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) {
                q.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
            }
        }
        return q;
    }

    /** "n,m": skip n, take m. */
    private static int[] limit(String l) {
        String[] p = l == null ? new String[] {"0", "20"} : l.split(",");
        return new int[] {Integer.parseInt(p[0].trim()), p.length > 1 ? Integer.parseInt(p[1].trim()) : 20};
    }

    private static String property(String mapping) {
        for (String[] m : CRM_MAP) {
            if (m[0].equals(mapping)) {
                return m[1];
            }
        }
        return mapping;
    }

    /** A JSON object of the given keys and values; null values are left out. */
    static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                if (kv[i + 1] != null) {
                    o.put((String) kv[i], kv[i + 1]);
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(Http.Exchange x, int status, JSONObject o) throws IOException {
        bytes(x, status, "application/json; charset=utf-8", o.toString().getBytes("UTF-8"));
    }

    private static void bytes(Http.Exchange x, int status, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        OutputStream out = x.getResponseBody();
        out.write(b);
        out.close();
    }
}
