/*
 * Stand-in for Smack 4.1.9's AgentRoster (smack-legacy), replaced whole to add getAgentItems() and
 * the agentUpdated/agentSelfUpdated events; the workgroup may also push agent-status-request sets.
 */
package org.jivesoftware.smackx.workgroup.agent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler.Mode;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.workgroup.packet.AgentStatus;
import org.jivesoftware.smackx.workgroup.packet.AgentStatusRequest;
import org.jxmpp.util.XmppStringUtils;

/**
 * The agents of a workgroup and their presences, keyed by bare JID.
 */
public class AgentRoster {
    private final XMPPConnection connection;
    private final String workgroupJID;
    private final Map<String, AgentStatusRequest.Item> items = new LinkedHashMap<String, AgentStatusRequest.Item>();
    private final Map<String, Presence> presences = new ConcurrentHashMap<String, Presence>();
    private final Set<AgentRosterListener> listeners = new CopyOnWriteArraySet<AgentRosterListener>();
    // set once the first roster answer has been handled
    boolean rosterInitialized = false;

    AgentRoster(XMPPConnection connection, String workgroupJID) throws NotConnectedException {
        this.connection = connection;
        this.workgroupJID = workgroupJID;
        connection.addAsyncStanzaListener(new StanzaListener() {
            public void processPacket(Stanza packet) {
                handleItems((AgentStatusRequest) packet);
            }
        }, new StanzaTypeFilter(AgentStatusRequest.class));
        connection.registerIQRequestHandler(new AbstractIqRequestHandler("agent-status-request",
                AgentStatusRequest.NAMESPACE, IQ.Type.set, Mode.async) {
            @Override
            public IQ handleIQRequest(IQ iqRequest) {
                handleItems((AgentStatusRequest) iqRequest);
                return IQ.createResultIQ(iqRequest);
            }
        });
        connection.addAsyncStanzaListener(new StanzaListener() {
            public void processPacket(Stanza packet) {
                handlePresence((Presence) packet);
            }
        }, StanzaTypeFilter.PRESENCE);
        AgentStatusRequest request = new AgentStatusRequest();
        request.setTo(workgroupJID);
        connection.sendStanza(request);
    }

    /**
     * Adds the listener and tells it of the agents and presences already known.
     */
    public void addListener(AgentRosterListener listener) {
        if (listeners.add(listener)) {
            for (String jid : keys()) {
                listener.agentAdded(jid);
                Presence presence = presences.get(jid);
                if (presence != null) {
                    listener.presenceChanged(presence);
                }
            }
        }
    }

    public void removeListener(AgentRosterListener listener) {
        listeners.remove(listener);
    }

    public List<AgentStatusRequest.Item> getAgentItems() {
        synchronized (items) {
            return new ArrayList<AgentStatusRequest.Item>(items.values());
        }
    }

    /**
     * The last presence of the agent, or an unavailable presence from it when none is known.
     */
    public Presence getPresence(String user) {
        Presence presence = presences.get(key(user));
        if (presence == null) {
            presence = new Presence(Presence.Type.unavailable);
            presence.setFrom(user);
        }
        return presence;
    }

    private List<String> keys() {
        synchronized (items) {
            return new ArrayList<String>(items.keySet());
        }
    }

    private static String key(String jid) {
        return XmppStringUtils.parseBareJid(jid).toLowerCase(Locale.US);
    }

    private void handleItems(AgentStatusRequest request) {
        String self = key(connection.getUser());
        for (AgentStatusRequest.Item item : request.getAgents()) {
            String key = key(item.getJID());
            boolean remove = "remove".equals(item.getType());
            AgentStatusRequest.Item old;
            synchronized (items) {
                old = remove ? items.remove(key) : items.put(key, item);
            }
            if (remove) {
                presences.remove(key);
            }
            for (AgentRosterListener listener : listeners) {
                if (remove) {
                    listener.agentRemoved(item.getJID());
                } else if (key.equals(self)) {
                    listener.agentSelfUpdated(item);
                } else if (old != null) {
                    listener.agentUpdated(item);
                } else {
                    listener.agentAdded(item.getJID());
                }
            }
        }
        rosterInitialized = true;
    }

    // Keeps available presences that carry this workgroup's agent-status and drops unavailable ones.
    private void handlePresence(Presence presence) {
        if (presence.getFrom() == null) {
            return;
        }
        String key = key(presence.getFrom());
        if (presence.getType() == Presence.Type.available) {
            AgentStatus status = presence.getExtension(AgentStatus.ELEMENT_NAME, AgentStatus.NAMESPACE);
            if (status == null || !workgroupJID.equals(status.getWorkgroupJID())) {
                return;
            }
            // One presence is kept per bare JID, the last one received, and an unavailable
            // presence from any resource drops it. Smack keeps one presence per resource, and its
            // getPresence picks the one with the highest priority.
            presences.put(key, presence);
        } else if (presence.getType() == Presence.Type.unavailable) {
            presences.remove(key);
        } else {
            return;
        }
        if (keys().contains(key)) {
            for (AgentRosterListener listener : listeners) {
                listener.presenceChanged(presence);
            }
        }
    }
}
