/*
 * Unlike Vysper's MUCModule, getStanzaProcessor returns this module's own processor. That
 * processor answers nick conflicts, leaves, mediated invitations and muc#admin gets itself, and
 * passes every other stanza to the processor that Vysper's initialize set up.
 */
package standin;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.MUCModule;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.handler.MUCHandlerHelper;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Affiliation;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Affiliations;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Conference;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Occupant;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Room;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.RoomType;
import org.apache.vysper.xmpp.modules.servicediscovery.management.InfoDataForm;
import org.apache.vysper.xmpp.modules.servicediscovery.management.InfoElement;
import org.apache.vysper.xmpp.modules.servicediscovery.management.InfoRequest;
import org.apache.vysper.xmpp.modules.servicediscovery.management.ServiceDiscoveryRequestException;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.protocol.StanzaProcessor;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.PresenceStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.dataforms.DataForm;
import org.apache.vysper.xmpp.stanza.dataforms.Field.Type;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the IM service's multi-user chat services (wkgroup.&lt;domain&gt; for the session
 * rooms, groupchat.&lt;domain&gt; for group chats): Vysper's MUC module, with what this client needs on
 * top. Nick conflicts are answered from room/nick; leaving carries the client's status as the
 * presence status (the "xOut" convention) and a kick carries code 307; an invitation keeps its
 * jx:muc:invite kind; muc#admin get lists the affiliations; room disco#info carries the room-info
 * form; the workgroup service is told of joins, leaves and groupchat messages. Runs on Vysper's
 * single relay thread.
 */
final class Muc extends MUCModule {
    static final String USER = "http://jabber.org/protocol/muc#user", ADMIN = "http://jabber.org/protocol/muc#admin",
            STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";

    interface Listener {
        void joined(String room, String who);

        void left(String room, String who, String status);

        void said(String room, String who, Stanza message);

        boolean keep(String room);
    }

    final Conference conference;
    final String subdomain;
    final Map<String, JSONObject> groups = new HashMap<String, JSONObject>();
    final Map<String, Long> created = new HashMap<String, Long>();
    Listener listener;
    private ServerRuntimeContext ctx;
    private StanzaProcessor inner;

    Muc(String subdomain, Conference conference) {
        super(subdomain, conference);
        this.subdomain = subdomain;
        this.conference = conference;
    }

    @Override
    public void initialize(ServerRuntimeContext serverRuntimeContext) {
        super.initialize(serverRuntimeContext);
        ctx = serverRuntimeContext;
        inner = super.getStanzaProcessor();
    }

    /** Seeds a persistent group room with its owner and members. */
    void seedGroup(State st, JSONObject g) throws Exception {
        Entity jid = EntityImpl.parse(st.ent + "#" + st.agentApp + "_" + g.getString("id") + "@" + subdomain + "." + st.domain);
        Room r = create(jid, g.getString("name"));
        r.getAffiliations().add(EntityImpl.parse(st.agents.get(st.ent + "#" + st.agentApp + "_" + g.getString("owner")).bare()),
                Affiliation.Owner);
        JSONArray m = g.getJSONArray("members");
        for (int i = 0; i < m.length(); i++) {
            r.getAffiliations().add(EntityImpl.parse(st.ent + "#" + st.agentApp + "_" + m.getString(i) + "@" + st.domain),
                    Affiliation.Member);
        }
        groups.put(jid.getFullQualifiedName(), g);
    }

    Room create(Entity jid, String name) {
        Room r = conference.findRoom(jid);
        if (r == null) {
            r = conference.createRoom(jid, name, RoomType.Persistent, RoomType.Public, RoomType.Open);
            r.setRewriteDuplicateNick(false);
            created.put(jid.getFullQualifiedName(), System.currentTimeMillis());
        }
        return r;
    }

    @Override
    public StanzaProcessor getStanzaProcessor() {
        return processor;
    }

    private final StanzaProcessor processor = new StanzaProcessor() {
        public void processStanza(ServerRuntimeContext c, SessionContext s, Stanza stanza, SessionStateHolder h) {
            handle(c, s, stanza, h);
        }

        public void processTLSEstablished(SessionContext s, SessionStateHolder h) {
        }
    };

