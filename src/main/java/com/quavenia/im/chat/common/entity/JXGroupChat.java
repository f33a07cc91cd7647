/*
 * Group chat record with identifiers (id, groupId, jid), subject, description, member counts,
 * policy, and flags for public, invite, subject change and apply requirement. It also holds the
 * creation date, owner, remark name, join/create direction and nickname. The int constants spell
 * out 0/1 codes for the subject, invite, apply and public properties and 1/2 codes for direction.
 * Equality and hashing key on jid only, and getCachedSize gives a size estimate for a cache.
 * Neither constructor sets nickName, so it stays null until setNickName is called.
 */
package com.quavenia.im.chat.common.entity;

import com.quavenia.im.util.cache.CachedSizeException;
import com.quavenia.im.util.cache.CachedSizeable;
import com.quavenia.im.util.cache.SizeCalculator;

public class JXGroupChat implements CachedSizeable {
	public static final int GROUP_CANNOT_CHANGE_SUBJECT = 0;
	public static final int GROUP_CAN_CHANGE_SUBJECT = 1;

	public static final int GROUP_CANNOT_INVITE = 0;
	public static final int GROUP_CAN_INVITE = 1;

	/**
	 * Codes 0 and 1 for whether joining a public group needs approval, the same yes/no that the
	 * ifNeedApply field holds as a boolean.
	 */
	public static final int PUBLIC_GROUP_DONTAPPLY = 0;
	public static final int PUBLIC_GROUP_NEEDAPPLY = 1;
	
	public static final int GROUP_IS_PRIVATE = 0;
	public static final int GROUP_IS_PUBLIC = 1;
	
	//如果成员加入公共群组，设为1，如果成员创建公共群组，设置为2
	public static final int GROUP_DIRECTION_JOIN = 1;
	public static final int GROUP_DIRECTION_CRREATE = 2;

	public static final String TABLE_NAME = "group_chat";
	private static final long serialVersionUID = 1L;
	private String id = null;
	private String groupId = null;
	private String subject = null;
	private String description = null;
	private int maxCount;
	private int currentCount;
	private int policy;
	/**
	 * 群组类型 = true（公共群）， = false（私有群）
	 */
	private boolean isPublic;
	private boolean canInvite;
	private boolean canChangeSubject;
	private long createDate;
	private String owner;
	private String remarkName;
	private boolean ifNeedApply;
	/**
	 * Holds one of the GROUP_DIRECTION_* codes described above; nothing in this class checks the
	 * value.
	 */
	private int direction;
	private String jid;
	/**
	 * Set only through setNickName, and counted in both the cache size and toString.
	 */
	private String nickName;

	public JXGroupChat() {
	}

	/**
	 * Full constructor; it differs from the next one only in taking currentCount.
	 */
	public JXGroupChat(String id, String groupId, String subject,
			String description, int maxCount, int currentCount, int policy,
			boolean isPublic, boolean canInvite, boolean canChangeSubject,
			long createDate, String owner, int direction, String jid,
			String remarkName, boolean ifNeedApply) {
		super();
		this.id = id;
		this.groupId = groupId;
		this.subject = subject;
		this.description = description;
		this.maxCount = maxCount;
		this.currentCount = currentCount;
		this.policy = policy;
		this.isPublic = isPublic;
		this.canInvite = canInvite;
		this.canChangeSubject = canChangeSubject;
		this.createDate = createDate;
		this.owner = owner;
		this.direction = direction;
		this.jid = jid;
		this.remarkName = remarkName;
		this.ifNeedApply = ifNeedApply;
	}

	/**
	 * Same as the full constructor without currentCount, which stays 0 until setCurrentCount is
	 * called.
	 */
	public JXGroupChat(String id, String groupId, String subject,
			String description, int maxCount, int policy, boolean isPublic,
			boolean canInvite, boolean canChangeSubject, long createDate,
			String owner, int direction, String jid, String remarkName, boolean ifNeedApply) {
		super();
		this.id = id;
		this.groupId = groupId;
		this.subject = subject;
		this.description = description;
		this.maxCount = maxCount;
		this.policy = policy;
		this.isPublic = isPublic;
		this.canInvite = canInvite;
		this.canChangeSubject = canChangeSubject;
		this.createDate = createDate;
		this.owner = owner;
		this.direction = direction;
		this.jid = jid;
		this.remarkName = remarkName;
		this.ifNeedApply = ifNeedApply;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof JXGroupChat) {
			JXGroupChat dest = (JXGroupChat) o;
			if (jid != null) {
				return jid.equals(dest.jid);
			}
		}
		return super.equals(o);
	}

	/**
	 * Returns jid.hashCode when jid is set and the identity hash otherwise, so groups that are
	 * equal by jid land in the same hash bucket.
	 */
	@Override
	public int hashCode() {
		if (jid != null) {
			return jid.hashCode();
		}
		return super.hashCode();
	}
	
	@Override
	public int getCachedSize() throws CachedSizeException {
		int size = 0;
		size += SizeCalculator.sizeOf(id);
		size += SizeCalculator.sizeOf(groupId);
		size += SizeCalculator.sizeOf(jid);
		size += SizeCalculator.sizeOf(subject);
		size += SizeCalculator.sizeOf(description);
		size += 4 * 4;
		size += 4;
		size += 8;
		size += SizeCalculator.sizeOf(owner);
		size += SizeCalculator.sizeOf(remarkName);
		size += SizeCalculator.sizeOf(nickName);
		return size;
	}

	public long getCreateDate() {
		return createDate;
	}

	public int getCurrentCount() {
		return currentCount;
	}

	public String getDescription() {
		return description;
	}

	public int getDirection() {
		return direction;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getId() {
		return id;
	}

	public String getJid() {
		return jid;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public String getNickName() {
		return nickName;
	}

	public String getOwner() {
		return owner;
	}

	public int getPolicy() {
		return policy;
	}
	
	public String getRemarkName() {
		return remarkName;
	}

	public String getSubject() {
		return subject;
	}

	public boolean isCanChangeSubject() {
		return canChangeSubject;
	}

	public boolean isCanInvite() {
		return canInvite;
	}
	
	public boolean isIfNeedApply() {
		return ifNeedApply;
	}
	
	public boolean isPublic() {
		return isPublic;
	}

	public void setCanChangeSubject(boolean canChangeSubject) {
		this.canChangeSubject = canChangeSubject;
	}

	public void setCanInvite(boolean canInvite) {
		this.canInvite = canInvite;
	}
	
	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}
	
	public void setCurrentCount(int currentCount) {
		this.currentCount = currentCount;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}
	
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIfNeedApply(boolean ifNeedApply) {
		this.ifNeedApply = ifNeedApply;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}
	
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}
	
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	
	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setPolicy(int policy) {
		this.policy = policy;
	}

	/**
	 * Setter for isPublic, named setPublic to pair with the isPublic getter.
	 */
	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public void setRemarkName(String remarkName) {
		this.remarkName = remarkName;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	@Override
	public String toString() {
		return "JXGroupChat [id=" + id + ", groupId=" + groupId + ", subject="
				+ subject + ", description=" + description + ", maxCount="
				+ maxCount + ", currentCount=" + currentCount + ", policy="
				+ policy + ", isPublic=" + isPublic + ", canInvite="
				+ canInvite + ", canChangeSubject=" + canChangeSubject
				+ ", createDate=" + createDate + ", owner=" + owner
				+ ", direction=" + direction + ", jid=" + jid
				+ ", remarkName=" + remarkName
				+ ", ifNeedApply=" + ifNeedApply + ", nickName="
				+ nickName + "]";
	}

}
