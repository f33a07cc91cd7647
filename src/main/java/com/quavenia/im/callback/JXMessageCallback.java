package com.quavenia.im.callback;

import com.quavenia.im.chat.common.message.JXMessage;

/**
 * Outcome of sending a message: success, error, and the progress of its file transfer.
 */
public abstract class JXMessageCallback {

	public abstract void onSuccess(JXMessage message);

	public abstract void onError(JXMessage message, int errorCode, String detail);

	public abstract void onTransfered(JXMessage message, long totalSize, long currentSize);
}
