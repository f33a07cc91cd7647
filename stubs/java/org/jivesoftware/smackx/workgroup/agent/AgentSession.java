/*
 * Stand-in for Smack 4.1.9's AgentSession (smack-legacy), replaced whole to add getXagentHistory()
 * and the extended offers and invitations; it keeps the members the SDK and the served Smack jars
 * call and speaks the same workgroup XML, with Smack's own packet classes.
 */
package org.jivesoftware.smackx.workgroup.agent;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler.Mode;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.workgroup.MetaData;
import org.jivesoftware.smackx.workgroup.WorkgroupInvitation;
import org.jivesoftware.smackx.workgroup.WorkgroupInvitationListener;
import org.jivesoftware.smackx.workgroup.ext.macros.MacroGroup;
import org.jivesoftware.smackx.workgroup.ext.macros.Macros;
import org.jivesoftware.smackx.workgroup.packet.AgentStatus;
import org.jivesoftware.smackx.workgroup.packet.MetaDataProvider;
import org.jivesoftware.smackx.workgroup.packet.OfferExtension;
import org.jivesoftware.smackx.workgroup.packet.OfferRequestProvider.OfferRequestPacket;
import org.jivesoftware.smackx.workgroup.packet.OfferRevokeProvider.OfferRevokePacket;
import org.jivesoftware.smackx.workgroup.packet.QueueDetails;
import org.jivesoftware.smackx.workgroup.packet.QueueOverview;
import org.jivesoftware.smackx.workgroup.packet.RoomTransfer;
import org.jivesoftware.smackx.workgroup.packet.SessionID;
import org.jivesoftware.smackx.workgroup.packet.XAgentChatHistory;
import org.jxmpp.util.XmppStringUtils;

/**
 * The agent's presence in one workgroup: status, queues, offers and invitations.
 */
public class AgentSession {
    static {
        // invitations carry the visitor's details as workgroup metadata
        ProviderManager.addExtensionProvider(MetaData.ELEMENT_NAME, MetaData.NAMESPACE, new MetaDataProvider());
    }

    private final XMPPConnection connection;
    private final String workgroupJID;
    private final Agent agent;
    private boolean online = false;
    private Presence.Mode presenceMode;
    private AgentRoster agentRoster;
    private final Map<String, WorkgroupQueue> queues = new HashMap<String, WorkgroupQueue>();
    private final Set<OfferListener> offerListeners = new CopyOnWriteArraySet<OfferListener>();
    private final Set<WorkgroupInvitationListener> invitationListeners = new CopyOnWriteArraySet<WorkgroupInvitationListener>();
    private final Set<QueueUsersListener> queueUsersListeners = new CopyOnWriteArraySet<QueueUsersListener>();

    private final StanzaListener packetListener = new StanzaListener() {
        public void processPacket(Stanza packet) {
            if (packet instanceof Presence) {
                handleQueuePresence((Presence) packet);
            } else {
                handleInvitation((Message) packet);
            }
        }
    };

    public AgentSession(String workgroupJID, XMPPConnection connection) {
        if (!connection.isAuthenticated()) {
            throw new IllegalStateException("Must login to server before creating workgroup.");
        }
        this.workgroupJID = workgroupJID;
        this.connection = connection;
        this.agent = new Agent(connection, workgroupJID);
        connection.addAsyncStanzaListener(packetListener, new OrFilter(StanzaTypeFilter.PRESENCE, StanzaTypeFilter.MESSAGE));
        connection.registerIQRequestHandler(new AbstractIqRequestHandler(OfferRequestPacket.ELEMENT,
                OfferRequestPacket.NAMESPACE, IQ.Type.set, Mode.async) {
            @Override
            public IQ handleIQRequest(IQ iqRequest) {
                Offer offer = new Offer(AgentSession.this.connection, AgentSession.this, (OfferRequestPacket) iqRequest);
                for (OfferListener listener : offerListeners) {
                    listener.offerReceived(offer);
                }
                return IQ.createResultIQ(iqRequest);
            }
        });
        connection.registerIQRequestHandler(new AbstractIqRequestHandler(OfferRevokePacket.ELEMENT,
                OfferRevokePacket.NAMESPACE, IQ.Type.set, Mode.async) {
            @Override
            public IQ handleIQRequest(IQ iqRequest) {
                OfferRevokePacket revoke = (OfferRevokePacket) iqRequest;
                RevokedOffer revoked = new RevokedOffer(revoke.getUserJID(), revoke.getUserID(), getWorkgroupJID(),
                        revoke.getSessionID(), revoke.getReason(), new Date());
                for (OfferListener listener : offerListeners) {
                    listener.offerRevoked(revoked);
                }
                return IQ.createResultIQ(iqRequest);
            }
        });
    }

