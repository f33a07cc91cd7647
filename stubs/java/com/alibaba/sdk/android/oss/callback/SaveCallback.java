/*
 * Stand-in for the old Aliyun OSS Android SDK (1.x) SaveCallback.
 */
package com.alibaba.sdk.android.oss.callback;

import com.alibaba.sdk.android.oss.model.OSSException;

/**
 * Told of an upload's progress (bytes) and end, on the transfer's thread.
 */
public abstract class SaveCallback {

    public abstract void onProgress(String objectKey, int current, int total);

    public abstract void onFailure(String objectKey, OSSException exception);

    public abstract void onSuccess(String objectKey);
}
