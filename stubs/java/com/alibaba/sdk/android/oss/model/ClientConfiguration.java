/*
 * Stand-in for the old Aliyun OSS Android SDK (1.x) ClientConfiguration.
 */
package com.alibaba.sdk.android.oss.model;

/**
 * Timeouts in milliseconds; maxConcurrentTaskNum transfers run at once. Each transfer uses one
 * connection, so maxConnections is only kept.
 */
public class ClientConfiguration {
    private int connectTimeout = 15000;
    private int socketTimeout = 15000;
    private int maxConnections = 50;
    private int maxConcurrentTaskNum = 5;

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public int getMaxConcurrentTaskNum() {
        return maxConcurrentTaskNum;
    }

    public void setMaxConcurrentTaskNum(int maxConcurrentTaskNum) {
        this.maxConcurrentTaskNum = maxConcurrentTaskNum;
    }
}
