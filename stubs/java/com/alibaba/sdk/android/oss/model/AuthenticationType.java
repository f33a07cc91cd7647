/*
 * Stand-in for the old Aliyun OSS Android SDK (1.x) enum AuthenticationType.
 */
package com.alibaba.sdk.android.oss.model;

public enum AuthenticationType {
    /** temporary credentials from the StsTokenGetter */
    FEDERATION_TOKEN
}
