/*
 * Gives callers a handle to a running upload or download by wrapping the SDK task handler.
 */
package com.quavenia.im.chat.common.file;

import com.alibaba.sdk.android.oss.storage.TaskHandler;

/**
 * 文件传输任务
 */
public final class TransferTask {
    public TaskHandler taskHandler;

    TransferTask(TaskHandler taskHandler) {
        this.taskHandler = taskHandler;
    }
}
