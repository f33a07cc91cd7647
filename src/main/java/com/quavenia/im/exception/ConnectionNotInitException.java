package com.quavenia.im.exception;

/**
 * The XMPP connection has not been created.
 */
public class ConnectionNotInitException extends JXException {

	public ConnectionNotInitException() {
		super(9999, null);
	}

	public ConnectionNotInitException(String message) {
		super(9999, message);
	}
}
