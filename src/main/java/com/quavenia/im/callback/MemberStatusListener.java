package com.quavenia.im.callback;

/**
 * Occupant events of a chat room; the room argument is the occupant's full room JID.
 */
public abstract class MemberStatusListener extends ParticipantStatusAdapter {
}
