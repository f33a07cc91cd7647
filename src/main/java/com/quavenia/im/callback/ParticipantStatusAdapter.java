package com.quavenia.im.callback;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;

/**
 * Room occupant events with nothing done; subclasses take the ones they need. The participant is
 * the occupant's full room JID (room@service/nickname).
 */
public class ParticipantStatusAdapter implements ParticipantStatusListener {

	@Override
	public void joined(String participant, Presence presence) {
	}

	@Override
	public void left(String participant) {
	}

	@Override
	public void kicked(String participant, String actor, String reason) {
	}

	@Override
	public void banned(String participant, String actor, String reason) {
	}

	@Override
	public void nicknameChanged(String participant, String newNickname) {
	}
}
