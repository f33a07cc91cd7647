/*
 * Stand-in for the old Aliyun OSS Android SDK (1.x) StsTokenGetter.
 */
package com.alibaba.sdk.android.oss.model;

/**
 * Asked for credentials before each request; null means none could be had.
 */
public interface StsTokenGetter {

    OSSFederationToken getFederationToken();
}
