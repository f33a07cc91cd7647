/*
 * Stand-in for the old Aliyun OSS Android SDK (1.x) OSSException.
 */
package com.alibaba.sdk.android.oss.model;

public class OSSException extends Exception {

    public OSSException(String message) {
        super(message);
    }

    public OSSException(Throwable cause) {
        super(cause);
    }
}
