/*
 * Stand-in for the old Aliyun OSS Android SDK (1.x) TaskHandler.
 */
package com.alibaba.sdk.android.oss.storage;

/**
 * A running transfer. A cancelled one stops at its next chunk and reports a failure.
 */
public class TaskHandler {
    volatile boolean cancelled = false;

    public void cancel() {
        cancelled = true;
    }
}
