/*
 * A serializable conversation tag with an id, description, remark, session id and an optional list
 * of child tags, each child holding its own ids and a description.
 */
package com.quavenia.mcs.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 会话标签
 */
public class JXMcsTag implements Serializable {

	/**
	 * Kept at 1L in both classes; changing it makes tags serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;
	private int tagId;
	private String description;
	private String remark;
	private String sessionId;
	/** 子标签，可能为null */
	private List<ChildTag> childTags;

	public int getTagId() {
		return tagId;
	}
	public void setTagId(int tagId) {
		this.tagId = tagId;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	/**
	 * May return null, so check before iterating.
	 */
	public List<ChildTag> getChildTags() {
		return childTags;
	}
	public void setChildTags(List<ChildTag> childTags) {
		// Stores the given list as is; the tag serializes only if the list and its children do.
		this.childTags = childTags;
	}

	/**
	 * 子标签
	 */
	public static class ChildTag implements Serializable {

		private static final long serialVersionUID = 1L;
		private int tagId;
		private int parentId;
		private String description;

		public int getTagId() {
			return tagId;
		}
		public void setTagId(int tagId) {
			this.tagId = tagId;
		}
		public void setParentId(int parentId) {
			this.parentId = parentId;
		}
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
	}
}
