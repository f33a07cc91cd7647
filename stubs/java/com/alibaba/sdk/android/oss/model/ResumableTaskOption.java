/*
 * Stand-in for the old Aliyun OSS Android SDK (1.x) ResumableTaskOption.
 */
package com.alibaba.sdk.android.oss.model;

/**
 * autoRetryTime: how many times a failed transfer is tried again. A transfer here is one stream,
 * so threadNum is only kept.
 */
public class ResumableTaskOption {
    private int threadNum = 1;
    private int autoRetryTime = 0;

    public void setThreadNum(int threadNum) {
        this.threadNum = threadNum;
    }

    public int getAutoRetryTime() {
        return autoRetryTime;
    }

    public void setAutoRetryTime(int autoRetryTime) {
        this.autoRetryTime = autoRetryTime;
    }
}
