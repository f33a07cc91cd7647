/*
 * A request error whose code is 9999 unless one is passed in, as NetworkException does with 1001.
 */
package com.quavenia.im.exception;

/**
 * A request could not be sent.
 */
public class RequestException extends JXException {

	public RequestException() {
		super(9999, null);
	}

	public RequestException(String message) {
		super(9999, message);
	}

	public RequestException(int errorCode, String message) {
		super(errorCode, message);
	}
}
