package com.quavenia.im.callback;

/**
 * Events of the chat rooms this user is in.
 */
public interface ChatroomEventListener {

	void onJoined(String chatroomId, String username);

	void onLeft(String chatroomId, String username);

	void onKickOut(String chatroomId, String username);

	void onDisband(String chatroomId);
}
