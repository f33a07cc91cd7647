package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLText;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.protocol.StanzaProcessor;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.components.Component;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.PresenceStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.json.JSONObject;

import standin.State.Agent;
import standin.State.Entry;
import standin.State.Session;
import standin.State.Wg;

/**
 * Stand-in for the customer-service workgroup service at workgroup.&lt;domain&gt;, speaking the
 * workgroup protocol (http://jabber.org/protocol/workgroup, http://jivesoftware.com/protocol/workgroup)
 * the SDK and a plain Smack visitor speak: the agent's workgroups, agent presence and status, the
 * agent roster and agent-info, the visitor queue (join-queue, depart-queue, queue-status), offers to
 * available agents, offer-accept (session room created, agent and visitor invited), offer-revoke,
 * room transfer to an agent or a workgroup, recall, x-chat-sessions, personal macros, and the
 * session's end when the agent leaves its room with status "xOut". Stanzas arrive on Vysper's
 * relay thread; every step locks State.
 */
final class Workgroup extends DefaultModule implements Component, StanzaProcessor, Muc.Listener {
    static final String WG = "http://jabber.org/protocol/workgroup", JIVE = "http://jivesoftware.com/protocol/workgroup",
            MUC_USER = "http://jabber.org/protocol/muc#user", STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final int OFFER_SECONDS = 30;
    private final State st;
    private final Muc rooms;
    private ServerRuntimeContext ctx;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "standin-offers");
            t.setDaemon(true);
            return t;
        }
    });

    Workgroup(State st, Muc rooms) {
        this.st = st;
        this.rooms = rooms;
        rooms.listener = this;
    }

    public String getName() {
        return "workgroup";
    }

    public String getVersion() {
        return "1";
    }

    public String getSubdomain() {
        return "workgroup";
    }

    public StanzaProcessor getStanzaProcessor() {
        return this;
    }

    @Override
    public void initialize(ServerRuntimeContext c) {
        ctx = c;
    }

    void stop() {
        timer.shutdownNow();
    }

    public void processTLSEstablished(SessionContext s, SessionStateHolder h) {
    }

    public void processStanza(ServerRuntimeContext c, SessionContext s, Stanza stanza, SessionStateHolder h) {
        synchronized (st) {
            if ("iq".equals(stanza.getName())) {
                iq(stanza);
            } else if ("presence".equals(stanza.getName()) && stanza.getFrom() != null) {
                presence(stanza);
            }
        }
    }

    // ---- IQ requests -------------------------------------------------------------------------

    private void iq(Stanza iq) {
        String type = iq.getAttributeValue("type");
        XMLElement q = iq.getFirstInnerElement();
        if (q == null || !("get".equals(type) || "set".equals(type))) {
            return; // results and errors of pushed offers and revokes need no answer
        }
        String from = iq.getFrom().getFullQualifiedName();
        Agent a = st.agent(from);
        if (a != null && a.full != null) {
            a.full = from; // the connection the agent asks from is the one to invite and offer to
        }
        Wg wg = st.wg(iq.getTo().getFullQualifiedName());
        String n = q.getName();
        if ("workgroups".equals(n)) {
            if (a == null || a.groups.isEmpty()) {
                error(iq, "auth", "not-authorized", null);
                return;
            }
            StanzaBuilder b = result(iq).startInnerElement("workgroups", WG).addAttribute("jid", State.bare(from));
            for (Wg g : a.groups) {
                b.startInnerElement("workgroup", WG).addAttribute("jid", g.jid()).addAttribute("name", g.name)
                        .addAttribute("displayName", g.display).addAttribute("appName", g.app).endInnerElement();
            }
            send(b.endInnerElement().build());
        } else if (wg == null) {
            error(iq, "cancel", "item-not-found", null);
        } else if ("join-queue".equals(n)) {
            joinQueue(iq, q, wg);
        } else if ("depart-queue".equals(n)) {
            Entry e = st.queued(from);
            if (e == null) {
                error(iq, "cancel", "item-not-found", null);
                return;
            }
            send(result(iq).build());
            dequeue(e, "The visitor left the queue.");
        } else if (a == null || !a.groups.contains(wg) && !"x-chat-sessions".equals(n)) {
            error(iq, "auth", a == null ? "forbidden" : "item-not-found", null);
        } else if ("agent-status-request".equals(n)) {
            StanzaBuilder b = result(iq).startInnerElement(n, WG);
            for (Agent m : wg.members()) {
                b.startInnerElement("agent", WG).addAttribute("jid", m.bare()).startInnerElement("name", JIVE).addText(m.name)
                        .endInnerElement().endInnerElement();
            }
            send(b.endInnerElement().build());
            for (Agent m : wg.members()) {
                if (m.online.contains(wg)) {
                    send(agentPresence(m, wg, iq.getFrom()));
                }
            }
        } else if ("agent-status".equals(n)) {
            send(result(iq).startInnerElement(n, WG).addAttribute("jid", wg.jid()).startInnerElement("max-chats", WG)
                    .addText(String.valueOf(a.maxChats)).endInnerElement().endInnerElement().build());
        } else if ("agent-info".equals(n)) {
            if ("set".equals(type) && text(q, "name") != null) {
                a.name = text(q, "name");
                for (Agent m : wg.members()) {
                    if (m.online.contains(wg)) {
                        send(StanzaBuilder.createIQStanza(EntityImpl.parseUnchecked(wg.jid()), EntityImpl.parseUnchecked(m.full),
                                IQStanzaType.SET, "roster" + st.next()).startInnerElement("agent-status-request", WG)
                                .startInnerElement("agent", WG).addAttribute("jid", a.bare()).startInnerElement("name", JIVE)
                                .addText(a.name).endInnerElement().endInnerElement().endInnerElement().build());
                    }
                }
            }
            send("set".equals(type) ? result(iq).build()
                    : result(iq).startInnerElement(n, JIVE).startInnerElement("jid", JIVE).addText(a.bare()).endInnerElement()
                            .startInnerElement("name", JIVE).addText(a.name).endInnerElement().startInnerElement("max-chats", JIVE)
                            .addText(String.valueOf(a.maxChats)).endInnerElement().endInnerElement().build());
        } else if ("offer-accept".equals(n) || "offer-reject".equals(n)) {
            offerAnswer(iq, q, a, "offer-accept".equals(n));
        } else if ("transfer".equals(n)) {
            transfer(iq, q, a);
        } else if ("recall".equals(n)) {
            recall(iq, q, a, wg);
        } else if ("x-chat-sessions".equals(n) || "chat-sessions".equals(n)) {
            chatSessions(iq, q, n);
        } else if ("macros".equals(n)) {
            String model = text(q, "personalMacro");
            if ("set".equals(type)) {
                a.macros = model;
                send(result(iq).build());
            } else {
                String m = "true".equals(text(q, "personal")) ? a.macros : null;
                send(result(iq).startInnerElement(n, JIVE).startInnerElement("model", JIVE)
                        .addText(m != null ? m : "<macrogroup><title>" + ("true".equals(text(q, "personal")) ? "Personal" : "Global")
                                + "</title><macros></macros></macrogroup>").endInnerElement().endInnerElement().build());
            }
        } else {
            error(iq, "cancel", "feature-not-implemented", null);
        }
    }

    private void joinQueue(Stanza iq, XMLElement q, Wg wg) {
        String from = iq.getFrom().getFullQualifiedName();
        if (st.queued(from) != null) {
            error(iq, "cancel", "conflict", null);
            return;
        }
        Entry e = st.new Entry();
        e.sid = st.newId();
        e.visitor = from;
        e.wg = wg;
        e.resource = iq.getFrom().getResource() == null ? "" : iq.getFrom().getResource();
        e.sequence = String.valueOf(st.next());
        for (XMLElement x : q.getInnerElementsNamed("x")) {
            for (XMLElement f : x.getInnerElementsNamed("field")) {
                String v = text(f, "value");
                if (f.getAttributeValue("var") != null && v != null && !"FORM_TYPE".equals(f.getAttributeValue("var"))) {
                    e.meta.put(f.getAttributeValue("var"), v);
                }
            }
        }
        e.ip = opt(e.meta.get("ip"));
        e.ipLocator = opt(e.meta.get("ipLocator"));
        e.question = opt(e.meta.get("question"));
        e.channelNo = opt(e.meta.get("channelNo"));
        e.channelName = opt(e.meta.get("channelName"));
        e.channelType = e.meta.containsKey("channelType") ? Integer.parseInt(e.meta.get("channelType")) : 0;
        st.queue.add(e);
        send(result(iq).build());
        queueChanged(wg);
        dispatch(wg);
    }

    private void offerAnswer(Stanza iq, XMLElement q, Agent a, boolean accept) {
        Entry e = st.entry(q.getAttributeValue("id"));
        if (e == null || e.session != null && e.offeredTo != a) {
            error(iq, "cancel", "item-not-found", "The visitor is no longer waiting.");
            return;
        }
        if (e.session == null && !a.groups.contains(e.wg)) {
            error(iq, "auth", "forbidden", null);
            return;
        }
        send(result(iq).build());
        if (!accept) {
            e.declined.add(a);
            if (e.session != null) {
                transferFailed(e, "not-allowed");
            } else if (e.offeredTo == a) {
                e.offeredTo = null;
                dispatch(e.wg);
            }
        } else if (e.session != null) {
            Session s = e.session;
            Agent old = s.agent;
            st.transfers.remove(s.sid);
            s.agent = a;
            s.wg = e.wg;
            invite(s, a, "transfer", e.reason);
            rooms.kick(s.room(), old.bare(), e.reason == null ? "transferred" : e.reason);
            dispatch(old.current);
        } else {
            if (e.offeredTo != null && e.offeredTo != a) {
                revoke(e, "Taken by another agent.");
            }
            start(e, a, "other");
        }
    }

    private void transfer(Stanza iq, XMLElement q, Agent a) {
        XMLElement sessionEl = child(q, "session");
        String sid = sessionEl != null ? sessionEl.getAttributeValue("id") : text(q, "sessionID");
        Session s = sid == null ? null : st.sessions.get(sid);
        if (s == null || s.end != 0 || st.transfers.containsKey(sid)) {
            error(iq, "cancel", "item-not-found", null);
            return;
        }
        if (s.agent != a) {
            error(iq, "cancel", "not-allowed", null);
            return;
        }
        send(result(iq).build());
        Entry e = st.new Entry();
        e.sid = sid;
        e.session = s;
        e.from = a;
        e.visitor = s.visitor;
        e.wg = s.wg;
        e.type = q.getAttributeValue("type");
        e.invitee = text(q, "invitee");
        e.reason = text(q, "reason");
        Agent target = null;
        if ("workgroup".equals(e.type)) {
            e.wg = e.invitee == null ? null : st.wg(e.invitee);
            for (Agent m : e.wg == null ? new ArrayList<Agent>() : e.wg.members()) {
                if (m != a && m.online.contains(e.wg) && m.accepting() && (target == null || m.chats() < target.chats())) {
                    target = m;
                }
            }
            if (e.wg == null) {
                transferFailed(e, "item-not-found");
                return;
            }
        } else {
            target = e.invitee == null ? null : st.agent(e.invitee);
            if (target == null) {
                transferFailed(e, "item-not-found");
                return;
            }
            if (target == a) {
                transferFailed(e, "not-allowed");
                return;
            }
            target = target.accepting() ? target : null;
        }
        if (target == null) {
            transferFailed(e, "recipient-unavailable");
            return;
        }
        st.transfers.put(sid, e);
        offer(e, target);
    }

    private void recall(Stanza iq, XMLElement q, Agent a, Wg wg) {
        String visitor = attrOrText(q, "jid");
        visitor = visitor != null ? visitor : attrOrText(q, "userID");
        if (visitor == null || !visitor.contains("@")) {
            error(iq, "modify", "bad-request", null);
            return;
        }
        List<String> res = ctx.getResourceRegistry().getBoundResources(EntityImpl.parseUnchecked(State.bare(visitor)), true);
        Session open = st.openSession(visitor);
        Entry queued = st.queued(visitor);
        if (res.isEmpty()) {
            error(iq, "cancel", "not-allowed", "offline");
        } else if (open != null) {
            error(iq, "cancel", "not-allowed", "busy!@#" + open.sid);
        } else if (queued != null && !"confirm".equals(attrOrText(q, "action"))) {
            error(iq, "cancel", "not-allowed", "confirm!@#" + queued.sid);
        } else {
            Entry e = queued;
            if (e != null) {
                dequeue(e, "Recalled by an agent.");
            } else {
                e = st.new Entry();
                e.sid = st.newId();
                e.wg = wg;
                e.sequence = String.valueOf(st.next());
                for (Session s : st.sessions.values()) {
                    if (State.bare(s.visitor).equalsIgnoreCase(State.bare(visitor))) {
                        e.ip = s.ip;
                        e.ipLocator = s.ipLocator;
                        e.sequence = s.sequence;
                    }
                }
            }
            e.visitor = State.bare(visitor) + "/" + res.get(0);
            e.resource = res.get(0);
            e.channelNo = opt(attrOrText(q, "channelNo"));
            e.channelName = opt(attrOrText(q, "channelName"));
            send(result(iq).build());
            start(e, a, "recall");
        }
    }

    private void chatSessions(Stanza iq, XMLElement q, String n) {
        Agent a = st.agent(q.getAttributeValue("agentJID") != null ? q.getAttributeValue("agentJID")
                : iq.getFrom().getFullQualifiedName());
        if (a == null || a.groups.isEmpty()) {
            error(iq, "auth", "not-authorized", null);
            return;
        }
        int max = q.getAttributeValue("maxSessions") == null ? Integer.MAX_VALUE : Integer.parseInt(q.getAttributeValue("maxSessions"));
        StanzaBuilder b = result(iq).startInnerElement(n, JIVE);
        for (Session s : st.sessions.values()) {
            if (s.agent == a && s.end == 0 && max-- > 0) {
                b.startInnerElement("chat-session", JIVE);
                String[][] f = {{"date", String.valueOf(s.start)}, {"duration", String.valueOf(System.currentTimeMillis() - s.start)},
                    {"visitorsName", State.bare(s.visitor)}, {"visitorsEmail", ""}, {"sessionID", s.sid}, {"question", s.question},
                    {"ip", s.ip}, {"ipLocator", s.ipLocator}, {"sequence", s.sequence}, {"resource", s.resource},
                    {"evaluate", String.valueOf(s.invited || s.satisfy != null)}};
                for (String[] kv : f) {
                    b.startInnerElement(kv[0], JIVE).addText(opt(kv[1])).endInnerElement();
                }
                b.endInnerElement();
            }
        }
        send(b.endInnerElement().build());
    }

    // ---- presence: agents going online, changing status, leaving; visitors asking for availability

    private void presence(Stanza p) {
        String type = p.getAttributeValue("type");
        String from = p.getFrom().getFullQualifiedName();
        Agent a = st.agent(from);
        Wg wg = p.getTo().getNode() == null ? null : st.wg(p.getTo().getFullQualifiedName());
        if ("error".equals(type)) {
            return;
        }
        if (wg == null) { // the XMPP session of 'from' ended
            Entry e = st.queued(from);
            if (e != null && e.visitor.equals(from)) {
                dequeue(e, "The visitor went offline.");
            }
            if (a != null && from.equals(a.full)) {
                for (Wg g : new ArrayList<Wg>(a.online)) {
                    offline(a, g);
                }
            }
        } else if (a == null) {
            boolean open = false;
            for (Agent m : wg.members()) {
                open |= m.online.contains(wg);
            }
            send(StanzaBuilder.createPresenceStanza(p.getTo(), p.getFrom(), null, open ? null : PresenceStanzaType.UNAVAILABLE,
                    null, null).build());
        } else if (!a.groups.contains(wg)) {
            send(StanzaBuilder.createPresenceStanza(p.getTo(), p.getFrom(), null, PresenceStanzaType.ERROR, null, null)
                    .startInnerElement("error", "jabber:client").addAttribute("type", "auth")
                    .startInnerElement("forbidden", STANZAS).endInnerElement().endInnerElement().build());
        } else if ("unavailable".equals(type)) {
            offline(a, wg);
        } else {
            XMLElement status = child(p, "agent-status");
            String max = status == null ? null : text(status, "max-chats");
            a.maxChats = max != null ? Integer.parseInt(max) : a.maxChats;
            String show = text(p, "show");
            a.mode = show == null ? "available" : show;
            a.full = from;
            a.current = wg;
            a.online.add(wg);
            send(StanzaBuilder.createPresenceStanza(p.getTo(), p.getFrom(), null, null, null, null).build());
            for (Agent m : wg.members()) {
                if (m != a && m.online.contains(wg)) {
                    send(agentPresence(a, wg, EntityImpl.parseUnchecked(m.full)));
                }
            }
            queueTo(wg, a);
            dispatch(wg);
        }
    }

    private void offline(Agent a, Wg wg) {
        if (!a.online.remove(wg)) {
            return;
        }
        for (Agent m : wg.members()) {
            if (m != a && m.online.contains(wg)) {
                send(StanzaBuilder.createPresenceStanza(EntityImpl.parseUnchecked(a.full), EntityImpl.parseUnchecked(m.full), null,
                        PresenceStanzaType.UNAVAILABLE, null, null).startInnerElement("agent-status", WG)
                        .addAttribute("jid", wg.jid()).endInnerElement().build());
            }
        }
        for (Entry e : new ArrayList<Entry>(st.queue)) {
            if (e.offeredTo == a && e.wg == wg) {
                revoke(e, "The agent went offline.");
                dispatch(wg);
            }
        }
        if (a.online.isEmpty()) {
            a.full = null;
        }
    }

    private Stanza agentPresence(Agent m, Wg wg, Entity to) {
        return StanzaBuilder.createPresenceStanza(EntityImpl.parseUnchecked(m.full), to, null, null,
                "available".equals(m.mode) ? null : m.mode, null).startInnerElement("agent-status", WG)
                .addAttribute("jid", wg.jid()).startInnerElement("max-chats", WG).addText(String.valueOf(m.maxChats))
                .endInnerElement().endInnerElement().build();
    }

    // ---- queue, offers, sessions ---------------------------------------------------------------

    /** Offers each waiting visitor of the workgroup to the least busy agent who accepts chats. */
    private void dispatch(Wg wg) {
        for (Entry e : new ArrayList<Entry>(st.queue)) {
            if (e.wg != wg || e.offeredTo != null) {
                continue;
            }
            Agent best = null;
            for (Agent m : wg.members()) {
                if (m.online.contains(wg) && m.accepting() && !e.declined.contains(m) && (best == null || m.chats() < best.chats())) {
                    best = m;
                }
            }
            if (best != null) {
                offer(e, best);
            }
        }
    }

    private void offer(final Entry e, final Agent to) {
        e.offeredTo = to;
        String visitor = State.bare(e.visitor);
        StanzaBuilder b = StanzaBuilder.createIQStanza(EntityImpl.parseUnchecked((to.current != null ? to.current : e.wg).jid()),
                EntityImpl.parseUnchecked(to.full), IQStanzaType.SET, "offer" + st.next()).startInnerElement("offer", WG)
                .addAttribute("jid", visitor);
        b.startInnerElement("timeout", WG).addText(String.valueOf(OFFER_SECONDS)).endInnerElement()
                .startInnerElement("session", JIVE).addAttribute("id", e.sid).endInnerElement()
                .startInnerElement("user", JIVE).addAttribute("id", visitor).endInnerElement();
        Map<String, String> meta = new LinkedHashMap<String, String>(e.meta);
        meta.put("ip", e.ip);
        meta.put("ipLocator", e.ipLocator);
        meta.put("sequence", e.sequence);
        meta.put("resource", e.resource);
        metadata(b, meta);
        if (e.session == null) {
            b.startInnerElement("user-request", WG).endInnerElement();
        } else {
            b.startInnerElement("transfer", WG).addAttribute("type", e.type == null ? "user" : e.type)
                    .startInnerElement("session", JIVE).addAttribute("id", e.sid).endInnerElement();
            attrsText(b, "invitee", e.invitee, "inviter", e.from.bare(), "room", e.session.room(), "reason", e.reason);
            b.endInnerElement();
        }
        send(b.endInnerElement().build());
        timer.schedule(new Runnable() {
            public void run() {
                synchronized (st) {
                    if (e.offeredTo == to && st.entry(e.sid) == e) {
                        e.declined.add(to);
                        if (e.session != null) {
                            transferFailed(e, "gone");
                        } else {
                            revoke(e, "The offer timed out.");
                            dispatch(e.wg);
                        }
                    }
                }
            }
        }, OFFER_SECONDS, TimeUnit.SECONDS);
    }

    private void revoke(Entry e, String reason) {
        Agent a = e.offeredTo;
        e.offeredTo = null;
        if (a == null || a.full == null) {
            return;
        }
        send(StanzaBuilder.createIQStanza(EntityImpl.parseUnchecked((a.current != null ? a.current : e.wg).jid()),
                EntityImpl.parseUnchecked(a.full), IQStanzaType.SET, "revoke" + st.next()).startInnerElement("offer-revoke", WG)
                .addAttribute("jid", State.bare(e.visitor)).startInnerElement("reason", WG).addText(reason).endInnerElement()
                .startInnerElement("session", JIVE).addAttribute("id", e.sid).endInnerElement().endInnerElement().build());
    }

    private void dequeue(Entry e, String reason) {
        st.queue.remove(e);
        revoke(e, reason);
        queueChanged(e.wg);
    }

    private void transferFailed(Entry e, String condition) {
        st.transfers.remove(e.sid);
        Agent a = e.from;
        if (a.full == null) {
            return;
        }
        StanzaBuilder b = StanzaBuilder.createMessageStanza(EntityImpl.parseUnchecked((a.current != null ? a.current : e.session.wg).jid()),
                EntityImpl.parseUnchecked(a.full), null, null).addAttribute("type", "error")
                .startInnerElement("transfer", WG).addAttribute("type", e.type == null ? "user" : e.type)
                .startInnerElement("session", JIVE).addAttribute("id", e.sid).endInnerElement();
        attrsText(b, "invitee", e.invitee, "reason", e.reason);
        send(b.endInnerElement().startInnerElement("error", "jabber:client").addAttribute("type", "cancel")
                .startInnerElement(condition, STANZAS).endInnerElement().endInnerElement().build());
    }

    /** The session starts: its room is made and the agent and the visitor are invited to it. */
    private void start(Entry e, Agent a, String type) {
        st.queue.remove(e);
        Session s = st.new Session(e, a);
        st.sessions.put(s.sid, s);
        rooms.create(EntityImpl.parseUnchecked(s.room()), s.sid);
        invite(s, a, type, null);
        StanzaBuilder b = StanzaBuilder.createMessageStanza(EntityImpl.parseUnchecked(s.room()), EntityImpl.parseUnchecked(s.visitor),
                null, "recall".equals(type) ? st.seed.optJSONObject("developerConfig").optString("recallMsg") : null)
                .startInnerElement("x", MUC_USER).startInnerElement("invite", MUC_USER).addAttribute("from", s.wg.jid())
                .endInnerElement().endInnerElement().startInnerElement("session", JIVE).addAttribute("id", s.sid).endInnerElement();
        send(b.build());
        queueChanged(e.wg);
    }

    private void invite(Session s, Agent a, String type, String reason) {
        String visitor = State.bare(s.visitor);
        StanzaBuilder b = StanzaBuilder.createMessageStanza(EntityImpl.parseUnchecked(s.room()), EntityImpl.parseUnchecked(a.full),
                null, reason).startInnerElement("x", MUC_USER).startInnerElement("invite", MUC_USER)
                .addAttribute("from", (a.current != null ? a.current : s.wg).jid());
        attrsText(b, "reason", reason);
        b.endInnerElement().endInnerElement().startInnerElement("session", JIVE).addAttribute("id", s.sid).endInnerElement();
        Map<String, String> meta = new LinkedHashMap<String, String>();
        String[] kv = {"type", type, "userJID", s.visitor, "ip", s.ip, "ipLocator", s.ipLocator, "sequence", s.sequence,
            "resource", s.resource, "sendSatisfySurvey", String.valueOf(s.invited || s.satisfy != null)};
        for (int i = 0; i < kv.length; i += 2) {
            meta.put(kv[i], kv[i + 1]);
        }
        metadata(b, meta);
        if (!"transfer".equals(type)) {
            b.startInnerElement("offer", WG).addAttribute("jid", visitor).endInnerElement();
        }
        send(b.build());
    }

    /** Queue position to each waiting visitor; queue overview and details to the workgroup's online agents. */
    private void queueChanged(Wg wg) {
        int pos = 0;
        for (Entry e : st.queue) {
            if (e.wg == wg) {
                send(StanzaBuilder.createMessageStanza(EntityImpl.parseUnchecked(wg.jid()), EntityImpl.parseUnchecked(e.visitor), null, null)
                        .startInnerElement("queue-status", WG).startInnerElement("position", WG).addText(String.valueOf(pos))
                        .endInnerElement().startInnerElement("time", WG).addText(String.valueOf(++pos * OFFER_SECONDS))
                        .endInnerElement().endInnerElement().build());
            }
        }
        for (Agent m : wg.members()) {
            if (m.online.contains(wg)) {
                queueTo(wg, m);
            }
        }
    }

    private void queueTo(Wg wg, Agent m) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
        List<Entry> waiting = new ArrayList<Entry>();
        for (Entry e : st.queue) {
            if (e.wg == wg) {
                waiting.add(e);
            }
        }
        boolean accepting = false;
        for (Agent x : wg.members()) {
            accepting |= x.online.contains(wg) && x.accepting();
        }
        Entity from = EntityImpl.parseUnchecked(wg.jid() + "/default"), to = EntityImpl.parseUnchecked(m.full);
        StanzaBuilder b = StanzaBuilder.createPresenceStanza(from, to, null, null, null, null).startInnerElement("notify-queue", WG)
                .startInnerElement("count", WG).addText(String.valueOf(waiting.size())).endInnerElement();
        if (!waiting.isEmpty()) {
            b.startInnerElement("oldest", WG).addText(f.format(new Date(waiting.get(0).joined))).endInnerElement();
        }
        send(b.startInnerElement("time", WG).addText(String.valueOf(waiting.size() * OFFER_SECONDS)).endInnerElement()
                .startInnerElement("status", WG).addText(accepting ? "open" : "active").endInnerElement().endInnerElement().build());
        b = StanzaBuilder.createPresenceStanza(from, to, null, null, null, null).startInnerElement("notify-queue-details", WG);
        int pos = 0;
        for (Entry e : waiting) {
            b.startInnerElement("user", WG).addAttribute("jid", State.bare(e.visitor));
            attrsText(b, "position", String.valueOf(pos), "time", String.valueOf(++pos * OFFER_SECONDS), "join-time",
                    f.format(new Date(e.joined)), "sessionID", e.sid, "ip", e.ip, "ipLocator", e.ipLocator, "sequence", e.sequence,
                    "resource", e.resource);
            b.endInnerElement();
        }
        send(b.endInnerElement().build());
    }

    // ---- session rooms (called by Muc on the relay thread) --------------------------------------

    public void joined(String room, String who) {
        synchronized (st) {
            Session s = st.sessionOfRoom(room);
            if (s != null && State.bare(who).equalsIgnoreCase(State.bare(s.visitor))) {
                s.visitor = who;
            }
        }
    }

    public void left(String room, String who, String status) {
        synchronized (st) {
            Session s = st.sessionOfRoom(room);
            if (s != null && s.end == 0 && s.agent == st.agent(who) && "xOut".equals(status)) {
                s.end = System.currentTimeMillis();
                dispatch(s.wg);
            }
        }
    }

    public void said(String room, String who, Stanza m) {
        synchronized (st) {
            Session s = st.sessionOfRoom(room);
            String body = text(m, "body");
            if (s != null && body != null) {
                JSONObject log = new JSONObject();
                try {
                    log.put("id", m.getAttributeValue("id") != null ? m.getAttributeValue("id") : st.newId()).put("type", "groupchat")
                            .put("from", State.bare(who)).put("to", room).put("timestamp", System.currentTimeMillis())
                            .put("body", body).put("sessionId", s.sid).put("visitor", State.bare(s.visitor));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                st.logs.add(log);
            }
        }
    }

    public boolean keep(String room) {
        synchronized (st) {
            Session s = st.sessionOfRoom(room);
            return s != null && s.end == 0;
        }
    }

    /** The evaluation invitation (REST) reaches the visitor as a message from the session room. */
    void inviteEvaluation(Session s, String title) {
        send(StanzaBuilder.createMessageStanza(EntityImpl.parseUnchecked(s.room()), EntityImpl.parseUnchecked(s.visitor), null, title)
                .startInnerElement("session", JIVE).addAttribute("id", s.sid).endInnerElement().build());
    }

    // ---- helpers -------------------------------------------------------------------------------

    void send(Stanza s) {
        try {
            ctx.getStanzaRelay().relay(s.getTo(), s, new IgnoreFailureStrategy());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static StanzaBuilder result(Stanza iq) {
        return StanzaBuilder.createIQStanza(iq.getTo(), iq.getFrom(), IQStanzaType.RESULT, iq.getAttributeValue("id"));
    }

    private void error(Stanza iq, String type, String condition, String text) {
        StanzaBuilder b = StanzaBuilder.createIQStanza(iq.getTo(), iq.getFrom(), IQStanzaType.ERROR, iq.getAttributeValue("id"))
                .startInnerElement("error", "jabber:client").addAttribute("type", type).startInnerElement(condition, STANZAS)
                .endInnerElement();
        if (text != null) {
            b.startInnerElement("text", STANZAS).addText(text).endInnerElement();
        }
        send(b.endInnerElement().build());
    }

    private static void metadata(StanzaBuilder b, Map<String, String> meta) {
        b.startInnerElement("metadata", JIVE);
        for (Map.Entry<String, String> m : meta.entrySet()) {
            if (m.getValue() != null) {
                b.startInnerElement("value", JIVE).addAttribute("name", m.getKey()).addText(m.getValue()).endInnerElement();
            }
        }
        b.endInnerElement();
    }

    private static void attrsText(StanzaBuilder b, String... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                b.startInnerElement(kv[i], WG).addText(kv[i + 1]).endInnerElement();
            }
        }
    }

    static XMLElement child(XMLElement e, String name) {
        for (XMLElement c : e.getInnerElements()) {
            if (name.equals(c.getName())) {
                return c;
            }
        }
        return null;
    }

    /** Text of the first child named 'name', or null. */
    static String text(XMLElement e, String name) {
        XMLElement c = e == null ? null : child(e, name);
        if (c == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (XMLText t : c.getInnerTexts()) {
            sb.append(t.getText());
        }
        return sb.toString();
    }

    private static String attrOrText(XMLElement e, String name) {
        return e.getAttributeValue(name) != null ? e.getAttributeValue(name) : text(e, name);
    }

    private static String opt(String s) {
        return s == null ? "" : s;
    }
}
