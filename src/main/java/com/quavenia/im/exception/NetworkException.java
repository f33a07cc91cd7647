package com.quavenia.im.exception;

/**
 * The network is not available (1001).
 */
public class NetworkException extends RequestException {

	public NetworkException() {
		super(1001, null);
	}

	public NetworkException(String message) {
		super(1001, message);
	}
}
