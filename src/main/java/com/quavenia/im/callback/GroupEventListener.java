/*
 * Callbacks for group invitations, join applications with their approval or refusal, and
 * disbanding; every call names the group by id and carries its subject.
 */
package com.quavenia.im.callback;

/**
 * Invitations, applications and the end of group chats.
 */
public interface GroupEventListener {

	void onInvitationReceived(String groupId, String subject, String inviter, String reason);

	void onApplicationReceived(String groupId, String applicant, String subject);

	void onApplicationApproved(String groupId, String username, String subject);

	void onApplicationRefused(String groupId, String username, String reason, String subject);

	void onDisband(String groupId, String subject);
}
