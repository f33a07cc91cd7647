/*
 * Holds one customer record: identity and service ids, profile and contact details, visit times
 * and a list of extra CRM fields. Fields are filled through setters and read back through getters,
 * with no checks, parsing or derived values. The CRM list starts empty and is handed out and taken
 * in by reference.
 */
package com.quavenia.mcs.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户(CRM)信息：基本字段与CRM扩展字段列表
 */
public class JXCustomerInfo {
	/**
	 * Three separate ids, kept as strings exactly as given; nothing here relates one to another.
	 */
	private String id;
	private String customerId;
	private String serviceId;
	/**
	 * Status, level and sex are integer codes, stored without range checks.
	 */
	private int userStatus;
	private String nickName;
	private String wechatNickName;
	private int userLevel;
	private int sex;
	private String city;
	private String province;
	private String country;
	/**
	 * The head image is held as a string; nothing here loads or checks it.
	 */
	private String headImg;
	private String phone;
	private String mobile;
	private String address;
	private String qq;
	private String company;
	private String remark;
	private String email;
	/**
	 * Both times are strings that are neither parsed nor compared here, so their format is
	 * whatever the source gave.
	 */
	private String createTime;
	private String lastServiceTime;
	/** CRM字段，从不为null */
	private List<JXCRMFieldEntity> crmFieldEntitiyList = new ArrayList<JXCRMFieldEntity>();

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCustomerId() {
		return customerId;
	}
	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}
	public String getServiceId() {
		return serviceId;
	}
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}
	public int getUserStatus() {
		return userStatus;
	}
	public void setUserStatus(int userStatus) {
		this.userStatus = userStatus;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	/**
	 * The two nickname fields are independent; neither falls back to the other.
	 */
	public String getWechatNickName() {
		return wechatNickName;
	}
	public void setWechatNickName(String wechatNickName) {
		this.wechatNickName = wechatNickName;
	}
	public int getUserLevel() {
		return userLevel;
	}
	public void setUserLevel(int userLevel) {
		this.userLevel = userLevel;
	}
	public int getSex() {
		return sex;
	}
	public void setSex(int sex) {
		this.sex = sex;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getHeadImg() {
		return headImg;
	}
	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}
	public String getPhone() {
		return phone;
	}
	public String getMobile() {
		return mobile;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getQq() {
		return qq;
	}
	public void setQq(String qq) {
		this.qq = qq;
	}
	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getLastServiceTime() {
		return lastServiceTime;
	}
	public void setLastServiceTime(String lastServiceTime) {
		this.lastServiceTime = lastServiceTime;
	}
	/**
	 * Returns the live list, so adding or removing entries changes this record.
	 */
	public List<JXCRMFieldEntity> getCrmFieldEntitiyList() {
		return crmFieldEntitiyList;
	}
	/**
	 * Stores the given list itself, not a copy; passing null replaces the empty default with null.
	 */
	public void setCrmFieldEntitiyList(List<JXCRMFieldEntity> crmFieldEntitiyList) {
		this.crmFieldEntitiyList = crmFieldEntitiyList;
	}
}
