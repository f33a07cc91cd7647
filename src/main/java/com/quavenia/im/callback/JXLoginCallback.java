package com.quavenia.im.callback;

/**
 * Result of a login; error codes as JXSession.login reports them (1104 wrong password, ...).
 */
public interface JXLoginCallback extends JXCallback {
}
