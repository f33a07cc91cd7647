/*
 * Customer profile record that can travel between Android components as a Parcelable and be copied
 * through clone. writeToParcel writes all 19 fields in declaration order, and readFromParcel reads
 * them back in exactly that order; the Parcel carries no field names, so both methods must change
 * together. CREATOR rebuilds instances through the Parcel constructor, which delegates to
 * readFromParcel. clone is Object's field-by-field copy, and because every field is a String or an
 * int, the copy shares no changeable state with the original.
 */
package com.quavenia.mcs.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 客户信息实体定义
 *
 */
public class JXMcsUserDetail implements Parcelable, Cloneable {

	/**
	 * 用户名称
	 */
	private String username;
	/**
	 * 用户昵称
	 */
	private String nickname;
	/**
	 * 用户性别
	 */
	private int sex;
	/**
	 * 用户所在市
	 */
	private String city;
	/**
	 * 用户所在省
	 */
	private String province;
	/**
	 * 用户所在国家
	 */
	private String country;
	/**
	 * 用户头像地址
	 */
	private String headImg;
	/**
	 * 用户手机号
	 */
	private String phoneNumber;
	/**
	 * 用户地址
	 */
	private String address;
	/**
	 * 用户QQ号
	 */
	private String qq;
	/**
	 * 用户邮箱
	 */
	private String email;
	/**
	 * 公司
	 */
	private String company;
	/**
	 * 备注
	 */
	private String remark;
	/**
	 * 创建时间
	 */
	private String createTime;
	/**
	 * 最后服务时间
	 */
	private String lastServiceTime;
	/**
	 * 最后服务客服
	 */
	private String serviceId;
	
	/**
     * channel id
     */
    private String channelId;
    /**
     * channel type, corresponding to the channel id
     */
    private int channelType;
    
    /**
     * wechat appid
     */
    private String wcAppId;


	/**
	 * Leaves strings null and ints 0; fields are meant to be filled through setters.
	 */
	public JXMcsUserDetail() {
	}

	/**
	 * Reads the whole record starting at the Parcel's current position, so the data must have been
	 * written by writeToParcel.
	 */
	public JXMcsUserDetail(Parcel source) {
        readFromParcel(source);
    }



    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this public static field by name to rebuild instances; newArray returns an
     * array whose slots are all null.
     */
    public static final Creator<JXMcsUserDetail> CREATOR = new Creator() {
        @Override
        public final JXMcsUserDetail createFromParcel(Parcel source) {
            return new JXMcsUserDetail(source);
        }

        @Override
        public final JXMcsUserDetail[] newArray(int size) {
            return new JXMcsUserDetail[size];
        }
    };
    
    /**
     * Works only because the class implements Cloneable; otherwise Object.clone would throw
     * CloneNotSupportedException. Strings are immutable, so sharing them between the copies is
     * harmless.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
    	return super.clone();
    }

	public String getAddress() {
		return address;
	}
	
	public String getChannelId() {
		return channelId;
	}
	
	public int getChannelType() {
		return channelType;
	}
	
	public String getCity() {
		return city;
	}
	
	public String getCompany() {
		return company;
	}

	public String getCountry() {
		return country;
	}
	
	public String getCreateTime() {
		return createTime;
	}
	
	public String getEmail() {
		return email;
	}

	public String getHeadImg() {
		return headImg;
	}
	
	public String getLastServiceTime() {
		return lastServiceTime;
	}
	
	
	public String getNickname() {
		return nickname;
	}


	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getProvince() {
		return province;
	}
	
	public String getQq() {
		return qq;
	}
	

	public String getRemark() {
		return remark;
	}
	
	public String getServiceId() {
		return serviceId;
	}


	public int getSex() {
		return sex;
	}
	
	
	public String getUsername() {
		return username;
	}
	
	
	public String getWcAppId() {
		return wcAppId;
	}

	/**
	 * The order here must mirror writeToParcel exactly. For example, sex is the third value, read
	 * with readInt after two readString calls; if one step moves, every later field gets the wrong
	 * data, and a String/int mismatch misreads the stream from that point on. A new field must be
	 * added at the same position in both methods.
	 */
	public void readFromParcel(Parcel source) {
        this.username = source.readString();
        this.nickname = source.readString();
        this.sex = source.readInt();
        this.city = source.readString();
        this.province = source.readString();
        this.country = source.readString();
        this.headImg = source.readString();
        this.phoneNumber = source.readString();
        this.address = source.readString();
        this.qq = source.readString();
        this.email = source.readString();
        this.company = source.readString();
        this.remark = source.readString();
        this.createTime = source.readString();
        this.lastServiceTime = source.readString();
        this.serviceId = source.readString();
        this.channelId = source.readString();
        // The second of the two ints, read between channelId and wcAppId to match where
        // writeToParcel puts it.
        this.channelType = source.readInt();
        this.wcAppId = source.readString();
    }

	public void setAddress(String address) {
		this.address = address;
	}
	
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setChannelType(int channelType) {
		this.channelType = channelType;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setCountry(String country) {
		this.country = country;
	}
	
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}
	
	public void setLastServiceTime(String lastServiceTime) {
		this.lastServiceTime = lastServiceTime;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setProvince(String province) {
		this.province = province;
	}
	
	public void setQq(String qq) {
		this.qq = qq;
	}
	
	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}
	
	public void setSex(int sex) {
		this.sex = sex;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	public void setWcAppId(String wcAppId) {
		this.wcAppId = wcAppId;
	}
	
	/**
	 * Labelled JXCustomerInfo and lists all 19 fields.
	 */
	@Override
	public String toString() {
		return "JXCustomerInfo [username=" + username + ", nickname="
				+ nickname + ", sex=" + sex + ", city=" + city + ", province="
				+ province + ", country=" + country + ", headImg=" + headImg
				+ ", phoneNumber=" + phoneNumber + ", address=" + address
				+ ", qq=" + qq + ", email=" + email + ", company=" + company
				+ ", remark=" + remark + ", createTime=" + createTime
				+ ", lastServiceTime=" + lastServiceTime + ", serviceId="
				+ serviceId + ", channelId=" + channelId + ", channelType="
				+ channelType + ", wcAppId=" + wcAppId + "]";
	}

	/**
	 * flags are ignored. A null String passed to writeString is read back as null, so unset fields
	 * survive the round trip unchanged.
	 */
	@Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.username);
        dest.writeString(this.nickname);
        dest.writeInt(this.sex);
        dest.writeString(this.city);
        dest.writeString(this.province);
        dest.writeString(this.country);
        dest.writeString(this.headImg);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.address);
        dest.writeString(this.qq);
        dest.writeString(this.email);
        dest.writeString(this.company);
        dest.writeString(this.remark);
        dest.writeString(this.createTime);
        dest.writeString(this.lastServiceTime);
        dest.writeString(this.serviceId);
        dest.writeString(this.channelId);
        dest.writeInt(this.channelType);
        dest.writeString(this.wcAppId);
    }
}
