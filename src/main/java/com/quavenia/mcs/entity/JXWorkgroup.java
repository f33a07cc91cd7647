/*
 * Describes a workgroup by application name, display name and skills id. Identity rests on the
 * skills id plus the application name. equals and hashCode use those two fields only when both are
 * non-empty; otherwise they fall back to Object identity, so the two methods stay consistent in
 * hash-based collections.
 */
package com.quavenia.mcs.entity;

import android.text.TextUtils;

public class JXWorkgroup {
	private String appName;
	private String displayName;
	private String skillsId;

	@Override
	public boolean equals(Object o) {
		// Equal when this object's skillsId and appName are non-empty and match those of o;
		// displayName is ignored. In every other case the result is super.equals, which compares
		// references.
		if (o != null && o instanceof JXWorkgroup && !TextUtils.isEmpty(skillsId) && skillsId.equals(((JXWorkgroup) o).getSkillsId())
				&& !TextUtils.isEmpty(appName) && appName.equals(((JXWorkgroup) o).getAppName())) {
			return true;
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		if (!TextUtils.isEmpty(skillsId) && !TextUtils.isEmpty(appName)) {
			// Example: skillsId "a" and appName "b" give 31*97+98 = 3105, so workgroups that are
			// equal by value share a hash.
			return 31 * skillsId.hashCode() + appName.hashCode();
		}
		return super.hashCode();
	}

	/**
	 * 获取application name。
	 * 
	 * @return
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * 获取显示名称
	 * 
	 * @return
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * 技能组唯一标识
	 * 
	 * @return
	 */
	public String getSkillsId() {
		return skillsId;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setSkillsId(String skillsId) {
		this.skillsId = skillsId;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The Object.toString prefix adds the class name and hash code, so distinct instances
		// lacking a skillsId or appName print differently.
		builder.append(super.toString()).append("-workgroup [skillsId=").append(skillsId).append(", displayName=").append(displayName).append(", appName=")
				.append(appName).append("]");
		return builder.toString();
	}

}
