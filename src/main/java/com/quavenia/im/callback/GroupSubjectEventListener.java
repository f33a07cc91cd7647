package com.quavenia.im.callback;

/**
 * A group chat's subject changed.
 */
public interface GroupSubjectEventListener {

	void onChanged(String groupId, String username, String subject);
}
