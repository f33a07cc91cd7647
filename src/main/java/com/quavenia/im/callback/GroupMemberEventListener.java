/*
 * Callbacks for members joining, quitting, being kicked or banned, or renaming in a group, each
 * with group id and username; kick and ban also carry subject and owner.
 */
package com.quavenia.im.callback;

/**
 * Members coming, going and renaming in group chats.
 */
public interface GroupMemberEventListener {

	void onJoined(String groupId, String username);

	void onQuitted(String groupId, String username);

	void onKickOut(String groupId, String username, String subject, String owner);

	void onBanned(String groupId, String username, String subject, String owner);

	void onNicknameChanged(String groupId, String username, String oldNickname, String newNickname);
}
