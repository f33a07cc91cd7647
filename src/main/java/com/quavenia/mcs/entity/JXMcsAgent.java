/*
 * An agent identified by user name, sorted by status code and equal to any other agent with the
 * same user name.
 */
package com.quavenia.mcs.entity;

/**
 * 客服成员
 */
public class JXMcsAgent implements Comparable<JXMcsAgent> {
	/** 客服用户名 */
	private String userName;
	/** 显示名 */
	private String displayName;
	/** 状态: 1 在线, 16 离线, 17 离开 */
	private int status;

	public JXMcsAgent(String userName, String displayName) {
		this.userName = userName;
		this.displayName = displayName;
	}

	public String getUserName() {
		return userName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Orders by status code, so online (1) agents come first.
	 */
	@Override
	public int compareTo(JXMcsAgent another) {
		// Codes sort ascending, so statuses 17, 1, 16 sort to 1, 16, 17; equal statuses compare as
		// 0 whatever the names.
		return status < another.status ? -1 : (status > another.status ? 1 : 0);
	}

	@Override
	public boolean equals(Object o) {
		// A null user name equals no agent, itself included.
		return o instanceof JXMcsAgent && userName != null && userName.equals(((JXMcsAgent) o).userName);
	}

	@Override
	public int hashCode() {
		return userName == null ? 0 : userName.hashCode();
	}
}
