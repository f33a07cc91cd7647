package standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the customer-service back end's data store, shared by the XMPP workgroup service and
 * the REST server: accounts, login tokens, online agents, the wait queue, sessions and what was said
 * in their rooms, CRM records, STS credentials and stored objects. Callers lock on the instance.
 */
final class State {
    final JSONObject seed;
    final String domain, ent, agentApp, realm;
    final Map<String, Agent> agents = new LinkedHashMap<String, Agent>();
    final Map<String, Wg> wgs = new LinkedHashMap<String, Wg>();
    final Map<String, String> visitors = new HashMap<String, String>();
    final Map<String, Agent> tokens = new HashMap<String, Agent>();
    final Map<String, Long> tokenExpiry = new HashMap<String, Long>();
    final Set<String> nonces = new HashSet<String>();
    final Map<String, String[]> sts = new HashMap<String, String[]>();
    final List<Entry> queue = new ArrayList<Entry>();
    final Map<String, Entry> transfers = new HashMap<String, Entry>();
    final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    final List<JSONObject> logs = new ArrayList<JSONObject>();
    final Map<String, JSONObject> crm = new LinkedHashMap<String, JSONObject>();
    final List<JSONObject> timeouts = new ArrayList<JSONObject>();
    final Map<String, byte[]> objects = new HashMap<String, byte[]>();
    private final SecureRandom random = new SecureRandom();
    private int counter;

