/*
 * Serializable record for one choice belonging to a field, linked to other records by the string
 * ids extendID and parentID and carrying a display text and an int value. Accessors only store and
 * return.
 */
package com.quavenia.mcs.entity;

import java.io.Serializable;

public class JXCRMFieldOtpionEntity implements Serializable{

	private static final long serialVersionUID = 7188771827492686194L;
	private String id;
	private String extendID;
	private String parentID;
	private String optionText;
	private int optionValue;
	private String createTime;
	public String getCreateTime()
	{
		return createTime;
	}
	public String getExtendID()
	{
		return extendID;
	}
	public String getId()
	{
		return id;
	}
	public String getOptionText()
	{
		return optionText;
	}
	public int getOptionValue()
	{
		return optionValue;
	}
	public String getParentID()
	{
		return parentID;
	}
	public void setCreateTime(String createTime)
	{
		this.createTime = createTime;
	}
	public void setExtendID(String extendID)
	{
		this.extendID = extendID;
	}
	public void setId(String id)
	{
		this.id = id;
	}
	public void setOptionText(String optionText)
	{
		this.optionText = optionText;
	}
	public void setOptionValue(int optionValue)
	{
		this.optionValue = optionValue;
	}
	public void setParentID(String parentID)
	{
		this.parentID = parentID;
	}
	/**
	 * Prefixes Object's default toString, which gives the class name and hash, so options with
	 * equal fields can still be told apart in printed lists.
	 */
	@Override
	public String toString() {
		return super.toString()+"-CRMFieldOtpionEntity [id=" + id + ", extendID=" + extendID
				+ ", parentID=" + parentID + ", optionText=" + optionText
				+ ", optionValue=" + optionValue + ", createTime="
				+ createTime + "]";
	}
	
	
}
