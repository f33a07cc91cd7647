package com.quavenia.im.chat.common.file;

/**
 * 文件传输回调. name is the file name derived by FileStorage.toFileName; progress is in bytes.
 * Called on the transfer's thread.
 */
public interface TransferCallback {

    void onProgress(String name, int current, int total);

    void onFailure(String name, FileException exception);

    void onSuccess(String name);
}