    /**
     * Stops listening for this session's stanzas; the connection stays open.
     */
    public void close() {
        // Only the presence and message listener is removed here; the two IQ request handlers
        // registered in the constructor stay on the connection, so offers and revocations still
        // reach the offer listeners after close. Smack's AgentSession takes offers through this
        // same stanza listener, so it stops delivering them once the listener is removed.
        connection.removeAsyncStanzaListener(packetListener);
    }

    /**
     * The workgroup's agents; the first call waits up to 2 s for the workgroup's answer.
     */
    public AgentRoster getAgentRoster() throws NotConnectedException {
        if (agentRoster == null) {
            agentRoster = new AgentRoster(connection, workgroupJID);
        }
        for (int waited = 0; !agentRoster.rosterInitialized && waited <= 2000; waited += 500) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once, so the roster can come back before it is
                // initialized, and the thread's interrupt flag is left cleared. Smack's
                // AgentSession instead ignores the interruption and keeps polling until 2 s have
                // passed.
                break;
            }
        }
        return agentRoster;
    }

    public Presence.Mode getPresenceMode() {
        return presenceMode;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Going online sends an available presence with an empty agent-status to the workgroup and
     * waits for the workgroup's presence; going offline sends an unavailable one.
     */
    public void setOnline(boolean online) throws NoResponseException, XMPPErrorException, NotConnectedException {
        if (this.online == online) {
            return;
        }
        Presence presence = new Presence(online ? Presence.Type.available : Presence.Type.unavailable);
        presence.setTo(workgroupJID);
        presence.addExtension(new DefaultExtensionElement(AgentStatus.ELEMENT_NAME, AgentStatus.NAMESPACE));
        if (online) {
            sendAndWait(presence);
        } else {
            connection.sendStanza(presence);
        }
        this.online = online;
    }

    public void setStatus(Presence.Mode presenceMode, int maxChats) throws NoResponseException, XMPPErrorException, NotConnectedException {
        DefaultExtensionElement agentStatus = new DefaultExtensionElement(AgentStatus.ELEMENT_NAME, AgentStatus.NAMESPACE);
        agentStatus.setValue("max-chats", Integer.toString(maxChats));
        setStatus(presenceMode, null, agentStatus);
    }

    public void setStatus(Presence.Mode presenceMode, String status) throws NoResponseException, XMPPErrorException, NotConnectedException {
        setStatus(presenceMode, status, null);
    }

    private void setStatus(Presence.Mode presenceMode, String status, DefaultExtensionElement agentStatus)
            throws NoResponseException, XMPPErrorException, NotConnectedException {
        if (!online) {
            throw new IllegalStateException("Cannot set status when the agent is not online.");
        }
        this.presenceMode = presenceMode == null ? Presence.Mode.available : presenceMode;
        Presence presence = new Presence(Presence.Type.available);
        presence.setMode(this.presenceMode);
        presence.setTo(workgroupJID);
        presence.setStatus(status);
        if (agentStatus != null) {
            presence.addExtension(agentStatus);
        }
        sendAndWait(presence);
    }

    // sends a presence to the workgroup and waits for the workgroup's presence in answer
    private void sendAndWait(Presence presence) throws NoResponseException, XMPPErrorException, NotConnectedException {
        connection.createPacketCollectorAndSend(new AndFilter(StanzaTypeFilter.PRESENCE,
                FromMatchesFilter.create(workgroupJID)), presence).nextResultOrThrow();
    }

    public String getWorkgroupJID() {
        return workgroupJID;
    }

    public Agent getAgent() {
        return agent;
    }

    public void addQueueUsersListener(QueueUsersListener listener) {
        queueUsersListeners.add(listener);
    }

    public void removeQueueUsersListener(QueueUsersListener listener) {
        queueUsersListeners.remove(listener);
    }

    public void addOfferListener(OfferListener offerListener) {
        offerListeners.add(offerListener);
    }

    public void removeOfferListener(OfferListener offerListener) {
        offerListeners.remove(offerListener);
    }

    public void addInvitationListener(WorkgroupInvitationListener invitationListener) {
        invitationListeners.add(invitationListener);
    }

    public void removeInvitationListener(WorkgroupInvitationListener invitationListener) {
        invitationListeners.remove(invitationListener);
    }

    // A presence from a queue (workgroup/queue-name) with an overview or the queued users.
    private void handleQueuePresence(Presence presence) {
        QueueOverview overview = presence.getExtension(QueueOverview.ELEMENT_NAME, QueueOverview.NAMESPACE);
        QueueDetails details = presence.getExtension(QueueDetails.ELEMENT_NAME, QueueDetails.NAMESPACE);
        if (overview == null && details == null) {
            return;
        }
        String queueName = XmppStringUtils.parseResource(presence.getFrom());
        WorkgroupQueue queue;
        synchronized (queues) {
            queue = queues.get(queueName);
            if (queue == null) {
                queue = new WorkgroupQueue(queueName);
                queues.put(queueName, queue);
            }
        }
        if (overview != null) {
            queue.setStatus(overview.getStatus() == null ? WorkgroupQueue.Status.CLOSED : overview.getStatus());
            queue.setAverageWaitTime(overview.getAverageWaitTime());
            queue.setOldestEntry(overview.getOldestEntry());
            for (QueueUsersListener listener : queueUsersListeners) {
                if (overview.getStatus() != null) {
                    listener.statusUpdated(queue, overview.getStatus());
                }
                if (overview.getAverageWaitTime() != -1) {
                    listener.averageWaitTimeUpdated(queue, overview.getAverageWaitTime());
                }
                if (overview.getOldestEntry() != null) {
                    listener.oldestEntryUpdated(queue, overview.getOldestEntry());
                }
            }
        } else {
            queue.setUsers(details.getUsers());
            for (QueueUsersListener listener : queueUsersListeners) {
                listener.usersUpdated(queue, details.getUsers());
            }
        }
    }

    // A room invitation (muc#user invite from the workgroup) with the session id, metadata and offer.
    private void handleInvitation(Message message) {
        MUCUser mucUser = MUCUser.from(message);
        MUCUser.Invite invite = mucUser != null ? mucUser.getInvite() : null;
        if (invite == null || !workgroupJID.equals(invite.getFrom())) {
            return;
        }
        SessionID sessionID = message.getExtension(SessionID.ELEMENT_NAME, SessionID.NAMESPACE);
        MetaData metaData = message.getExtension(MetaData.ELEMENT_NAME, MetaData.NAMESPACE);
        OfferExtension offer = message.getExtension(OfferExtension.ELEMENT_NAME, OfferExtension.NAMESPACE);
        WorkgroupInvitation invitation = new WorkgroupInvitation(connection.getUser(), message.getFrom(), workgroupJID,
                sessionID != null ? sessionID.getSessionID() : null, message.getBody(), message.getFrom(),
                metaData != null ? metaData.getMetaData() : null, offer);
        for (WorkgroupInvitationListener listener : invitationListeners) {
            listener.invitationReceived(invitation);
        }
    }

    /**
     * The agent's chat sessions, extended with the visitors' details (see XAgentChatHistory).
     */
    public XAgentChatHistory getXagentHistory(String jid, int maxSessions, Date startDate)
            throws NoResponseException, XMPPErrorException, NotConnectedException {
        XAgentChatHistory request = new XAgentChatHistory(jid, maxSessions, startDate);
        request.setType(IQ.Type.get);
        request.setTo(workgroupJID);
        return connection.createPacketCollectorAndSend(request).nextResultOrThrow();
    }

    public MacroGroup getMacros(boolean global) throws NoResponseException, XMPPErrorException, NotConnectedException {
        Macros request = new Macros();
        request.setType(IQ.Type.get);
        request.setTo(workgroupJID);
        request.setPersonal(!global);
        Macros response = connection.createPacketCollectorAndSend(request).nextResultOrThrow();
        return response.getRootGroup();
    }

    public void saveMacros(MacroGroup group) throws NoResponseException, XMPPErrorException, NotConnectedException {
        Macros request = new Macros();
        request.setType(IQ.Type.set);
        request.setTo(workgroupJID);
        request.setPersonal(true);
        request.setPersonalMacroGroup(group);
        connection.createPacketCollectorAndSend(request).nextResultOrThrow();
    }

    public void sendRoomTransfer(RoomTransfer.Type type, String invitee, String sessionID, String reason)
            throws NoResponseException, XMPPErrorException, NotConnectedException {
        IQ iq = new RoomTransfer.RoomTransferIQ(new RoomTransfer(type, invitee, sessionID, reason));
        iq.setType(IQ.Type.set);
        iq.setTo(workgroupJID);
        connection.createPacketCollectorAndSend(iq).nextResultOrThrow();
    }
}
