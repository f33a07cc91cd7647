/*
 * Bridges an OSS SaveCallback to a TransferCallback. Each of the three OSS events is forwarded
 * with its object key reduced to a file name by FileStorage.toFileName. A failure is first logged
 * with the key and the OSS exception, then reported as a plain FileException that carries none of
 * the OSS details.
 */
package com.quavenia.im.chat.common.file;

import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.quavenia.im.util.log.JXLog;

/**
 * Adapts the OSS upload callback to TransferCallback, reporting the name derived by
 * FileStorage.toFileName, like DownloadCallback.
 */
final class UploadCallback extends SaveCallback {
    private final String tag = "upload";
    /**
     * Must be non-null: every event calls it directly.
     */
    private TransferCallback callback;

    public UploadCallback(TransferCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onProgress(String objectKey, int currentSize, int totalSize) {
        callback.onProgress(FileStorage.toFileName(objectKey), currentSize, totalSize);
    }

    @Override
    public void onFailure(String objectKey, OSSException ossException) {
        JXLog.e(JXLog.Module.file, tag, "onFailure", "key=" + objectKey);
        JXLog.e(JXLog.Module.file, tag, "onFailure", ossException.getMessage(), ossException);
        callback.onFailure(FileStorage.toFileName(objectKey), new FileException());
    }

    @Override
    public void onSuccess(String objectKey) {
        callback.onSuccess(FileStorage.toFileName(objectKey));
    }
}
