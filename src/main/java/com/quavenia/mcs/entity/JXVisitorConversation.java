/*
 * Holds the details of one visitor conversation as plain get/set properties, and the whole object
 * can be serialized. Beyond the accessors, getChannel maps the free-text resource field to one of
 * the CHANNEL_* codes by exact match against four fixed labels. It is computed anew on each call
 * and neither reads nor updates channelType, which only setChannelType changes.
 */
package com.quavenia.mcs.entity;

import android.text.TextUtils;

import java.io.Serializable;

public class JXVisitorConversation implements Serializable {

	/**
	 * Fixed version id that Java serialization compares when reading an instance back; a stream
	 * written with a different value fails to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 未知渠道
	 */
	public static final int CHANNEL_UNKOWN = 0;
	/**
	 * 来自IOS的SDK
	 */
	public static final int CHANNEL_IOS = 1;
	/**
	 * 来自Andriod的SDK
	 */
	public static final int CHANNEL_ANDROID = 2;
	/**
	 * 来自Web的SDK
	 */
	public static final int CHANNEL_WEB = 3;
	/**
	 * 来自Wechat的SDK
	 */
	public static final int CHANNEL_WECHAT = 4;

	/**
	 * Labels that getChannel compares against resource; the match is exact and case-sensitive, so
	 * extra whitespace or another spelling yields CHANNEL_UNKOWN.
	 */
	private static final String IOS = "苹果";
	private static final String ANDROID = "安卓";
	private static final String WEB = "网页";
	private static final String WECHAT = "微信";

	private String agent;
	private String agentName;
	private String appName;
	private String channelName;
	private String channelNo;
	/**
	 * Independent of getChannel, so this stored value and the one derived from resource can
	 * disagree.
	 */
	private int channelType;
	private String ip;
	private String ipLocator;
	private String resource;
	private String sequence;
	private int serviceCount;
	private String visitor;
	private String workgroupDisplayName;
	private String workgroupName;

	public String getAgent() {
		return agent;
	}

	public String getAgentName() {
		return agentName;
	}

	public String getAppName() {
		return appName;
	}

	/**
	 * 根据来源名称得出渠道类型
	 * 
	 * @return 渠道常量，无法识别时为 {@link #CHANNEL_UNKOWN}
	 */
	public int getChannel() {
		// Starting at CHANNEL_UNKOWN means a null, empty or unmatched resource all return 0.
		int ret = CHANNEL_UNKOWN;
		if (!TextUtils.isEmpty(resource)) {
			// Example: resource equal to ANDROID gives 2, while a string that merely contains that
			// label gives 0.
			if (IOS.equals(resource))
				ret = CHANNEL_IOS;
			else if (ANDROID.equals(resource))
				ret = CHANNEL_ANDROID;
			else if (WEB.equals(resource))
				ret = CHANNEL_WEB;
			else if (WECHAT.equals(resource))
				ret = CHANNEL_WECHAT;
		}
		return ret;
	}

	public String getChannelName() {
		return channelName;
	}

	public String getChannelNo() {
		return channelNo;
	}

	public int getChannelType() {
		return channelType;
	}

	public String getIp() {
		return ip;
	}

	public String getIpLocator() {
		return ipLocator;
	}

	public String getResource() {
		return resource;
	}

	public String getSequence() {
		return sequence;
	}

	public int getServiceCount() {
		return serviceCount;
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

	public void setAgent(String agent) {
		this.agent = agent;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public void setChannelNo(String channelNo) {
		this.channelNo = channelNo;
	}

	public void setChannelType(int channelType) {
		this.channelType = channelType;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setIpLocator(String ipLocator) {
		this.ipLocator = ipLocator;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public void setServiceCount(int serviceCount) {
		this.serviceCount = serviceCount;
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
