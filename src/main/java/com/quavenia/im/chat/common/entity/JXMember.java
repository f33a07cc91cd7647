/*
 * Group membership record tying a userName to a groupId with a role, an int id, a nickname and a
 * long date. Equality and hashing use the (groupId, userName) pair, so the same user in two groups
 * gives two distinct members. The ROLE_* constants define the role codes.
 */
package com.quavenia.im.chat.common.entity;

import com.quavenia.im.util.cache.CachedSizeException;
import com.quavenia.im.util.cache.CachedSizeable;
import com.quavenia.im.util.cache.SizeCalculator;

public class JXMember implements CachedSizeable {
	public static final int ROLE_MEMBER = 0;
	public static final int ROLE_ADMIN = 1;
	public static final int ROLE_OUTCAST = 2; //失去所有群组权限

	public static final String TABLE_NAME = "group_member";
	private static final long serialVersionUID = 1L;
	private int id;
	private String groupId;
	private String userName;
	private String nickName;
	private int role;
	private long date;

	public JXMember() {
	}

	public JXMember(int id, String groupId, String userName, String nickName,
			int role, long date) {
		super();
		this.id = id;
		this.groupId = groupId;
		this.userName = userName;
		this.nickName = nickName;
		this.role = role;
		this.date = date;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof JXMember) {
			JXMember dest = (JXMember) o;
			if (groupId != null && userName != null) {
				return groupId.equals(dest.groupId)&&userName.equals(dest.userName);
			}
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		if (groupId != null && userName != null) {
			// Combines the two hashes as 31*g + u. For example, hashes 2 and 5 give 67, while the
			// swapped values 5 and 2 give 157, so the order matters; int arithmetic wraps on
			// overflow.
			return 31 * groupId.hashCode() + userName.hashCode();
		}
		return super.hashCode();
	}

	@Override
	public int getCachedSize() throws CachedSizeException {
		int size = 0;
		size += SizeCalculator.sizeOf(groupId);
		size += SizeCalculator.sizeOf(userName);
		size += SizeCalculator.sizeOf(nickName);
		size += 8;
		size += 8;
		return size;
	}

	public long getDate() {
		return date;
	}

	public String getGroupId() {
		return groupId;
	}

	public int getId() {
		return id;
	}

	public String getNickName() {
		return nickName;
	}

	public int getRole() {
		return role;
	}

	public String getUserName() {
		return userName;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	
	public void setRole(int role) {
		this.role = role;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public String toString() {
		return "JXMember [id=" + id + ", groupId=" + groupId + ", userName="
				+ userName + ", nickName=" + nickName
				+ ", role=" + role + ", date=" + date + "]";
	}

}
