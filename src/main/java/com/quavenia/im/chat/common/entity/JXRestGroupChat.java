/*
 * Result of a group search, extending RestResult with app and org names, a message, paging data
 * (numResults, startIndex), a timestamp and the list of matching groups. Each group in the list
 * carries only its groupId and subject.
 */
package com.quavenia.im.chat.common.entity;

import java.util.List;

public class JXRestGroupChat extends RestResult {
	protected String appName;
	protected String orgName;
	protected String message;
	protected int numResults;
	protected int startIndex;
	protected long timestamp;
	/**
	 * Null until setGroupchats is called; the getter returns this same list, not a copy.
	 */
	private List<SearchGroupChatResult> groupchats;
	
	public String getAppName() {
		return appName;
	}
	public List<SearchGroupChatResult> getGroupchats() {
		return groupchats;
	}
	public String getMessage() {
		return message;
	}
	public int getNumResults() {
		return numResults;
	}
	public String getOrgName() {
		return orgName;
	}
	public int getStartIndex() {
		return startIndex;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public void setGroupchats(List<SearchGroupChatResult> groupchats) {
		this.groupchats = groupchats;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setNumResults(int numResults) {
		this.numResults = numResults;
	}
	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public static class SearchGroupChatResult {
		public String groupId;
		public String groupSubject;
	}
	
}
