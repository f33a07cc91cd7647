/*
 * Roster callbacks: loading finished, contacts added or deleted in batches of usernames, one
 * contact's status and online flag, and invitations with their agreement or refusal.
 */
package com.quavenia.im.callback;

import java.util.List;

/**
 * Changes of the roster as ContactManager reports them.
 */
public interface JXContactListener {

	void processContactsLoaded();

	void processContactAdded(List<String> usernames);

	void processContactDeleted(List<String> usernames);

	void processContactStatus(String username, String status, boolean online);

	void processContactInivited(String username);

	void processContactAgree(String username);

	void processContactRefused(String username);
}
