/*
 * Plain, non-serializable holder for a service session that is still open: operator name, service
 * name, start time, duration, visitor question, message count and session id, plus ip, location,
 * sequence, resource and an evaluated flag. The seven-argument constructor fills only the first
 * group, so userID, ip, ipLocator, sequence and resource stay null and isEvaluated stays false
 * until their setters run. toString labels its output JXMcsServiceHistory and prefixes Object's
 * default toString.
 */
package com.quavenia.mcs.entity;

/**
 *  未关闭的服务会话
 */
public class JXMcsUncloseSession{
	/** 客服昵称*/
	private String customerName;
	/** 服务名字*/
	private String serviceName;
	/** 服务开始时间*/
	private long startDate; 
	/** 服务持续时长*/
	private long duration;
	/** 访客提问的问题*/
	private String question;
	/**消息数量*/
	private int messageCount;
	/** 会话ID*/
	private String sessionID;
	/** 客服ID*/
	private String userID;
	/** IP地址*/
	private String ip;
	/** IP定位*/
	private String ipLocator;
	/** 服务该会话的SDK的sequence*/
	private String sequence;
	/** 该会话来自于哪个SDK*/
	private String resource;
	/** 是否有评价*/
	private boolean isEvaluated;
	
	/**
	 * Leaves strings null and numbers 0 so callers can fill the object through setters.
	 */
	public JXMcsUncloseSession() {}
	
	/**
	 * Fills the seven display fields only; the remaining fields keep their defaults.
	 */
	public JXMcsUncloseSession(String customerName, String serviceName, long startDate, long duration,
			String question, int messageCount, String sessionID) {
		// Explicit call to Object's constructor; it has the same effect as leaving it out.
		super();
		this.customerName = customerName;
		this.serviceName = serviceName;
		this.startDate = startDate;
		this.duration = duration;
		this.question = question;
		this.messageCount = messageCount;
		this.sessionID = sessionID;
	}

	public String getCustomerName() {
		return customerName;
	}

	public long getDuration() {
		return duration;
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

	public String getQuestion() {
		return question;
	}

	public String getResource() {
		return resource;
	}

	public String getSequence() {
		return sequence;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getSessionID() {
		return sessionID;
	}

	public long getStartDate() {
		return startDate;
	}

	public String getUserID() {
		return userID;
	}

	/**
	 * A boolean field with getter isEvaluated and setter setEvaluated is read by JavaBeans-style
	 * tools as a property named "evaluated", not "isEvaluated".
	 */
	public boolean isEvaluated() {
		return isEvaluated;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setEvaluated(boolean isEvaluated) {
		this.isEvaluated = isEvaluated;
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

	public void setQuestion(String question) {
		this.question = question;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	/**
	 * Labelled JXMcsServiceHistory rather than this class's name, so search logs for that label
	 * when tracing these objects.
	 */
	@Override
	public String toString() {
		return super.toString()+"-JXMcsServiceHistory [customerName=" + customerName + ", serviceName="
				+ serviceName + ", startDate=" + startDate + ", duration="
				+ duration + ", question=" + question + ", messageCount="
				+ messageCount + ", sessionID=" + sessionID + ", userID="
				+ userID + ", ip=" + ip + ", ipLocator=" + ipLocator
				+ ", sequence=" + sequence + ", resource=" + resource
				+ ", isEvaluated=" + isEvaluated + "]";
	}
	
}
