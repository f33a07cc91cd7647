package com.quavenia.im.exception;

/**
 * SDK error with an error code (9999 when none is given).
 */
public class JXException extends Exception {

	private int errorCode = 9999;

	public JXException() {
		super();
	}

	public JXException(String message) {
		super(message);
	}

	public JXException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public JXException(String message, Throwable cause) {
		super(message, cause);
	}

	public int getErrorCode() {
		return errorCode;
	}
}
