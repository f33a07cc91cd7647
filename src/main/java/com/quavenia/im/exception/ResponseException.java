/*
 * A server error whose code is 9999 unless one is given, as AuthenticationException gives 1104.
 */
package com.quavenia.im.exception;

/**
 * The server answered with an error.
 */
public class ResponseException extends JXException {

	public ResponseException() {
		super(9999, null);
	}

	public ResponseException(String message) {
		super(9999, message);
	}

	public ResponseException(int errorCode, String message) {
		super(errorCode, message);
	}
}
