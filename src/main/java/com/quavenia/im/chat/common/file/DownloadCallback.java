/*
 * Adapts the OSS SDK's download callbacks to the module's own TransferCallback, so callers of
 * FileStorage.download see short file names and a FileException instead of SDK types. Each SDK
 * event is forwarded once, with the object key shortened by FileStorage.toFileName.
 */
package com.quavenia.im.chat.common.file;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.quavenia.im.util.log.JXLog;

final class DownloadCallback extends GetFileCallback {
    private final String tag = "download";
    private TransferCallback callback;

    public DownloadCallback(TransferCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onProgress(String filePath, int currentSize, int totalSize) {
        callback.onProgress(FileStorage.toFileName(filePath), currentSize, totalSize);
    }

    @Override
    public void onFailure(String filePath, OSSException ossException) {
        JXLog.e(JXLog.Module.file, tag, "onFailure", "key=" + filePath);
        JXLog.e(JXLog.Module.file, tag, "onFailure", ossException.getMessage(), ossException);

        // The SDK exception is only logged above; the callback receives an empty FileException, so
        // failure details stay in the log.
        FileException exception = new FileException();
        callback.onFailure(FileStorage.toFileName(filePath), exception);
    }

    @Override
    public void onSuccess(String filePath, String savedFilePath) {
        callback.onSuccess(FileStorage.toFileName(filePath));
    }
}
