/*
 * Stand-in for Smack 4.1.9's ParticipantStatusListener (smack-extensions), replaced whole: joined
 * also hands over the occupant's presence. Only the events the SDK listens to are kept.
 */
package org.jivesoftware.smackx.muc;

import org.jivesoftware.smack.packet.Presence;

/**
 * Events about the other occupants of a room; participant is the occupant's room JID
 * (room@service/nickname).
 */
public interface ParticipantStatusListener {

    void joined(String participant, Presence presence);

    void left(String participant);

    void kicked(String participant, String actor, String reason);

    void banned(String participant, String actor, String reason);

    void nicknameChanged(String participant, String newNickname);
}
