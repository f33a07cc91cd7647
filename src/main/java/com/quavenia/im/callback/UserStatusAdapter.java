package com.quavenia.im.callback;

import org.jivesoftware.smackx.muc.UserStatusListener;

/**
 * Events about this user in a room (room JID first), with nothing done; subclasses take the ones
 * they need.
 */
public class UserStatusAdapter implements UserStatusListener {

	@Override
	public void kicked(String roomJid, String actor, String reason) {
	}

	@Override
	public void banned(String roomJid, String actor, String reason) {
	}
}
