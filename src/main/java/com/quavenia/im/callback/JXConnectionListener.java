package com.quavenia.im.callback;

/**
 * State of the IM connection.
 */
public interface JXConnectionListener {

	void onConnected();

	/**
	 * @param errorCode why the connection ended (1004 conflict, 1007 password changed, ...)
	 */
	void onDisconnectioned(int errorCode);

	/* 重连中，默认不处理 */
	default void onReconnecting() {
	}
}