    private void handle(ServerRuntimeContext c, SessionContext s, Stanza stanza, SessionStateHolder h) {
        Entity to = stanza.getTo(), from = stanza.getFrom();
        String name = stanza.getName(), type = stanza.getAttributeValue("type");
        Room room = to == null || to.getNode() == null ? null : conference.findRoom(to.getBareJID());
        if ("presence".equals(name)) {
            if ("error".equals(type) || from == null) {
                return;
            }
            if (to.getNode() == null) {
                // the XMPP session of 'from' ended: it leaves every room it was in
                for (Room r : new ArrayList<Room>(conference.getAllRooms())) {
                    leave(r, from, null, null);
                }
            } else if ("unavailable".equals(type)) {
                leave(room, from, Workgroup.text(stanza, "status"), null);
            } else {
                Occupant o = room == null || to.getResource() == null ? null : room.findOccupantByNick(to.getResource());
                if (o != null && !o.getJid().equals(from)) {
                    relay(StanzaBuilder.createPresenceStanza(to, from, null, PresenceStanzaType.ERROR, null, null)
                            .startInnerElement("x", "http://jabber.org/protocol/muc").endInnerElement()
                            .startInnerElement("error", "jabber:client").addAttribute("type", "cancel")
                            .startInnerElement("conflict", STANZAS).endInnerElement().endInnerElement().build());
                    return;
                }
                boolean was = room != null && room.isInRoom(from);
                inner.processStanza(c, s, stanza, h);
                room = conference.findRoom(to.getBareJID());
                if (!was && room != null && room.isInRoom(from) && listener != null) {
                    listener.joined(room.getJID().getFullQualifiedName(), from.getFullQualifiedName());
                }
            }
            return;
        }
        if ("message".equals(name) && "groupchat".equals(type) && room != null && room.isInRoom(from) && listener != null) {
            listener.said(room.getJID().getFullQualifiedName(), from.getFullQualifiedName(), stanza);
        }
        List<XMLElement> kind = stanza.getInnerElementsNamed("x", "jx:muc:invite");
        if ("message".equals(name) && !kind.isEmpty() && room != null && room.isInRoom(from)) {
            // a mediated invitation, as Vysper forwards it, keeping the kind of invitation
            try {
                relay(StanzaBuilder.createClone(MUCHandlerHelper.createInviteMessageStanza(stanza, room.getPassword()), true, null)
                        .addPreparedElement(kind.get(0)).build());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        XMLElement q = stanza.getFirstInnerElement();
        if ("iq".equals(name) && "get".equals(type) && q != null && ADMIN.equals(q.getNamespaceURI()) && room != null) {
            admin(stanza, q, room);
            return;
        }
        inner.processStanza(c, s, stanza, h);
    }

    /** muc#admin get: the items of each requested affiliation (all but outcasts when none is named). */
    @SuppressWarnings("unchecked")
    private void admin(Stanza iq, XMLElement q, Room room) {
        Set<String> wanted = new HashSet<String>();
        for (XMLElement i : q.getInnerElementsNamed("item")) {
            if (i.getAttributeValue("affiliation") != null) {
                wanted.add(i.getAttributeValue("affiliation"));
            }
        }
        StanzaBuilder b = StanzaBuilder.createIQStanza(iq.getTo(), iq.getFrom(), IQStanzaType.RESULT, iq.getAttributeValue("id"))
                .startInnerElement("query", ADMIN);
        try {
            Field f = Affiliations.class.getDeclaredField("affiliations");
            f.setAccessible(true);
            Map<Entity, Affiliation> all = (Map<Entity, Affiliation>) f.get(room.getAffiliations());
            for (Map.Entry<Entity, Affiliation> e : all.entrySet()) {
                String aff = e.getValue().toString().toLowerCase();
                if (wanted.isEmpty() ? !"outcast".equals(aff) : wanted.contains(aff)) {
                    Occupant o = null;
                    for (Occupant x : room.getOccupants()) {
                        o = x.getJid().getBareJID().equals(e.getKey()) ? x : o;
                    }
                    b.startInnerElement("item", ADMIN).addAttribute("affiliation", aff)
                            .addAttribute("jid", e.getKey().getFullQualifiedName())
                            .addAttribute("nick", o != null ? o.getNick() : e.getKey().getNode()).endInnerElement();
                }
            }
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        relay(b.endInnerElement().build());
    }

    /** Removes 'who' from the room and tells every occupant, the status as presence status, 307 on a kick. */
    void leave(Room room, Entity who, String status, String kickReason) {
        Occupant gone = room == null ? null : room.findOccupantByJID(who);
        if (gone == null) {
            return;
        }
        List<Occupant> all = new ArrayList<Occupant>(room.getOccupants());
        room.removeOccupant(who);
        Entity from = new EntityImpl(room.getJID(), gone.getNick());
        for (Occupant o : all) {
            StanzaBuilder b = StanzaBuilder.createPresenceStanza(from, o.getJid(), null, PresenceStanzaType.UNAVAILABLE, null, status)
                    .startInnerElement("x", USER).startInnerElement("item", USER).addAttribute("affiliation", "none")
                    .addAttribute("role", "none");
            if (kickReason != null) {
                b.startInnerElement("reason", USER).addText(kickReason).endInnerElement();
            }
            b.endInnerElement();
            if (kickReason != null) {
                b.startInnerElement("status", USER).addAttribute("code", "307").endInnerElement();
            }
            if (o.getJid().equals(who)) {
                b.startInnerElement("status", USER).addAttribute("code", "110").endInnerElement();
            }
            relay(b.endInnerElement().build());
        }
        String jid = room.getJID().getFullQualifiedName();
        if (listener != null) {
            listener.left(jid, who.getFullQualifiedName(), status);
        }
        if (room.isEmpty() && listener != null && !listener.keep(jid)) {
            conference.deleteRoom(room.getJID());
            created.remove(jid);
        }
    }

    /** Kicks every occupant of the room whose bare JID is 'bare' (code 307). */
    void kick(String room, String bare, String reason) {
        Room r = conference.findRoom(EntityImpl.parseUnchecked(room));
        for (Occupant o : r == null ? new ArrayList<Occupant>() : new ArrayList<Occupant>(r.getOccupants())) {
            if (o.getJid().getBareJID().getFullQualifiedName().equalsIgnoreCase(bare)) {
                leave(r, o.getJid(), null, reason);
            }
        }
    }

    void relay(Stanza s) {
        try {
            ctx.getStanzaRelay().relay(s.getTo(), s, new IgnoreFailureStrategy());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Room disco#info: Vysper's identity and features plus the room-info form the client reads. */
    @Override
    public List<InfoElement> getComponentInfosFor(InfoRequest request) throws ServiceDiscoveryRequestException {
        List<InfoElement> infos = super.getComponentInfosFor(request);
        Entity to = request.getTo();
        Room room = to.getNode() == null || to.getResource() != null ? null : conference.findRoom(to.getBareJID());
        if (infos == null || room == null) {
            return infos;
        }
        String jid = room.getJID().getFullQualifiedName();
        JSONObject g = groups.containsKey(jid) ? groups.get(jid) : new JSONObject();
        Entity owner = null;
        for (Occupant o : room.getOccupants()) {
            owner = o.getAffiliation() == Affiliation.Owner ? o.getJid().getBareJID() : owner;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        DataForm form = new DataForm();
        form.setType(DataForm.Type.result);
        field(form, Type.HIDDEN, "FORM_TYPE", "http://jabber.org/protocol/muc#roominfo");
        field(form, Type.TEXT_SINGLE, "muc#roominfo_subject", g.optString("subject", room.getName()));
        field(form, Type.TEXT_SINGLE, "muc#roominfo_description", g.optString("name", room.getName()));
        field(form, Type.TEXT_SINGLE, "muc#roominfo_occupants", String.valueOf(room.getOccupantCount()));
        field(form, Type.BOOLEAN, "x_muc#roomconfig_allowinvites", "1");
        field(form, Type.BOOLEAN, "x_muc#roomconfig_changesubject", "1");
        Long since = created.get(jid);
        field(form, Type.TEXT_SINGLE, "x-muc#roominfo_creationdate", f.format(new Date(since == null ? 0 : since)));
        field(form, Type.TEXT_SINGLE, "x_muc#room_maxuser", String.valueOf(g.optInt("maxUsers", 50)));
        field(form, Type.TEXT_SINGLE, "x_muc#room_mc", String.valueOf(room.getOccupantCount()));
        if (g.has("owner")) {
            field(form, Type.JID_SINGLE, "x_muc#room_owners", node(to) + g.optString("owner") + "@" + to.getDomain().substring(subdomain.length() + 1));
        } else if (owner != null) {
            field(form, Type.JID_SINGLE, "x_muc#room_owners", owner.getFullQualifiedName());
        }
        field(form, Type.TEXT_SINGLE, "x_muc#blocked", g.optString("blocked", "N"));
        if (request.getFrom() != null) {
            field(form, Type.TEXT_SINGLE, "x_muc#nickname", request.getFrom().getBareJID().getFullQualifiedName());
        }
        List<InfoElement> l = new ArrayList<InfoElement>(infos);
        l.add(new InfoDataForm(form));
        return l;
    }

    private static String node(Entity room) {
        String n = room.getNode();
        return n.substring(0, n.indexOf('_') + 1);
    }

    private static void field(DataForm f, Type t, String var, String value) {
        f.addField(new org.apache.vysper.xmpp.stanza.dataforms.Field(null, t, var, value));
    }
}
