/*
 * Serializable data holder for one conversation record: agent, customer, visitor and user ids,
 * workgroup names, client ip and location, resource and sequence strings, a tag id with its
 * description, a message count, and start and end times held as longs. Accessors only store and
 * return values. No serialVersionUID is declared, so the JVM computes one from the class shape,
 * and adding, removing or retyping a field makes earlier serialized copies unreadable.
 */
package com.quavenia.mcs.entity;

import java.io.Serializable;

public class JXHistoryConversation implements Serializable {
	private String agentName;
	/**
	 * Raw long values; their unit and epoch are set by whoever fills this record, and both stay 0
	 * until set.
	 */
	private long creationDate;
	private String customerId;
	private long endDate;
	private String ip;
	private String ipLocator;
	private int messageCount;
	/**
	 * Starts as "" rather than null, so readers see an empty remark until one is set; setRemark
	 * can still store null.
	 */
	private String remark = "";
	private String resource;
	private String sequence;
	private String sessionId;
	private String tagDescription;
	/**
	 * Stays 0 until set; tagDescription is stored separately and is not derived from it.
	 */
	private int tagId;
	private String userId;
	private String visitor;
	private String workgroupDisplayName;
	private String workgroupName;
	

	public String getAgentName() {
		return agentName;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public String getCustomerId() {
		return customerId;
	}

	public long getEndDate() {
		return endDate;
	}

	public String getIp() {
		return ip;
	}

	public String getIpLocator() {
		return ipLocator;
	}

	public int getMessageCount() {
		return messageCount;
	}

	public String getRemark() {
		return remark;
	}

	public String getResource() {
		return resource;
	}

	public String getSequence() {
		return sequence;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getTagDescription() {
		return tagDescription;
	}

	public int getTagId() {
		return tagId;
	}

	public String getUserId() {
		return userId;
	}

	public String getVisitor() {
		return visitor;
	}

	public String getWorkgroupDisplayName() {
		return workgroupDisplayName;
	}

	public String getWorkgroupName() {
		return workgroupName;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setIpLocator(String ipLocator) {
		this.ipLocator = ipLocator;
	}

	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}
	
	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setTagDescription(String tagDescription) {
		this.tagDescription = tagDescription;
	}

	public void setTagId(int tagId) {
		this.tagId = tagId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setVisitor(String visitor) {
		this.visitor = visitor;
	}

	public void setWorkgroupDisplayName(String workgroupDisplayName) {
		this.workgroupDisplayName = workgroupDisplayName;
	}

	public void setWorkgroupName(String workgroupName) {
		this.workgroupName = workgroupName;
	}

	
}
