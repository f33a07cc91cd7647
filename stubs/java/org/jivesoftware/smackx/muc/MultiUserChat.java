/*
 * Stand-in for Smack 4.1.9's MultiUserChat (smack-extensions), replaced whole to add leaveOut(),
 * removeListeners(), getAllWithoutOutcast() and the room-aware status events. It keeps the members
 * the SDK and the served Smack jars call, and speaks XEP-0045 with Smack's own packet classes.
 */
package org.jivesoftware.smackx.muc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageWithSubjectFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.packet.MUCAdmin;
import org.jivesoftware.smackx.muc.packet.MUCInitialPresence;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.jivesoftware.smackx.muc.packet.MUCUser;

/**
 * One room on one connection, made by MultiUserChatManager.getMultiUserChat.
 */
public class MultiUserChat {
    private final XMPPConnection connection;
    private final String room;
    private final MultiUserChatManager manager;
    private final StanzaFilter fromRoom;
    private final Map<String, Presence> occupants = new ConcurrentHashMap<String, Presence>();
    private final Set<ParticipantStatusListener> participantStatusListeners = new CopyOnWriteArraySet<ParticipantStatusListener>();
    private final Set<UserStatusListener> userStatusListeners = new CopyOnWriteArraySet<UserStatusListener>();
    private final Set<PresenceListener> presenceListeners = new CopyOnWriteArraySet<PresenceListener>();
    private final Set<SubjectUpdatedListener> subjectListeners = new CopyOnWriteArraySet<SubjectUpdatedListener>();
    private String subject;
    private String nickname;
    private boolean joined = false;

    private final StanzaListener subjectListener = new StanzaListener() {
        public void processPacket(Stanza packet) {
            Message message = (Message) packet;
            subject = message.getSubject();
            for (SubjectUpdatedListener listener : subjectListeners) {
                listener.subjectUpdated(subject, message.getFrom());
            }
        }
    };

    // Status events fire before the presence listeners, so a presence listener added from a
    // status event (as JXMcsServiceManager does on left) also sees this presence.
    private final StanzaListener presenceListener = new StanzaListener() {
        public void processPacket(Stanza packet) {
            Presence presence = (Presence) packet;
            String from = presence.getFrom();
            boolean self = from.equals(room + "/" + nickname);
            if (presence.getType() == Presence.Type.available) {
                // A repeated available presence from a known occupant only replaces the stored one
                // here. Smack instead compares it with the old presence and reports role and
                // affiliation changes, such as voice or moderator grants, to its status listeners.
                if (occupants.put(from, presence) == null && !self) {
                    for (ParticipantStatusListener listener : participantStatusListeners) {
                        listener.joined(from, presence);
                    }
                }
            } else if (presence.getType() == Presence.Type.unavailable) {
                occupants.remove(from);
                MUCUser mucUser = MUCUser.from(presence);
                Set<MUCUser.Status> codes = mucUser != null ? mucUser.getStatus() : Collections.<MUCUser.Status>emptySet();
                MUCItem item = mucUser != null ? mucUser.getItem() : null;
                String actor = item != null ? item.getActor() : null;
                String reason = item != null ? item.getReason() : null;
                boolean kicked = codes.contains(MUCUser.Status.KICKED_307);
                // Only status codes 307, 301 and 303 raise events here. Smack also reports other
                // codes, such as 321 for a revoked membership, to its status listeners.
                if (kicked || codes.contains(MUCUser.Status.BANNED_301)) {
                    if (self) {
                        userHasLeft();
                        for (UserStatusListener listener : userStatusListeners) {
                            if (kicked) {
                                listener.kicked(room, actor, reason);
                            } else {
                                listener.banned(room, actor, reason);
                            }
                        }
                    } else {
                        for (ParticipantStatusListener listener : participantStatusListeners) {
                            if (kicked) {
                                listener.kicked(from, actor, reason);
                            } else {
                                listener.banned(from, actor, reason);
                            }
                        }
                    }
                } else if (codes.contains(MUCUser.Status.NEW_NICKNAME_303)) {
                    for (ParticipantStatusListener listener : participantStatusListeners) {
                        listener.nicknameChanged(from, item != null ? item.getNick() : null);
                    }
                } else if (!self && codes.isEmpty()) {
                    for (ParticipantStatusListener listener : participantStatusListeners) {
                        listener.left(from);
                    }
                }
            }
            for (PresenceListener listener : presenceListeners) {
                listener.processPresence(presence);
            }
        }
    };

    MultiUserChat(XMPPConnection connection, String room, MultiUserChatManager manager) {
        this.connection = connection;
        this.room = room.toLowerCase(Locale.US);
        this.manager = manager;
        this.fromRoom = FromMatchesFilter.create(this.room);
    }

    public String getRoom() {
        return room;
    }

