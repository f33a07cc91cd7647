/*
 * A response error with the fixed code 1104. The message is optional.
 */
package com.quavenia.im.exception;

/**
 * Wrong username or password (1104).
 */
public class AuthenticationException extends ResponseException {

	public AuthenticationException() {
		super(1104, null);
	}

	public AuthenticationException(String message) {
		super(1104, message);
	}
}
