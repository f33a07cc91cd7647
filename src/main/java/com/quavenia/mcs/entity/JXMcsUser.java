/*
 * Serializable record of a user waiting in a queue: name, app, ip and location, join time, queue
 * position and state, resource, sequence and session id. getChannel is the only method that
 * computes anything: it works out a channel code from the start of resource on every call and
 * never stores the result. It uses Android's TextUtils, so the class needs the Android runtime or
 * a stub of it. joinDate keeps the Date reference it is given.
 */
package com.quavenia.mcs.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * 排队的用户
 */
public class JXMcsUser implements Serializable {
	/* Channel type */
	public static final int CHANNEL_UNKOWN = 0;
	/**
	 * Codes returned by getChannel; CHANNEL_UNKOWN (0) is returned when resource is empty or
	 * matches no prefix.
	 */
	public static final int CHANNEL_IOS = 1;
	public static final int CHANNEL_ANDROID = 2;
	public static final int CHANNEL_WEB = 3;
	public static final int CHANNEL_WECHAT = 4;
	/**
	 * Prefixes matched against the beginning of resource to pick a channel.
	 */
	private static final String IOS = "苹果";
	private static final String ANDROID = "安卓";
	private static final String WEB = "网页";
	private static final String WECHAT = "微信";
	
	private String appName;
	/** IP地址 */
	private String ip;
	/** IP定位 */
	private String ipLocator;
	/** 进入时间 */
	private Date joinDate;
	/** 在排队队列中的位置 */
	private int queuePosition;
	/** a session state while in a workgroup queue. */
	private String queueState;
	/** 来自已登陆的resource */
	private String resource;
	/** 用户Sequence */
	private String sequence;
	/** 与该用户相关的会话信息 */
	private String sessionID;
	/** 用户名字 */
	private String username;
	
	public String getAppName() {
		return appName;
	}
	
	/**
	 * Returns 0 (the value of CHANNEL_UNKOWN) for null or "" via TextUtils.isEmpty, otherwise
	 * tests the IOS, ANDROID, WEB and WECHAT prefixes in that order and stops at the first match.
	 * For example, a resource starting with the WEB text yields 3, and a resource starting with
	 * none of the four texts yields 0.
	 */
	public int getChannel() {
		int type = 0;
		if (!TextUtils.isEmpty(resource)) {
			if (resource.startsWith(IOS)) {
				type = CHANNEL_IOS;
			}else if (resource.startsWith(ANDROID)) {
				type = CHANNEL_ANDROID;
			}else if (resource.startsWith(WEB)) {
				type = CHANNEL_WEB;
			}else if (resource.startsWith(WECHAT)) {
				type = CHANNEL_WECHAT;
			}
		}
		return type;
	}
	
	public String getIp() {
		return ip;
	}
	public String getIpLocator() {
		return ipLocator;
	}
	public Date getJoinDate() {
		return joinDate;
	}
	public int getQueuePosition() {
		return queuePosition;
	}
	public String getQueueState() {
		return queueState;
	}
	public String getResource() {
		return resource;
	}
	public String getSequence() {
		return sequence;
	}
	public String getSessionID() {
		return sessionID;
	}

	
	public String getUsername() {
		return username;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	public void setIp(String ip) {
		this.ip = ip;
	}
	public void setIpLocator(String ipLocator) {
		this.ipLocator = ipLocator;
	}
	public void setJoinDate(Date joinDate) {
		this.joinDate = joinDate;
	}
	public void setQueuePosition(int queuePosition) {
		this.queuePosition = queuePosition;
	}
	public void setQueueState(String queueState) {
		this.queueState = queueState;
	}
	public void setResource(String resource) {
		this.resource = resource;
	}
	public void setSequence(String sequence) {
		this.sequence = sequence;
	}
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * The estimatedTime and queueName labels are written with nothing after them, and resource is
	 * not printed; the output is labelled JXMcsQueueUser.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(super.toString())
				.append("-JXMcsQueueUser [username=").append(username)
				.append(", joinDate=").append(joinDate)
				.append(", queuePosition=").append(queuePosition).append(", estimatedTime=")
				.append(", sessionID=").append(sessionID)
				.append(", queueName=").append(", queueState=")
				.append(queueState).append(", ip=").append(ip)
				.append(", ipLocator=").append(ipLocator)
				.append(", sequence=").append(sequence).append(", appName=")
				.append(appName).append("]");
		return builder.toString();
	}

}
