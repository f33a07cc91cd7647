package com.quavenia.im.callback;

/**
 * Result of an asynchronous SDK call.
 */
public interface JXCallback {

	void onSuccess();

	void onError(int code, String message);
}
