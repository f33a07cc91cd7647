package com.quavenia.im.exception;

/**
 * The XMPP connection or login failed.
 */
public class ConnectionFailedException extends JXException {

	public ConnectionFailedException() {
		super(9999, null);
	}

	public ConnectionFailedException(String message) {
		super(9999, message);
	}
}
