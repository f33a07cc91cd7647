package com.quavenia.im.chat.common.file;

/**
 * The name the transfer callers use for TransferCallback.
 */
public interface DownloadCallback2 extends TransferCallback {
}