    State(String json) throws JSONException {
        seed = new JSONObject(json);
        domain = seed.getString("domain");
        ent = seed.getString("enterprise");
        agentApp = seed.getString("agentApp");
        realm = seed.getString("realm");
        JSONArray a = seed.getJSONArray("workgroups");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            wgs.put(o.getString("name"), new Wg(o.getString("app"), o.getString("name"), o.getString("displayName")));
        }
        a = seed.getJSONArray("agents");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Agent ag = new Agent(o.getString("email"), o.getString("password"), o.getString("user"), o.getString("name"),
                    o.getInt("maxChats"));
            JSONArray g = o.getJSONArray("workgroups");
            for (int j = 0; j < g.length(); j++) {
                ag.groups.add(wgs.get(g.getString(j)));
            }
            ag.macros = o.optString("macros", null);
            agents.put(ag.node(), ag);
        }
        a = seed.getJSONArray("visitors");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            visitors.put(ent + "#" + o.getString("app") + "_" + o.getString("user"), o.getString("password"));
        }
        JSONObject p = seed.getJSONObject("pastSessions");
        for (int i = 1; i <= p.getInt("count"); i++) {
            Entry e = new Entry();
            e.sid = newId();
            e.wg = wgs.get(p.getString("workgroup"));
            e.visitor = ent + "#" + e.wg.app + "_" + p.getString("visitor") + i + "@" + domain;
            Session s = new Session(e, agentByEmail(p.getString("agent")));
            s.end = s.start;
            sessions.put(s.sid, s);
        }
    }

    final class Agent {
        final String email, password, user;
        String name, macros, full, mode = "available";
        int maxChats;
        Wg current;
        final List<Wg> groups = new ArrayList<Wg>();
        final Set<Wg> online = new HashSet<Wg>();

        Agent(String email, String password, String user, String name, int maxChats) {
            this.email = email;
            this.password = password;
            this.user = user;
            this.name = name;
            this.maxChats = maxChats;
        }

        String node() {
            return ent + "#" + agentApp + "_" + user;
        }

        String bare() {
            return node() + "@" + domain;
        }

        int chats() {
            int n = 0;
            for (Session s : sessions.values()) {
                n += s.agent == this && s.end == 0 ? 1 : 0;
            }
            return n;
        }

        boolean accepting() {
            return full != null && !online.isEmpty() && "available".equals(mode) && chats() < maxChats;
        }
    }

    final class Wg {
        final String app, name, display;

        Wg(String app, String name, String display) {
            this.app = app;
            this.name = name;
            this.display = display;
        }

        String jid() {
            return ent + "#" + app + "_" + name + "@workgroup." + domain;
        }

        List<Agent> members() {
            List<Agent> l = new ArrayList<Agent>();
            for (Agent a : agents.values()) {
                if (a.groups.contains(this)) {
                    l.add(a);
                }
            }
            return l;
        }
    }

    /** A visitor waiting in a queue, or (with session set) a transfer waiting for its target. */
    final class Entry {
        String sid, visitor, ip = "", ipLocator = "", sequence = "", resource = "", question = "";
        String channelNo = "", channelName = "", type, invitee, reason;
        int channelType;
        Wg wg;
        long joined = System.currentTimeMillis();
        Map<String, String> meta = new LinkedHashMap<String, String>();
        Agent offeredTo, from;
        Session session;
        final Set<Agent> declined = new HashSet<Agent>();
    }

    final class Session {
        final String sid;
        String visitor, ip, ipLocator, sequence, resource, question, channelNo, channelName, remarks;
        int channelType, tagId = -1;
        Integer satisfy;
        boolean invited;
        JSONObject sdr;
        Wg wg;
        Agent agent;
        final long start = System.currentTimeMillis();
        long end;

        Session(Entry e, Agent a) {
            sid = e.sid;
            visitor = e.visitor;
            ip = e.ip;
            ipLocator = e.ipLocator;
            sequence = e.sequence;
            resource = e.resource;
            question = e.question;
            channelNo = e.channelNo;
            channelName = e.channelName;
            channelType = e.channelType;
            wg = e.wg;
            agent = a;
        }

        String room() {
            return sid + "@wkgroup." + domain;
        }
    }

    static String bare(String jid) {
        int i = jid.indexOf('/');
        return i < 0 ? jid : jid.substring(0, i);
    }

    static String node(String jid) {
        int i = jid.indexOf('@');
        return i < 0 ? jid : jid.substring(0, i);
    }

    String newId() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Integer.toHexString(++counter);
    }

    int next() {
        return ++counter;
    }

    Agent agent(String jid) {
        return jid == null ? null : agents.get(node(bare(jid)).toLowerCase());
    }

    Agent agentByEmail(String email) {
        for (Agent a : agents.values()) {
            if (a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    Wg wg(String jid) {
        for (Wg g : wgs.values()) {
            if (g.jid().equalsIgnoreCase(bare(jid))) {
                return g;
            }
        }
        return null;
    }

    Entry queued(String visitorJid) {
        for (Entry e : queue) {
            if (bare(e.visitor).equalsIgnoreCase(bare(visitorJid))) {
                return e;
            }
        }
        return null;
    }

    Entry entry(String sid) {
        for (Entry e : queue) {
            if (e.sid.equals(sid)) {
                return e;
            }
        }
        return transfers.get(sid);
    }

    Session openSession(String visitorJid) {
        for (Session s : sessions.values()) {
            if (s.end == 0 && bare(s.visitor).equalsIgnoreCase(bare(visitorJid))) {
                return s;
            }
        }
        return null;
    }

    Session sessionOfRoom(String room) {
        Session s = sessions.get(node(room));
        return s != null && s.room().equalsIgnoreCase(room) ? s : null;
    }

    String issueToken(Agent a, long expires) {
        String t = newId() + newId();
        tokens.put(t, a);
        tokenExpiry.put(t, System.currentTimeMillis() + expires);
        return t;
    }

    Agent tokenAgent(String token) {
        Long until = token == null ? null : tokenExpiry.get(token);
        return until != null && until > System.currentTimeMillis() ? tokens.get(token) : null;
    }

    /** XMPP login: an agent's password is a live token issued to that agent, a visitor's its seed password. */
    boolean login(String node, String password) {
        Agent a = agents.get(node.toLowerCase());
        if (a != null) {
            return a == tokenAgent(password);
        }
        String pw = visitors.get(node.toLowerCase());
        return pw != null && pw.equals(password);
    }

    boolean exists(String node) {
        return node != null && (agents.containsKey(node.toLowerCase()) || visitors.containsKey(node.toLowerCase()));
    }
}
