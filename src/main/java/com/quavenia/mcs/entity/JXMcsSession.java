/*
 * Bundles four related records (a history conversation, a tag, a queued user and a visitor
 * conversation) into one serializable object. All four start null and are set independently;
 * nothing here keeps them consistent with one another.
 */
package com.quavenia.mcs.entity;

import java.io.Serializable;

/**
 *  会话基础信息
 */
public class JXMcsSession implements Serializable{

	private static final long serialVersionUID = 1L;
	private JXHistoryConversation historyConversation;
	private JXMcsTag mcsTag;
	/**
	 * Exposed as getMcsUser/setMcsUser, but serialization uses the field name mcsQueueUser, so
	 * renaming it breaks previously serialized data.
	 */
	private JXMcsUser mcsQueueUser;
	private JXVisitorConversation visitorConversation;
	
	public JXHistoryConversation getHistoryConversation() {
		return historyConversation;
	}
	public JXMcsTag getMcsTag() {
		return mcsTag;
	}
	public JXMcsUser getMcsUser() {
		return mcsQueueUser;
	}
	public JXVisitorConversation getVisitorConversation() {
		return visitorConversation;
	}
	public void setHistoryConversation(JXHistoryConversation historyConversation) {
		this.historyConversation = historyConversation;
	}
	public void setMcsTag(JXMcsTag mcsTag) {
		this.mcsTag = mcsTag;
	}
	public void setMcsUser(JXMcsUser mcsQueueUser) {
		this.mcsQueueUser = mcsQueueUser;
	}
	public void setVisitorConversation(JXVisitorConversation visitorConversation) {
		this.visitorConversation = visitorConversation;
	}
	
}