    /**
     * Enters the room under nickname (leaving it first if joined) and waits for the room's
     * presence of this occupant; an error presence is thrown as XMPPErrorException.
     */
    public synchronized void join(String nickname) throws NoResponseException, XMPPErrorException, NotConnectedException {
        if (joined) {
            leave();
        }
        Presence presence = new Presence(Presence.Type.available);
        presence.setTo(room + "/" + nickname);
        presence.addExtension(new MUCInitialPresence());
        // Only the presence and subject listeners are added. Smack's join also adds a listener
        // that collects the room's groupchat messages, which no listener of this class takes in.
        connection.addSyncStanzaListener(presenceListener, new AndFilter(fromRoom, StanzaTypeFilter.PRESENCE));
        connection.addSyncStanzaListener(subjectListener, new AndFilter(fromRoom, MessageWithSubjectFilter.INSTANCE));
        this.nickname = nickname;
        try {
            connection.createPacketCollectorAndSend(new AndFilter(FromMatchesFilter.createFull(room + "/" + nickname),
                    StanzaTypeFilter.PRESENCE), presence).nextResultOrThrow();
        } catch (NoResponseException | XMPPErrorException e) {
            removeConnectionCallbacks();
            throw e;
        }
        joined = true;
        manager.addJoinedRoom(room);
    }

    public boolean isJoined() {
        return joined;
    }

    public synchronized void leave() throws NotConnectedException {
        leave(null);
    }

    /**
     * Leaves the room with the status "xOut", which tells the other occupants that this user quit
     * the room on purpose rather than went offline.
     */
    public synchronized void leaveOut() throws NotConnectedException {
        leave("xOut");
    }

    private void leave(String status) throws NotConnectedException {
        if (!joined) {
            return;
        }
        Presence presence = new Presence(Presence.Type.unavailable);
        presence.setTo(room + "/" + nickname);
        presence.setStatus(status);
        connection.sendStanza(presence);
        userHasLeft();
    }

    /**
     * Drops every listener added to this room and forgets the local occupancy without sending
     * anything, so a later join starts afresh.
     */
    public synchronized void removeListeners() {
        participantStatusListeners.clear();
        userStatusListeners.clear();
        presenceListeners.clear();
        subjectListeners.clear();
        userHasLeft();
    }

    private void userHasLeft() {
        occupants.clear();
        nickname = null;
        joined = false;
        manager.removeJoinedRoom(room);
        removeConnectionCallbacks();
    }

    private void removeConnectionCallbacks() {
        connection.removeSyncStanzaListener(presenceListener);
        connection.removeSyncStanzaListener(subjectListener);
    }

    public String getSubject() {
        return subject;
    }

    public void sendMessage(Message message) throws NotConnectedException {
        message.setTo(room);
        message.setType(Message.Type.groupchat);
        connection.sendStanza(message);
    }

    /**
     * Room JIDs (room@service/nickname) of the occupants present now.
     */
    public List<String> getOccupants() {
        // The copy is a plain modifiable list, while Smack wraps it as unmodifiable.
        return new ArrayList<String>(occupants.keySet());
    }

    /**
     * Owners, admins and members of the room, asked of the room one affiliation at a time.
     */
    public List<Affiliate> getAllWithoutOutcast() throws NoResponseException, XMPPErrorException, NotConnectedException {
        List<Affiliate> affiliates = new ArrayList<Affiliate>();
        for (MUCAffiliation affiliation : new MUCAffiliation[] {MUCAffiliation.owner, MUCAffiliation.admin, MUCAffiliation.member}) {
            MUCAdmin request = new MUCAdmin();
            request.setTo(room);
            request.setType(IQ.Type.get);
            request.addItem(new MUCItem(affiliation));
            MUCAdmin answer = connection.createPacketCollectorAndSend(request).nextResultOrThrow();
            for (MUCItem item : answer.getItems()) {
                affiliates.add(new Affiliate(item));
            }
        }
        return affiliates;
    }

    public boolean addParticipantStatusListener(ParticipantStatusListener listener) {
        return participantStatusListeners.add(listener);
    }

    public boolean removeParticipantStatusListener(ParticipantStatusListener listener) {
        return participantStatusListeners.remove(listener);
    }

    public boolean addUserStatusListener(UserStatusListener listener) {
        return userStatusListeners.add(listener);
    }

    public boolean removeUserStatusListener(UserStatusListener listener) {
        return userStatusListeners.remove(listener);
    }

    public boolean addParticipantListener(PresenceListener listener) {
        return presenceListeners.add(listener);
    }

    public boolean removeParticipantListener(PresenceListener listener) {
        return presenceListeners.remove(listener);
    }

    public boolean addSubjectUpdatedListener(SubjectUpdatedListener listener) {
        return subjectListeners.add(listener);
    }

    public boolean removeSubjectUpdatedListener(SubjectUpdatedListener listener) {
        return subjectListeners.remove(listener);
    }

    @Override
    public String toString() {
        return "MUC: " + room + "(" + connection.getUser() + ")";
    }
}
