/*
 * Serializable data holder for one configurable form field: an int type code taken from the TYPE_
 * constants, several 0/1 int flags, an optional list of choice entries, title, content and value
 * strings, and timestamps kept as plain strings. Accessors only store and return values; none of
 * them checks that a type or flag holds one of the declared constants, so any int is accepted.
 * toString prints every field except fieldValue.
 */
package com.quavenia.mcs.entity;

import java.io.Serializable;
import java.util.List;

public class JXCRMFieldEntity implements Serializable {

	private static final long serialVersionUID = -3590789564490297203L;
	/**
	 * Codes for the type field, numbered 0 to 10; nothing in this class reads them, so what each
	 * code means is decided wherever type is read.
	 */
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_DROPLIST = 1;
	public static final int TYPE_DATE = 2;
	public static final int TYPE_TIME = 3;
	public static final int TYPE_NUMBER = 4;
	public static final int TYPE_NUMBERIC = 5;
	public static final int TYPE_LINK = 6;
	public static final int TYPE_CHAINED_DROPLIST = 7;
	public static final int TYPE_RADIO = 8;
	public static final int TYPE_CHECBOX = 9;
	public static final int TYPE_AREA_TEXT = 10;
	
	/**
	 * Each pair below gives the 0 and 1 values for one int flag field (isShow, isQuery, enable,
	 * required, modify, isExtend); ENABLE/DISABLE are declared in reverse order but map 1 and 0
	 * the same way.
	 */
	public static final int CAN_NOT_SHOW = 0;
	public static final int CAN_SHOW = 1;

	public static final int HAS_NOT_QUERY = 0;
	public static final int HAS_QUERY = 1;

	public static final int ENABLE = 1;
	public static final int DISABLE = 0;

	public static final int REQUIRED_DISABLE = 0;
	public static final int REQUIRED_ENABLE = 1;

	public static final int MODIFY_DISABLE = 0;
	public static final int MODIFY_ENABLE = 1;

	public static final int EXTEND_FALSE = 0;
	public static final int EXTEND_TRUE = 1;
	

	private String id;
	private String mappingFieldName;
	/**
	 * Expected to hold one TYPE_ code, but the setter stores any int unchecked.
	 */
	private int type;
	/**
	 * Choice entries for list-style types; starts null because no default list is created, and the
	 * setter keeps the very reference it is given.
	 */
	private List<JXCRMFieldOtpionEntity> fieldOptions;
	/** the field name */
	private String title;
	/** the field value */
	private String content;
	/**
	 * Kept separate from content; the two are set and read independently.
	 */
	private String fieldValue;
	private int isShow;
	private int isQuery;
	/** 1:使用，0:未使用 */
	private int enable;
	private int required;
	/** 1:还可修改，0:不可修改 */
	private int modify;
	private String updateTime;
	private String createTime;
	private String orgName;
	private int isExtend; // 0 反之 ，1扩展字段

	public String getContent() {
		return content;
	}

	public String getCreateTime() {
		return createTime;
	}

	public int getEnable() {
		return enable;
	}

	public List<JXCRMFieldOtpionEntity> getFieldOptions() {
		return fieldOptions;
	}


	public String getFieldValue() {
		return fieldValue;
	}

	public String getId() {
		return id;
	}
	
	public int getIsExtend() {
		return isExtend;
	}
	public int getIsQuery() {
		return isQuery;
	}
	
	public int getIsShow() {
		return isShow;
	}
	
	public String getMappingFieldName() {
		return mappingFieldName;
	}
	
	public int getModify() {
		return modify;
	}
	
	public String getOrgName() {
		return orgName;
	}
	
	public int getRequired() {
		return required;
	}
	public String getTitle() {
		return title;
	}
	public int getType() {
		return type;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public void setContent(String content)
	{
		this.content = content;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	
	public void setEnable(int enable) {
		this.enable = enable;
	}

	public void setFieldOptions(List<JXCRMFieldOtpionEntity> fieldOptions) {
		this.fieldOptions = fieldOptions;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIsExtend(int isExtend) {
		this.isExtend = isExtend;
	}
	
	public void setIsQuery(int isQuery) {
		this.isQuery = isQuery;
	}
	
	public void setIsShow(int isShow) {
		this.isShow = isShow;
	}
	public void setMappingFieldName(String mappingFieldName) {
		this.mappingFieldName = mappingFieldName;
	}

	public void setModify(int modify) {
		this.modify = modify;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public void setRequired(int required) {
		this.required = required;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(int type) {
		this.type = type;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	
	/**
	 * Plain concatenation, so null strings print as "null", and fieldOptions prints through the
	 * list's own toString, which calls each option's toString in turn.
	 */
	@Override
	public String toString() {
		return "CRMFieldEntity [id=" + id + ", mappingFieldName="
				+ mappingFieldName + ", type=" + type + ", fieldOptions="
				+ fieldOptions + ", title=" + title + ", content=" + content
				+ ", isShow=" + isShow + ", isQuery=" + isQuery + ", enable="
				+ enable + ", required=" + required + ", modify=" + modify
				+ ", updateTime=" + updateTime + ", createTime=" + createTime
				+ ", orgName=" + orgName + ", isExtend=" + isExtend + "]";
	}
}
